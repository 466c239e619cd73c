/*
 * Works out, at construction time, the ordered proxies to try for an endpoint, and tracks how far
 * a caller has got through them. A proxy set on the endpoint is used alone. Otherwise a URI
 * without a host gives a direct connection, and any other URI asks the endpoint's proxy selector.
 */
package unnamed;

import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ProxyRouteCandidates {
   public final Endpoint address;
   public final boolean retry;
   public List routes;
   /**
    * Position in routes of the next proxy to try; it starts at 0 and is never above the list size
    * here.
    */
   public int nextIndex;
   public final HttpCall call;
   public final ArrayList failedRoutes;
   public final ConnectionState state;

   public ProxyRouteCandidates(Endpoint address, ConnectionState state, HttpCall call, boolean retry) {
      state.getClass();
      this.address = address;
      this.state = state;
      this.call = call;
      this.retry = retry;
      this.routes = EmptyLists.INSTANCE;
      this.failedRoutes = new ArrayList();
      TargetUrl request = address.url;
      Proxy proxy = address.proxy;
      call.eventListener.getClass();
      request.getClass();
      List list;
      if (proxy != null) {
         list = SingleList.of(proxy);
      } else {
         URI uri = request.toUri();
         if (uri.getHost() == null) {
            list = FixedLists.ofArray(new Proxy[]{Proxy.NO_PROXY});
         } else {
            // Ask the selector; a failure or an empty answer means a direct connection.
            List<Proxy> selected = null;
            try {
               selected = address.proxySelector.select(uri);
            } catch (IllegalArgumentException e) {
            }
            Collection<Proxy> collection = (Collection) selected;
            // The selector's answer is copied, so later changes to the returned list do not affect
            // routes.
            list = collection != null && !collection.isEmpty() ? FixedLists.copyOf(selected) : FixedLists.ofArray(new Proxy[]{Proxy.NO_PROXY});
         }
      }
      this.routes = list;
      this.nextIndex = 0;
      this.call.eventListener.getClass();
      this.routes.getClass();
   }

   public final boolean hasMoreRoutes() {
      // For example, with two routes and nextIndex 2, the result is true only when failedRoutes
      // holds at least one entry.
      return this.nextIndex < this.routes.size() || !this.failedRoutes.isEmpty();
   }
}
