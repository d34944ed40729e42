/*
 * Constructing the object bootstraps module support: it initializes ModuleContext, creates the
 * shared factory once, queues two startup tasks and requests an optional module install when the
 * module name has an entry.
 */
package unnamed;

import android.content.Context;

public final class ModuleInitializer {

    public static final ModuleMap OPTIONAL_MODULES =
            ModuleMap.of(
                    1,
                    new Object[]{"optional-module-barcode", "com.google.android.gms.vision.barcode"},
                    null);

    public final String moduleName;

    public ModuleInitializer(Context appContext, ComponentInjector injector) {
        appContext.getPackageName();

        ModuleContext.init(appContext);

        // lazily create the shared factory
        synchronized (SharedFactory.class) {
            if (SharedFactory.instance == null) {
                SharedFactory.instance = new SharedFactory(0);
            }
        }

        moduleName = "common";

        TaskRunner.getInstance().submit(new InitTask(5, this));
        TaskRunner.getInstance().submit(new InjectorTask(injector, 1));

        // The "common" name is looked up in OPTIONAL_MODULES; the stored value is what gets passed
        // to the installer.
        if (OPTIONAL_MODULES.containsKey(moduleName)) {
            ModuleInstaller.request(appContext, (String) OPTIONAL_MODULES.get(moduleName));
        }
    }
}
