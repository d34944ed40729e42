/*
 * Function reference that keeps an arity and compares, hashes and prints itself by its member
 * name, descriptor, target and adapter. The reflected form is lazily cached in the inherited
 * delegate field and is this object itself.
 */
package unnamed;

import java.util.Objects;

public abstract class FunctionReference extends CallableRef implements ArityFunction, ReflectedFunction, AdaptedFunction {
    public final int arity;

    public FunctionReference(int arity, Class owner, String name, String signature, int flags) {
        // Uses ReceiverPlaceholder.NONE as the receiver and 0 as the extra flags.
        this(arity, ReceiverPlaceholder.NONE, owner, name, signature, flags, 0);
    }

    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        // Only bit 0 of flags reaches the superclass, as a boolean; for example flags 3 passes
        // true and flags 2 passes false.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final ReflectedFunction computeReflected() {
        // Touches the factory holder and returns this, so the reflected form is the reference
        // itself.
        ReflectionFactoryHolder.FACTORY.getClass();
        return this;
    }

    @Override
    public final boolean equals(Object other) {
        ReflectedFunction reflected;
        if (other == this) {
            return true;
        } else if (other instanceof FunctionReference) {
            CallableRef that = (CallableRef)other;
            // Two references are equal only when member name, descriptor and target all match and
            // their adapters are equal as well.
            if (this.memberName.equals(that.memberName) && this.descriptor.equals(that.descriptor) && Objects.equals(target, that.target)) {
                return this.toAdapter().equals(that.toAdapter());
            } else {
                return false;
            }
        } else if (other instanceof ReflectedFunction) {
            // Reflected form is computed once and stored in delegate, so later calls reuse it.
            ReflectedFunction ref = this.delegate;
            if (ref == null) {
                this.computeReflected();
                reflected = this;
                this.delegate = reflected;
            } else {
                reflected = ref;
            }

            return other.equals(reflected);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        this.toAdapter();

        // Mixes the adapter hash with the member name through hashStep, then adds the descriptor
        // hash.
        return EncoderConfig.hashStep(this.toAdapter().hashCode() * 31, 31, this.memberName) + this.descriptor.hashCode();
    }

    @Override
    public final String toString() {
        ReflectedFunction ref = this.delegate;
        ReflectedFunction reflected;
        if (ref == null) {
            this.computeReflected();
            reflected = this;
            this.delegate = reflected;
        } else {
            reflected = ref;
        }

        // A delegate other than this is only possible if set elsewhere; otherwise the fallback
        // text below is used.
        if (reflected != this) {
            return reflected.toString();
        } else {
            String name = this.memberName;
            // The member name "<init>" marks a constructor reference.
            return "<init>".equals(name) ? "constructor (Kotlin reflection is not available)" : StringUtils.concat("function ", name, " (Kotlin reflection is not available)");
        }
    }
}
