package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;

public final class FoldFeaturePredicate
    extends LambdaBase
    implements Function1 {
    public static final FoldFeaturePredicate INSTANCE = new FoldFeaturePredicate(1);

    public FoldFeaturePredicate(int arity) {
        super(arity);
    }
    public final Boolean isFoldOrHinge(SidecarDisplayFeature feature) {
        // True only for SidecarDisplayFeature.TYPE_FOLD (1) and TYPE_HINGE (2). Every other
        // feature type yields false.
        return !(feature.getType() == 1 || feature.getType() == 2) ? false : true;
    }

    @Override
    public final Object invoke(Object value) {
        return isFoldOrHinge((SidecarDisplayFeature) value);
    }
}
