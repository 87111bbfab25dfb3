// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

public interface PlatformInterface {
  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
  NetworkInterfaceIterator getInterfaces() throws Exception;
  void autoDetectInterfaceControl(int fd) throws Exception;
  int openTun(TunOptions options) throws Exception;
  WIFIState readWIFIState();
  ConnectionOwner findConnectionOwner(int protocol, String source, int sourcePort, String destination,
      int destinationPort) throws Exception;
  void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;
  void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
  void registerMyInterface(String name);
  boolean usePlatformAutoDetectInterfaceControl();
  void clearDNSCache();
  boolean usePlatformBridge();
  void cancelNotification(String identifier, int typeID) throws Exception;
  void checkPlatformShell() throws Exception;
  ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments, String environments,
      int columns, int rows) throws Exception;
  boolean usePlatformShell();
  LocalDNSTransport localDNSTransport();
  PlatformUser lookupUser(String username) throws Exception;
  String lookupSFTPServer() throws Exception;
  String readSystemSSHHostKey() throws Exception;
  String tailscaleHostname();
  BridgeSession createBridge(BridgeOptions options) throws Exception;
  boolean includeAllNetworks();
  void sendNotification(Notification notification) throws Exception;
  boolean underNetworkExtension();
}
