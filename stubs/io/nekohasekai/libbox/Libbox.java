// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public final class Libbox {
  private static SetupOptions c_Options;

  private Libbox() {
  }

  public static void setup(SetupOptions options) {
    c_Options = options;
  }

  public static void checkConfig(String config) throws Exception {
    if (new JSONObject(config).getJSONArray("outbounds").length() == 0) {
      throw new Exception("missing outbound");
    }
  }

  // Measures a TCP connection to the first outbound's server, which the core's probe does first.
  public static long teldaFenProbe(String config, PlatformInterface platform) throws Exception {
    JSONObject outbound = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0);
    long start = System.nanoTime();
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(outbound.getString("server"), outbound.getInt("server_port")), 8000);
    }
    return (System.nanoTime() - start) / 1_000_000;
  }

  public static String teldaFenProbeDetails(String config, PlatformInterface platform) throws Exception {
    return new JSONObject().put("s_Milliseconds", teldaFenProbe(config, platform)).toString();
  }
}
