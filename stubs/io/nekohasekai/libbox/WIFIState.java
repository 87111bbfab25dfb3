// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

public class WIFIState {
  public WIFIState(String ssid, String bssid) {
  }
}
