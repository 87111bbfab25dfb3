// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
  void serviceStop();
  void serviceReload() throws Exception;
  SystemProxyStatus getSystemProxyStatus();
  void setSystemProxyEnabled(boolean enabled) throws Exception;
  void triggerNativeCrash() throws Exception;
  int connectSSHAgent() throws Exception;
  void writeDebugMessage(String message);
}
