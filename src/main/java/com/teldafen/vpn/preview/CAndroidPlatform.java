/*
 * Adapts Android connectivity and VPN-service calls to the libbox platform callbacks, so the
 * embedded core can find a physical (non-VPN) network and bind its sockets to it.
 * startDefaultInterfaceMonitor seeds a per-network state map and registers a NetworkCallback; each
 * change reruns UpdateNetwork, which picks the highest-scoring network, hands it to the service as
 * the underlying network and reports its interface to the libbox listener.
 * autoDetectInterfaceControl protects each outbound socket and binds it to that choice, or queries
 * the connectivity manager directly while monitoring is off. Most optional platform features
 * either return fixed defaults or throw UnsupportedOperationException.
 */
package com.teldafen.vpn.preview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CAndroidPlatform implements PlatformInterface {
  private final CTeldaFenVpnService c_Service;
  private final ConnectivityManager c_Connectivity;
  /**
   * When false, sockets are not protected and the service is never given underlying networks or
   * NetworkChanged calls.
   */
  private final boolean c_RequireProtection;
  /**
   * Every read and write of this map is inside synchronized(c_Networks); insertion order decides
   * ties in UpdateNetwork when the current network is not among them.
   */
  private final Map<Network, CNetworkState> c_Networks = new LinkedHashMap<>();

  private ConnectivityManager.NetworkCallback c_Callback;
  /**
   * Volatile so autoDetectInterfaceControl can read the latest choice without taking the map lock.
   */
  private volatile Network c_CurrentNetwork;
  /**
   * True from startDefaultInterfaceMonitor until closeDefaultInterfaceMonitor; chooses which
   * source UnderlyingNetwork reads.
   */
  private volatile boolean c_Monitoring;
  private volatile InterfaceUpdateListener c_Listener;

  public CAndroidPlatform(CTeldaFenVpnService service) {
    this(service, true);
  }

  public CAndroidPlatform(CTeldaFenVpnService service, boolean requireInitialProtection) {
    c_Service = service;
    c_RequireProtection = requireInitialProtection;
    c_Connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * While monitoring, returns the tracked choice, which is null when no network scores 0 or more.
   * Otherwise it uses the active network unless that is a VPN, then the first non-VPN internet
   * network in system order, unranked.
   */
  public Network UnderlyingNetwork() {
    if (c_Monitoring) {
      return c_CurrentNetwork;
    }
    Network active = c_Connectivity.getActiveNetwork();
    NetworkCapabilities capabilities = c_Connectivity.getNetworkCapabilities(active);
    // Skips the active network when it is a VPN, which can be this service's own tunnel.
    if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      return active;
    }
    Network best = null;
    for (Network network : c_Connectivity.getAllNetworks()) {
      NetworkCapabilities value = c_Connectivity.getNetworkCapabilities(network);
      if (value == null || !value.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
          value.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        continue;
      }
      best = network;
      break;
    }
    return best;
  }

  /**
   * Picks the highest Preference and ignores scores of -1. For example, validated Wi-Fi (5) beats
   * unvalidated Ethernet (2); with two validated Wi-Fi networks at 5, the current one is kept.
   */
  private void UpdateNetwork() {
    Network network = null;
    CNetworkState state = null;
    LinkProperties properties;
    NetworkCapabilities capabilities;
    synchronized (c_Networks) {
      // On equal preference the current network is kept to avoid needless switching.
      for (Map.Entry<Network, CNetworkState> entry : c_Networks.entrySet()) {
        CNetworkState value = entry.getValue();
        if (value.Preference() < 0) {
          continue;
        }
        if (state == null || value.Preference() > state.Preference() ||
            value.Preference() == state.Preference() && entry.getKey().equals(c_CurrentNetwork)) {
          network = entry.getKey();
          state = value;
        }
      }
      c_CurrentNetwork = network;
      // Properties and capabilities are copied while the lock is held, so the listener gets a
      // consistent snapshot after the lock is released.
      properties = state == null ? null : state.c_Properties;
      capabilities = state == null ? null : state.c_Capabilities;
    }
    if (c_RequireProtection) {
      // An empty array, unlike null, tells Android the VPN has no underlying network.
      c_Service.setUnderlyingNetworks(network == null ? new Network[0] : new Network[]{network});
    }
    // The volatile field is read once, so a concurrent close that nulls it cannot cause a null
    // dereference below.
    InterfaceUpdateListener listener = c_Listener;
    // With no listener, NetworkChanged is also skipped, because of this early return.
    if (listener == null) {
      return;
    }
    try {
      String name = properties == null ? "" : properties.getInterfaceName();
      NetworkInterface native_ = name == null ? null : NetworkInterface.getByName(name);
      // With no matching native interface, this reports an empty name and index -1. Metered means
      // NOT_METERED is absent, and the last argument is always false.
      listener.updateDefaultInterface(native_ == null ? "" : name,
          native_ == null ? -1 : native_.getIndex(),
          capabilities != null && !capabilities.hasCapability(
              NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false);
    } catch (Exception ignored) {
      // Any failure while resolving the interface falls back to the no-interface report,
      // unmetered.
      listener.updateDefaultInterface("", -1, false, false);
    }
    if (c_RequireProtection) {
      c_Service.NetworkChanged(network);
    }
  }

  /**
   * The listener is set before anything else so the UpdateNetwork call at the end can report to
   * it. Existing non-VPN internet networks are seeded into the map before the callback is
   * registered, so a result exists from the start.
   */
  @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    c_Listener = listener;
    synchronized (c_Networks) {
      c_Networks.clear();
      for (Network network : c_Connectivity.getAllNetworks()) {
        NetworkCapabilities capabilities = c_Connectivity.getNetworkCapabilities(network);
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
          continue;
        }
        CNetworkState state = new CNetworkState();
        state.c_Capabilities = capabilities;
        state.c_Properties = c_Connectivity.getLinkProperties(network);
        c_Networks.put(network, state);
      }
    }
    // Set before registration so UnderlyingNetwork reads the tracked choice as soon as callbacks
    // can arrive.
    c_Monitoring = true;
    c_Callback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) {
        synchronized (c_Networks) {
          // Existing state is kept so a seeded network is not reset to an empty entry.
          if (!c_Networks.containsKey(network)) {
            // An empty state scores -1 until capabilities and link properties arrive through the
            // callbacks below.
            c_Networks.put(network, new CNetworkState());
          }
        }
      }

      @Override public void onLost(Network network) {
        synchronized (c_Networks) {
          c_Networks.remove(network);
        }
        UpdateNetwork();
      }

      @Override public void onLinkPropertiesChanged(
          Network network, LinkProperties properties) {
        synchronized (c_Networks) {
          CNetworkState state = c_Networks.get(network);
          // Updates for networks absent from the map are dropped, but the choice is still
          // recomputed.
          if (state != null) {
            state.c_Properties = properties;
          }
        }
        UpdateNetwork();
      }

      @Override public void onCapabilitiesChanged(
          Network network, NetworkCapabilities capabilities) {
        synchronized (c_Networks) {
          CNetworkState state = c_Networks.get(network);
          if (state != null) {
            state.c_Capabilities = capabilities;
          }
        }
        UpdateNetwork();
      }

      @Override public void onBlockedStatusChanged(Network network, boolean blocked) {
        synchronized (c_Networks) {
          CNetworkState state = c_Networks.get(network);
          if (state != null) {
            state.c_Blocked = blocked;
          }
        }
        UpdateNetwork();
      }
    };
    c_Connectivity.registerNetworkCallback(new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build(), c_Callback);
    UpdateNetwork();
  }

  /**
   * The listener argument is ignored; the callback is unregistered and all tracked state is reset
   * whatever was passed.
   */
  @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    c_Listener = null;
    if (c_Callback != null) {
      c_Connectivity.unregisterNetworkCallback(c_Callback);
      c_Callback = null;
    }
    c_Monitoring = false;
    synchronized (c_Networks) {
      c_Networks.clear();
      c_CurrentNetwork = null;
    }
  }

  /**
   * Reads the list on each call without copying it, so later changes to the list show through.
   */
  public static StringIterator Strings(List<String> values) {
    return new StringIterator() {
      private int c_Position;

      @Override public boolean hasNext() {
        return c_Position < values.size();
      }

      @Override public String next() {
        return values.get(c_Position++);
      }

      @Override public int len() {
        return values.size();
      }
    };
  }

  /**
   * Built fresh from the connectivity manager on each call, independent of the monitor map.
   * Networks are skipped if they are VPNs, lack link properties or an interface name, or have no
   * matching java.net interface.
   */
  @Override public NetworkInterfaceIterator getInterfaces() throws Exception {
    List<io.nekohasekai.libbox.NetworkInterface> interfaces = new ArrayList<>();
    for (Network network : c_Connectivity.getAllNetworks()) {
      NetworkCapabilities capabilities = c_Connectivity.getNetworkCapabilities(network);
      LinkProperties properties = c_Connectivity.getLinkProperties(network);
      if (capabilities == null || properties == null || properties.getInterfaceName() == null ||
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        continue;
      }
      java.net.NetworkInterface native_ = java.net.NetworkInterface.getByName(
          properties.getInterfaceName());
      if (native_ == null) {
        continue;
      }
      io.nekohasekai.libbox.NetworkInterface result = new io.nekohasekai.libbox.NetworkInterface();
      result.setName(native_.getName());
      result.setIndex(native_.getIndex());
      result.setMTU(native_.getMTU());
      // IFF_UP and IFF_RUNNING are both derived from isUp.
      result.setFlags((native_.isUp() ? OsConstants.IFF_UP | OsConstants.IFF_RUNNING : 0) |
          (native_.isLoopback() ? OsConstants.IFF_LOOPBACK : 0) |
          (native_.isPointToPoint() ? OsConstants.IFF_POINTOPOINT : 0) |
          (native_.supportsMulticast() ? OsConstants.IFF_MULTICAST : 0));
      // Interface type: 0 for Wi-Fi, 1 for cellular, 2 for anything else.
      result.setType(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?
          0 : capabilities.hasTransport(
          NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 :
          2);
      result.setMetered(!capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
      List<String> addresses = new ArrayList<>();
      for (InterfaceAddress address : native_.getInterfaceAddresses()) {
        // Drops any zone suffix, so fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
        addresses.add(address.getAddress().getHostAddress().split("%", 2)[0] + "/" +
            address.getNetworkPrefixLength());
      }
      result.setAddresses(Strings(addresses));
      List<String> dns = new ArrayList<>();
      for (InetAddress address : properties.getDnsServers()) {
        dns.add(address.getHostAddress());
      }
      result.setDNSServer(Strings(dns));
      interfaces.add(result);
    }
    // Single-pass iterator over the snapshot built above.
    return new NetworkInterfaceIterator() {
      private int c_Position;

      @Override public boolean hasNext() {
        return c_Position < interfaces.size();
      }

      @Override public io.nekohasekai.libbox.NetworkInterface next() {
        return interfaces.get(c_Position++);
      }
    };
  }

  @Override public void autoDetectInterfaceControl(int fd) throws Exception {
    // Protection comes first so the socket bypasses the tunnel; binding then ties it to the chosen
    // physical network.
    if (c_RequireProtection && !c_Service.protect(fd)) throw new IOException("Socket protection failed");
    Network network = UnderlyingNetwork();
    if (network == null) throw new IOException("Network unavailable");
    // fromFd duplicates the descriptor, so closing it here leaves the caller's fd open.
    try (ParcelFileDescriptor socket = ParcelFileDescriptor.fromFd(fd)) {
      network.bindSocket(socket.getFileDescriptor());
    }
  }

  @Override public int openTun(TunOptions options) throws Exception {
    return c_Service.OpenTunnel(options);
  }

  @Override public WIFIState readWIFIState() {
    // Empty SSID and BSSID, since Wi-Fi details are not read.
    return new WIFIState("", "");
  }

  @Override public ConnectionOwner findConnectionOwner(
      int protocol, String source, int sourcePort, String destination, int destinationPort)
      throws Exception {
    throw Unsupported();
  }

  @Override public void startNeighborMonitor(NeighborUpdateListener listener) throws Exception {
    throw Unsupported();
  }

  @Override public void closeNeighborMonitor(NeighborUpdateListener listener) {}

  @Override public void registerMyInterface(String name) {}

  @Override public boolean usePlatformAutoDetectInterfaceControl() {
    return true;
  }

  @Override public void clearDNSCache() {}

  @Override public boolean usePlatformBridge() {
    return false;
  }

  @Override public void cancelNotification(String identifier, int typeID) {}

  @Override public void checkPlatformShell() throws Exception {
    throw Unsupported();
  }

  @Override public ShellSession openShellSession(
      PlatformUser user, String command, StringIterator arguments, String environments,
      int columns, int rows) throws Exception {
    throw Unsupported();
  }

  @Override public boolean usePlatformShell() {
    return false;
  }

  @Override public LocalDNSTransport localDNSTransport() {
    return null;
  }

  @Override public PlatformUser lookupUser(String username) throws Exception {
    throw Unsupported();
  }

  @Override public String lookupSFTPServer() throws Exception {
    throw Unsupported();
  }

  @Override public String readSystemSSHHostKey() throws Exception {
    throw Unsupported();
  }

  @Override public String tailscaleHostname() {
    return "Android";
  }

  @Override public BridgeSession createBridge(BridgeOptions options) throws Exception {
    throw Unsupported();
  }

  @Override public boolean includeAllNetworks() {
    return false;
  }

  @Override public void sendNotification(Notification notification) {}

  @Override public boolean underNetworkExtension() {
    return false;
  }

  /**
   * Returns rather than throws, so each caller writes throw Unsupported().
   */
  private Exception Unsupported() {
    return new UnsupportedOperationException("Operation is not exposed by TeldaFenVPN");
  }

  /**
   * Fields are mutated only inside synchronized(c_Networks), by the callbacks or the seeding loop.
   */
  private static final class CNetworkState {
    NetworkCapabilities c_Capabilities;
    LinkProperties c_Properties;
    boolean c_Blocked;

    // -1 marks an unusable network; validated ranks above unvalidated, then Ethernet over Wi-Fi.
    int Preference() {
      if (c_Blocked || c_Capabilities == null || c_Properties == null ||
          c_Properties.getInterfaceName() == null) {
        return -1;
      }
      // Scores: validated Ethernet 6, validated Wi-Fi 5, validated other 4, unvalidated Ethernet
      // 2, unvalidated Wi-Fi 1, unvalidated other 0, so validation always outweighs transport.
      int validation = c_Capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 4 : 0;
      int transport = c_Capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 :
          c_Capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 0;
      return validation + transport;
    }
  }
}
