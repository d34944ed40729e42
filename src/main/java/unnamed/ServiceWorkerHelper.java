/*
 * Static wrappers around Android ServiceWorkerController, ServiceWorkerWebSettings, WebSettings,
 * WebResourceRequest and Context calls. Most methods forward their arguments and return the
 * platform result unchanged. createSettingsHolder and setServiceWorkerClientAdapter also wrap
 * objects before returning or registering them.
 */
package unnamed;

import android.content.Context;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import java.io.File;

public abstract class ServiceWorkerHelper {
   public static boolean isAllowContentAccess(ServiceWorkerWebSettings swWebSettings) {
      return swWebSettings.getAllowContentAccess();
   }

   public static boolean isAllowFileAccess(ServiceWorkerWebSettings swWebSettings) {
      return swWebSettings.getAllowFileAccess();
   }

   public static boolean isBlockNetworkLoads(ServiceWorkerWebSettings swWebSettings) {
      return swWebSettings.getBlockNetworkLoads();
   }

   /**
    * The value is one of the WebSettings cache mode constants, such as LOAD_DEFAULT.
    */
   public static int getCacheMode(ServiceWorkerWebSettings swWebSettings) {
      return swWebSettings.getCacheMode();
   }

   public static File getDataDir(Context context) {
      return context.getDataDir();
   }

   public static int getDisabledActionModeMenuItems(WebSettings webSettings) {
      return webSettings.getDisabledActionModeMenuItems();
   }

   public static ServiceWorkerController getInstance() {
      return ServiceWorkerController.getInstance();
   }

   public static ServiceWorkerWebSettings getServiceWorkerWebSettings(ServiceWorkerController serviceWorkerController) {
      return serviceWorkerController.getServiceWorkerWebSettings();
   }

   /**
    * Stores the controller's service worker settings in field a of a new ns0. The holder refers to
    * the same settings object, so changes made through it reach the controller.
    */
   public static ns0 createSettingsHolder(ServiceWorkerController serviceWorkerController) {
      ServiceWorkerWebSettings settings = getServiceWorkerWebSettings(serviceWorkerController);
      ns0 holder = new ns0();
      holder.a = settings;
      return holder;
   }

   /**
    * True when the request came from a server redirect.
    */
   public static boolean isRedirect(WebResourceRequest request) {
      return request.isRedirect();
   }

   public static void setAllowContentAccess(ServiceWorkerWebSettings swWebSettings, boolean allowContentAccess) {
      swWebSettings.setAllowContentAccess(allowContentAccess);
   }

   public static void setAllowFileAccess(ServiceWorkerWebSettings swWebSettings, boolean allowFileAccess) {
      swWebSettings.setAllowFileAccess(allowFileAccess);
   }

   public static void setBlockNetworkLoads(ServiceWorkerWebSettings swWebSettings, boolean blockNetworkLoads) {
      swWebSettings.setBlockNetworkLoads(blockNetworkLoads);
   }

   public static void setCacheMode(ServiceWorkerWebSettings swWebSettings, int cacheMode) {
      swWebSettings.setCacheMode(cacheMode);
   }

   /**
    * menuItems is a bitmask of WebSettings.MENU_ITEM_* flags.
    */
   public static void setDisabledActionModeMenuItems(WebSettings webSettings, int menuItems) {
      webSettings.setDisabledActionModeMenuItems(menuItems);
   }

   public static void setServiceWorkerClient(ServiceWorkerController serviceWorkerController, ServiceWorkerClient serviceWorkerClient) {
      serviceWorkerController.setServiceWorkerClient(serviceWorkerClient);
   }

   /**
    * The js0 client is wrapped in a new p10 before registration, and it replaces any client
    * previously set on the controller.
    */
   public static void setServiceWorkerClientAdapter(ServiceWorkerController serviceWorkerController, js0 client) {
      serviceWorkerController.setServiceWorkerClient(new p10(client));
   }
}
