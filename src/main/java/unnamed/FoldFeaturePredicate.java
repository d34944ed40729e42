/*
 * A shared predicate on sidecar display features that is true only for fold and hinge types. It
 * can be used wherever a one-argument Kotlin function is expected.
 */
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
        // True only for fold and hinge features. Every other feature type yields false.
        return !(feature.getType() == SidecarDisplayFeature.TYPE_FOLD || feature.getType() == SidecarDisplayFeature.TYPE_HINGE) ? false : true;
    }

    @Override
    public final Object invoke(Object value) {
        // A non-SidecarDisplayFeature argument throws ClassCastException here.
        return isFoldOrHinge((SidecarDisplayFeature) value);
    }
}
