/*
 * Gives Robolectric tests the Android network pieces the app relies on, plus a local HTTPS
 * endpoint for every host the app contacts. Shadows copy each evaluated script, each host lookup
 * and each tunnel builder call into shared static lists and a map. Building the tunnel registers a
 * VPN network whose proxy is the local listener. Reset must run first: it clears those records,
 * restores the default answer function and, the first time only, starts a listener that accepts
 * HTTP CONNECT, ends TLS with a bundled PKCS12 key and answers through c_Answer. The other helpers
 * send commands through the activity's JavaScript bridge and read replies and events back out of
 * the recorded scripts, or poll the service until it reaches a state.
 */
package com.teldafen.vpn.preview;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Robolectric lacks, and a local stand-in of the outside HTTPS endpoints: a
 * CONNECT proxy that ends TLS itself (hosts file and trust store: pom.xml).
 */
public final class CTestHost {
  /**
   * Copy-on-write lists let the proxy's per-connection threads and the shadows add entries while
   * the test thread iterates them, without a ConcurrentModificationException.
   */
  static final List<String> c_Scripts = new CopyOnWriteArrayList<> (), c_Tunnel = new CopyOnWriteArrayList<> (),
      c_Requests = new CopyOnWriteArrayList<> ();
  /**
   * Counts lookups per host name: merge starts a host at 1 and adds 1 on each later lookup, so a
   * host looked up twice maps to 2.
   */
  static final Map<String, Integer> c_Resolved = new ConcurrentHashMap<> ();
  /** Answers a request (host, request head) with the raw response. */
  static volatile BiFunction<String, String, String> c_Answer;
  /**
   * Stays 0 until Reset first opens the listener, and Reset takes 0 to mean not started yet;
   * establish gives this port to the VPN network as its proxy.
   */
  static int c_ProxyPort;

  @Implements (WebView.class)
  public static class CWebViewShadow extends ShadowWebView {
    @Implementation
    protected void evaluateJavascript (String c_Script, ValueCallback<String> c_Callback) {
      // The script is recorded before the shadow's own handling, so Events and Replies can later
      // find every reply and event the app pushed to the page.
      c_Scripts.add (c_Script);
      super.evaluateJavascript (c_Script, c_Callback);
    }
  }

