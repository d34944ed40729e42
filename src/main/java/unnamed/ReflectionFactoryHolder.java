/*
 * Chooses a reflection factory once, at class load. It uses the full implementation class when
 * that loads and instantiates as a ReflectionFactoryBase, and a plain ReflectionFactoryBase
 * otherwise. createKotlinClass builds a ClassRef directly, without going through the factory.
 */
package unnamed;

public abstract class ReflectionFactoryHolder {
    public static final ReflectionFactoryBase FACTORY;

    static {
        ReflectionFactoryBase reflectionFactoryBase = null;
        try {
            reflectionFactoryBase = (ReflectionFactoryBase) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException unused) {
        }
        if (reflectionFactoryBase == null) {
            reflectionFactoryBase = new ReflectionFactoryBase();
        }
        FACTORY = reflectionFactoryBase;
    }

    public static ClassRef createKotlinClass(Class cls) {
        FACTORY.getClass();
        return new ClassRef(cls);
    }
}
