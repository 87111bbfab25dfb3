// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
  private final CommandServerHandler c_Handler;
  private final PlatformInterface c_Platform;
  private final InterfaceUpdateListener c_Listener = (name, index, expensive, constrained) -> { };
  private boolean c_Running;

  public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
    c_Handler = handler;
    c_Platform = platform;
  }

  // Follows the default interface (the configuration sets auto_detect_interface), then opens the
  // tunnel of the configuration's tun inbound.
  public void startOrReloadService(String config, OverrideOptions options) throws Exception {
    // This stub only starts the interface monitor and opens a tunnel for each tun inbound; the
    // library's server also starts the configured sing-box service.
    JSONArray inbounds = new JSONObject(config).getJSONArray("inbounds");
    for (int i = 0; i < inbounds.length(); i++) {
      JSONObject inbound = inbounds.getJSONObject(i);
      if (!"tun".equals(inbound.getString("type"))) continue;
      List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
      JSONArray addresses = inbound.getJSONArray("address");
      for (int j = 0; j < addresses.length(); j++) {
        String[] prefix = addresses.getString(j).split("/", 2);
        (prefix[0].contains(":") ? inet6 : inet4).add(new RoutePrefix(prefix[0], Integer.parseInt(prefix[1])));
      }
      c_Platform.startDefaultInterfaceMonitor(c_Listener);
      c_Running = true;
      c_Platform.openTun(new TunOptions(inbound.getInt("mtu"), inet4, inet6));
    }
  }

  public void resetNetwork() {
  }

  public void closeService() throws Exception {
    if (!c_Running) return;
    c_Running = false;
    c_Platform.closeDefaultInterfaceMonitor(c_Listener);
    c_Handler.serviceStop();
  }

  public void close() {
  }
}
