// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

public class RoutePrefix {
  private final String c_Address;
  private final int c_Prefix;

  RoutePrefix(String address, int prefix) {
    c_Address = address;
    c_Prefix = prefix;
  }

  public String address() {
    return c_Address;
  }

  public int prefix() {
    return c_Prefix;
  }
}
