/*
 * Stores what is needed to find a member by reflection: the target object, owning class, member
 * name and descriptor. Subclasses do the lookup in resolve.
 */
package unnamed;

import java.io.Serializable;

public abstract class ReflectiveBinding implements Binding, Serializable {
	public final Object target;
	public final Class targetType;
	public final String memberName;
	public final String descriptor;
	public final boolean useJava;
	/**
	 * Transient, so it is not serialized and is null after deserialization.
	 */
	public transient Binding delegate;

	public ReflectiveBinding(Object target, Class targetType, String memberName, String descriptor, boolean useJava) {
		this.target = target;
		this.targetType = targetType;
		this.memberName = memberName;
		this.descriptor = descriptor;
		this.useJava = useJava;
	}

	public final KClassType toAdapter() {
		// useJava picks a plain ClassReference over targetType. Otherwise ReflectionFactoryHolder
		// builds the Kotlin class object.
		if (useJava) {
			ReflectionFactoryHolder.FACTORY.getClass();
			return new ClassReference(targetType);
		} else {
			return ReflectionFactoryHolder.createKotlinClass(targetType);
		}
	}

	public abstract Binding resolve();
}
