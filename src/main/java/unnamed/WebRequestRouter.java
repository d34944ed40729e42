/*
 * Routes a WebView request to the first RouteEntry whose scheme, authority and path prefix match
 * and whose handler returns a response. It returns null when none does.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;

public final class WebRequestRouter
{
  public final ArrayList handlers;

  public WebRequestRouter(ArrayList handlers)
  {
    this.handlers = handlers;
  }

  public final WebResourceResponse interceptRequest(Uri uri)
  {
    ArrayList routes = this.handlers;
    int size = routes.size();
    for (int i = 0; i < size; i++)
    {
      RouteEntry route = (RouteEntry)routes.get(i);
      route.getClass();
      String pathPrefix = route.pathPrefix;
      RequestPathHandler handler = null;
      // Plain http only matches routes that allow it; other schemes never match
      if ((uri.getScheme().equals("http") && !route.allowHttp) || (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) || !uri.getAuthority().equals(route.authority) || !uri.getPath().startsWith(pathPrefix))
      {
      }
      else
      {
        // A matching route's handler is used; other routes leave handler null and are skipped.
        handler = route.handler;
      }
      if (handler == null) {
        continue;
      }
      // replaceFirst removes the first regex match of pathPrefix. For a plain prefix that is the
      // leading part, so /assets/ on /assets/app.js gives app.js.
      WebResourceResponse response = handler.handle(uri.getPath().replaceFirst(pathPrefix, ""));
      // A null response falls through to later routes.
      if (response != null)
        return response;
    }
    return null;
  }
}