  /** Resolves with the JDK (the hosts file). */
  @Implements (Network.class)
  public static class CNetworkShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress [] getAllByName (String c_Host) throws Exception {
      c_Resolved.merge (c_Host, 1, Integer::sum);
      return InetAddress.getAllByName (c_Host);
    }
  }

  /** Records the tunnel; establish gives a real descriptor and a VPN network. */
  @Implements (VpnService.Builder.class)
  public static class CBuilderShadow {
    @RealObject VpnService.Builder c_Real;
    @Implementation protected VpnService.Builder setMtu (int c_Mtu) { return Record ("mtu " + c_Mtu); }
    @Implementation protected VpnService.Builder addAddress (String c_Address, int c_Prefix) { return Record ("address " + c_Address + "/" + c_Prefix); }
    @Implementation protected VpnService.Builder addRoute (String c_Address, int c_Prefix) { return Record ("route " + c_Address + "/" + c_Prefix); }
    @Implementation protected VpnService.Builder addDnsServer (String c_Address) { return Record ("dns " + c_Address); }
    private VpnService.Builder Record (String c_Call) { c_Tunnel.add (c_Call); return c_Real; }
    @Implementation
    protected ParcelFileDescriptor establish () throws Exception {
      // A fresh network is given the VPN transport and a direct proxy to the local listener, so
      // the app's proxied traffic on the tunnel reaches this class's endpoint.
      Network c_Vpn = ShadowNetwork.newInstance (99);
      NetworkCapabilities c_Capabilities = ShadowNetworkCapabilities.newInstance ();
      shadowOf (c_Capabilities).addTransportType (NetworkCapabilities.TRANSPORT_VPN);
      shadowOf (Connectivity ()).addNetwork (c_Vpn, null);
      shadowOf (Connectivity ()).setNetworkCapabilities (c_Vpn, c_Capabilities);
      shadowOf (Connectivity ()).setProxyForNetwork (c_Vpn, ProxyInfo.buildDirectProxy ("127.0.0.1", c_ProxyPort));
      // The descriptor is an ordinary read-write temporary file, not a tun device, so packets
      // written to it just accumulate in that file.
      return ParcelFileDescriptor.open (File.createTempFile ("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }
  }

  static ConnectivityManager Connectivity () {
    return (ConnectivityManager)RuntimeEnvironment.getApplication ().getSystemService (Context.CONNECTIVITY_SERVICE);
  }

  /** A usable network: INTERNET, the given capabilities and a real interface. */
  static Network Underlying (Network c_Network, int... c_Extra) {
    // Marks the given network with INTERNET plus each extra capability and names its interface lo.
    // It returns the same Network so a test can pass it straight on.
    NetworkCapabilities c_Capabilities = ShadowNetworkCapabilities.newInstance ();
    shadowOf (c_Capabilities).addCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET);
    for (int c_Capability : c_Extra) shadowOf (c_Capabilities).addCapability (c_Capability);
    LinkProperties c_Properties = new LinkProperties ();
    c_Properties.setInterfaceName ("lo");
    shadowOf (Connectivity ()).setNetworkCapabilities (c_Network, c_Capabilities);
    shadowOf (Connectivity ()).setLinkProperties (c_Network, c_Properties);
    return c_Network;
  }

  /** Clears the records; starts the endpoints once. */
  static synchronized void Reset () throws Exception {
    c_Scripts.clear ();
    c_Tunnel.clear ();
    c_Requests.clear ();
    c_Resolved.clear ();
    // The default answer is restored on every Reset, so a test that replaced c_Answer cannot
    // change the next test's responses.
    c_Answer = CTestHost::Standard;
    // The synchronized method and this check make the listener, key setup and proxy properties
    // happen once per JVM; later calls only clear the records.
    if (c_ProxyPort != 0) return;
    KeyStore c_Keys = KeyStore.getInstance ("PKCS12");
    c_Keys.load (CTestHost.class.getResourceAsStream ("/server.p12"), "teldafen".toCharArray ());
    KeyManagerFactory c_Managers = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
    c_Managers.init (c_Keys, "teldafen".toCharArray ());
    // Passing null trust managers and a null random to init selects the defaults; the server only
    // needs to present its own key.
    SSLContext c_Tls = SSLContext.getInstance ("TLS", Conscrypt.newProvider ());
    c_Tls.init (c_Managers.getKeyManagers (), null, null);
    // Port 0 asks the system for a free port; the socket listens only on the loopback address,
    // with a backlog of 50.
    ServerSocket c_Server = new ServerSocket (0, 50, InetAddress.getByName ("127.0.0.1"));
    c_ProxyPort = c_Server.getLocalPort ();
    // The standard JDK properties send the test process's own HTTPS connections through the same
    // proxy.
    System.setProperty ("https.proxyHost", "127.0.0.1");
    System.setProperty ("https.proxyPort", String.valueOf (c_ProxyPort));
    // The accept loop never ends, so the thread is a daemon and does not keep the JVM alive. Each
    // connection gets its own thread, and a failed accept is swallowed and retried.
    Thread c_Thread = new Thread (() -> {
      while (true) {
        try {
          Socket c_Socket = c_Server.accept ();
          new Thread (() -> Serve (c_Socket, c_Tls)).start ();
        } catch (Exception c_Ignored) {}
      }
    });
    c_Thread.setDaemon (true);
    c_Thread.start ();
  }

  private static void Serve (Socket c_Socket, SSLContext c_Tls) {
    try (Socket c_Plain = c_Socket) {
      // The host comes from the CONNECT line's target: "CONNECT h:443 HTTP/1.1" splits on spaces
      // to "h:443", and then on the colon to "h".
      String c_Host = Head (c_Plain.getInputStream ()).split (" ") [1].split (":") [0];
      // The 200 reply must be sent before the handshake, because the client starts TLS only after
      // reading it.
      c_Plain.getOutputStream ().write ("HTTP/1.1 200 Connection established\r\n\r\n".getBytes (ISO_8859_1));
      SSLSocket c_Secure = (SSLSocket)c_Tls.getSocketFactory ().createSocket (c_Plain, "127.0.0.1", c_Plain.getPort (), false);
      c_Secure.setUseClientMode (false);
      // Only the request head is read, so any body stays unread, and one request is answered per
      // connection before the socket closes.
      String c_Head = Head (c_Secure.getInputStream ());
      c_Requests.add (c_Host + " " + c_Head);
      c_Secure.getOutputStream ().write (c_Answer.apply (c_Host, c_Head).getBytes (ISO_8859_1));
      c_Secure.close ();
    } catch (Exception c_Ignored) {}
  }

  private static String Head (InputStream c_In) throws Exception {
    StringBuilder c_Head = new StringBuilder ();
    // Reads one byte at a time so nothing past the blank line is consumed, and each byte becomes
    // one char. If the stream ends first, EOFException is thrown, which Serve swallows.
    while (c_Head.indexOf ("\r\n\r\n") < 0) {
      int c_Byte = c_In.read ();
      if (c_Byte < 0) throw new java.io.EOFException ();
      c_Head.append ((char)c_Byte);
    }
    return c_Head.toString ();
  }

  /**
   * Content-Length counts chars, which equals bytes only because the text is written as
   * ISO-8859-1. Each header passed in must end in CRLF: Response(204, "", "") gives a head with
   * "Content-Length: 0" and an empty body.
   */
  static String Response (int c_Status, String c_Headers, String c_Body) {
    return "HTTP/1.1 " + c_Status + " Status\r\n" + c_Headers + "Content-Length: " + c_Body.length ()
        + "\r\nConnection: close\r\n\r\n" + c_Body;
  }

  /** 204 for the traffic checks, the caller's address for ipify, a country for ipwho.is. */
  static String Standard (String c_Host, String c_Head) {
    // Responses are chosen by the CONNECT host, not by the request path; any other host gets 404.
    if (c_Host.equals ("connectivitycheck.gstatic.com") || c_Host.equals ("cp.cloudflare.com")) return Response (204, "", "");
    if (c_Host.equals ("api.ipify.org")) return Response (200, "", "{\"ip\":\"127.0.0.1\"}");
    if (c_Host.equals ("ipwho.is")) {
      // Splitting on space, slash or '?' turns "GET /a.b HTTP/1.1" into "GET", "", "a.b", so index
      // 2 is the first path segment, which is echoed back as the address.
      String c_Address = c_Head.split ("[ /?]") [2];
      return Response (200, "", "{\"ip\":\"" + c_Address + "\",\"success\":true,\"country_code\":\"NL\"}");
    }
    return Response (404, "", "");
  }

  static CNativeBridge Bridge (CTeldaFenActivity c_Activity) {
    return (CNativeBridge)shadowOf (CTeldaFenStart.Web (c_Activity)).getJavascriptInterface ("TeldaFenNative");
  }

  static String Payload (String c_Key, String c_Value) throws Exception {
    return new JSONObject ().put (c_Key, c_Value).toString ();
  }

  static String Send (CTeldaFenActivity c_Activity, String c_Command, String c_Payload) {
    // A random id is sent with each command so Replies can tell this command's replies apart from
    // earlier ones still present in c_Scripts.
    String c_Id = UUID.randomUUID ().toString ();
    Bridge (c_Activity).request (c_Id, c_Command, c_Payload);
    return c_Id;
  }

  /** The replies to an id within the wait. */
  static List<JSONObject> Replies (String c_Id, long c_Wait) throws Exception {
    List<JSONObject> c_Found = new ArrayList<> ();
    // Polls every 20 ms until a reply for the id appears or the wait runs out. Each round idles
    // the main looper so posted scripts run, then rescans every recorded script. On timeout the
    // list is empty.
    for (long c_End = System.currentTimeMillis () + c_Wait; c_Found.isEmpty () && System.currentTimeMillis () < c_End; Thread.sleep (20)) {
      shadowOf (Looper.getMainLooper ()).idle ();
      for (JSONObject c_Event : Events ("teldafen-native-reply")) {
        if (c_Id.equals (c_Event.getString ("Identifier"))) c_Found.add (c_Event);
      }
    }
    return c_Found;
  }

  /** The reply to a command: its Value, or its Error text. */
  static Object Call (CTeldaFenActivity c_Activity, String c_Command, String c_Payload) throws Exception {
    // Waits up to 30 s, and get(0) throws if no reply came. A missing or null Error means the
    // Value is returned; otherwise the Error text is.
    JSONObject c_Reply = Replies (Send (c_Activity, c_Command, c_Payload), 30_000).get (0);
    return c_Reply.isNull ("Error") ? c_Reply.get ("Value") : c_Reply.getString ("Error");
  }

  static List<JSONObject> Events (String c_Name) throws Exception {
    List<JSONObject> c_Found = new ArrayList<> ();
    for (String c_Script : c_Scripts) {
      // The event object is cut out as the text after "{detail:" (8 characters skipped) up to the
      // script's last three characters. A script with a different ending makes the cut text differ
      // from the object.
      if (c_Script.contains ("(\"" + c_Name + "\"")) {
        c_Found.add (new JSONObject (c_Script.substring (c_Script.indexOf ("{detail:") + 8, c_Script.length () - 3)));
      }
    }
    return c_Found;
  }

  /** Waits for the service's state; idling delivers its broadcasts. */
  static JSONObject Await (String c_State) throws Exception {
    // The snapshot is read before idling, so each round compares the state from before that
    // round's broadcasts; the next round sees their effect. After 30 s it throws AssertionError.
    for (long c_End = System.currentTimeMillis () + 30_000; System.currentTimeMillis () < c_End; Thread.sleep (20)) {
      JSONObject c_Snapshot = CTeldaFenStart.c_Service.Snapshot ();
      shadowOf (Looper.getMainLooper ()).idle ();
      if (c_Snapshot.getString ("State").equals (c_State)) return c_Snapshot;
    }
    throw new AssertionError ("state never became " + c_State);
  }
}
