// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

import java.util.List;

/**
 * Only MTU and addresses here; the library's TunOptions also carry routes, DNS and proxy settings.
 */
public class TunOptions {
  private final int c_MTU;
  private final List<RoutePrefix> c_Inet4Address, c_Inet6Address;

  TunOptions(int mtu, List<RoutePrefix> inet4Address, List<RoutePrefix> inet6Address) {
    c_MTU = mtu;
    c_Inet4Address = inet4Address;
    c_Inet6Address = inet6Address;
  }

  public int getMTU() {
    return c_MTU;
  }

  public RoutePrefixIterator getInet4Address() {
    return Iterator(c_Inet4Address);
  }

  public RoutePrefixIterator getInet6Address() {
    return Iterator(c_Inet6Address);
  }

  private static RoutePrefixIterator Iterator(List<RoutePrefix> values) {
    java.util.Iterator<RoutePrefix> iterator = values.iterator();
    return new RoutePrefixIterator() {
      @Override public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override public RoutePrefix next() {
        return iterator.next();
      }
    };
  }
}
