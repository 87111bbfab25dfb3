/*
 * Runs the VPN service through the bridge with two imported profiles: a plain one pointing at the
 * local proxy's port and a Reality one on a closed local port. StartConnect grants consent, sends
 * Connect and hands the resulting start intent to the service by hand. CTestHost.Await waits for a
 * state, CTestHost.Events lists events the page got, and Report plays a network change through the
 * callback the service registered. The tests cover connection revisions, tunnel setup, network
 * switching and backoff, disconnect paths, connect errors, network ranking in CAndroidPlatform and
 * latency probes.
 */
package com.teldafen.vpn.preview;

import static com.teldafen.vpn.preview.CTestHost.Call;
import static com.teldafen.vpn.preview.CTestHost.Connectivity;
import static com.teldafen.vpn.preview.CTestHost.Payload;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

@RunWith (RobolectricTestRunner.class)
@Config (shadows = { CTestHost.CWebViewShadow.class, CTestHost.CNetworkShadow.class, CTestHost.CBuilderShadow.class })
public final class CTeldaFenVpnServiceTest {
  // The bridge's generic failure text, shared by several refusals.
  private static final String c_Failed = "Не удалось выполнить действие. Проверьте сеть и ссылку подписки.";
  private CTeldaFenActivity c_Activity;
  private String c_Plain, c_Reality;

  @Before
  public void Before () throws Exception {
    CTestHost.Reset ();
    // The active network is handed to CTestHost.Underlying before launch.
    CTestHost.Underlying (Connectivity ().getActiveNetwork ());
    c_Activity = CTeldaFenStart.Launch ().get ();
    // The local proxy's port stands for a listening endpoint.
    JSONArray c_Profiles = (JSONArray)Call (c_Activity, "ImportTestProfiles", Payload ("Content",
        "vless://11111111-2222-3333-4444-555555555555@node.example.com:" + CTestHost.c_ProxyPort + "#Node\n"
        + "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:1?security=reality&pbk=key&sid=01#Reality"));
    c_Plain = c_Profiles.getJSONObject (0).getString ("Token");
    c_Reality = c_Profiles.getJSONObject (1).getString ("Token");
  }

  /** Connect from the bridge with consent given; the queued start reaches the service. */
  private void StartConnect () throws Exception {
    // A null prepare result means consent is already given, so no consent activity is started.
    ShadowVpnService.setPrepareResult (null);
    assertEquals ("{}", Call (c_Activity, "Connect", Payload ("Token", c_Plain)).toString ());
    Intent c_Start;
    // Skips started services until the Connect intent, then delivers it by hand because started
    // services are not run here.
    do c_Start = shadowOf (RuntimeEnvironment.getApplication ()).getNextStartedService ();
    while (!"Connect".equals (c_Start.getAction ()));
    CTeldaFenStart.c_Service.onStartCommand (c_Start, 0, 1);
  }

  /** The callback that the platform registered. */
  private static ConnectivityManager.NetworkCallback Callback () {
    // The first callback the service registered with ConnectivityManager.
    return shadowOf (Connectivity ()).getNetworkCallbacks ().iterator ().next ();
  }

  /** Reports a network through the platform's callback. */
  private static void Report (Network c_Network) {
    // Reports availability, link properties and capabilities in the order the platform sends them.
    ConnectivityManager.NetworkCallback c_Callback = Callback ();
    c_Callback.onAvailable (c_Network);
    c_Callback.onLinkPropertiesChanged (c_Network, Connectivity ().getLinkProperties (c_Network));
    c_Callback.onCapabilitiesChanged (c_Network, Connectivity ().getNetworkCapabilities (c_Network));
  }

  @Test
  public void ConnectedJobsAndDisconnect () throws Exception {
    StartConnect ();
    JSONObject c_State = CTestHost.Await ("connected");
    assertEquals (c_Plain, c_State.getString ("Token"));
    // The first successful connect is revision 1; the reconnect at 743 makes it 2.
    assertEquals (1, c_State.getInt ("ConnectionRevision"));
    assertTrue (c_State.getLong ("ConnectedAt") > 0);
    List<JSONObject> c_Events = CTestHost.Events ("teldafen-vpn-state");
    assertEquals ("connecting", c_Events.get (c_Events.size () - 2).getString ("State"));
    assertEquals ("connected", c_Events.get (c_Events.size () - 1).getString ("State"));
    // The tunnel settings recorded by CBuilderShadow, in the order the service applied them.
    assertEquals (List.of ("mtu 1400", "address 172.19.0.1/30", "address fdfe:dcba:9876::1/126", "route 0.0.0.0/0",
        "route ::/0", "dns 172.19.0.2"), CTestHost.c_Tunnel);
    assertTrue (shadowOf (CTeldaFenStart.c_Service).getLastForegroundNotification () != null);

    assertEquals ("127.0.0.1", ((JSONObject)Call (c_Activity, "GetExitAddress", Payload ("Token", c_Plain))).getString ("ExitAddress"));
    // The Reality profile cannot reach its endpoint, so the exit lookup gives the generic failure.
    assertEquals (c_Failed, Call (c_Activity, "GetExitAddress", Payload ("Token", c_Reality)));
    JSONObject c_Traffic = (JSONObject)Call (c_Activity, "CheckTraffic", "{}");
    assertTrue (c_Traffic.getBoolean ("Vpn"));
    // AddressHash is the Base64 of the SHA-256 of the exit address text, without line breaks.
    assertEquals (Base64.encodeToString (MessageDigest.getInstance ("SHA-256").digest ("127.0.0.1".getBytes ()),
        Base64.NO_WRAP), c_Traffic.getString ("AddressHash"));

    // A better network triggers a recheck; a failed one is retried after a backoff.
    CTestHost.c_Answer = (c_Host, c_Head) -> CTestHost.Response (503, "", "");
    // A newly validated network sends the service back to connecting; with every answer a 503 the
    // recheck fails, and the loop waits for the backoff stage before answers recover.
    Report (CTestHost.Underlying (ShadowNetwork.newInstance (7), NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    assertEquals ("connecting", CTeldaFenStart.c_Service.Snapshot ().getString ("State"));
    while (!CTeldaFenStart.c_Service.Snapshot ().getString ("DiagnosticStage").equals ("waiting-for-tunnel-traffic")) Thread.sleep (20);
    CTestHost.c_Answer = CTestHost::Standard;
    assertEquals (2, CTestHost.Await ("connected").getInt ("ConnectionRevision"));

    // CheckTraffic is refused once the app is not debuggable, while Disconnect still works.
    c_Activity.getApplicationInfo ().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    assertEquals ("Некорректная команда приложения.", Call (c_Activity, "CheckTraffic", "{}"));
    assertEquals ("{}", Call (c_Activity, "Disconnect", "{}").toString ());
    CTestHost.Await ("idle");
  }

  @Test
  public void NotificationActionAndRevokeDisconnect () throws Exception {
    StartConnect ();
    CTestHost.Await ("connected");
    // The saved intent behind the foreground notification's first action disconnects when
    // delivered.
    Intent c_Action = shadowOf (shadowOf (CTeldaFenStart.c_Service).getLastForegroundNotification ().actions [0]
        .actionIntent).getSavedIntent ();
    CTeldaFenStart.c_Service.onStartCommand (c_Action, 0, 2);
    CTestHost.Await ("idle");
    StartConnect ();
    CTestHost.Await ("connected");
    // Revoking the VPN also brings the service back to idle, and a later connect works.
    CTeldaFenStart.c_Service.onRevoke ();
    CTestHost.Await ("idle");
  }

  @Test
  public void ConnectErrors () throws Exception {
    // An unknown token is refused before consent is asked.
    assertEquals ("Обновите подписку перед подключением.", Call (c_Activity, "Connect", Payload ("Token", "not-a-token")));
    String c_Id = CTestHost.Send (c_Activity, "Connect", Payload ("Token", c_Plain));
    // Cancelling the consent activity gives the connect request an error reply.
    shadowOf (c_Activity).receiveResult (shadowOf (c_Activity).getNextStartedActivity (), Activity.RESULT_CANCELED, null);
    assertEquals ("Android не разрешил VPN-подключение.", CTestHost.Replies (c_Id, 5_000).get (0).getString ("Error"));

    // With every check answered by a 503, the connect ends idle with the connect-failure error.
    CTestHost.c_Answer = (c_Host, c_Head) -> CTestHost.Response (503, "", "");
    StartConnect ();
    assertEquals ("Не удалось подключиться. Проверьте сеть или выберите другой сервер.",
        CTestHost.Await ("idle").getString ("Error"));
  }

  @Test
  public void NetworkPreference () throws Exception {
    List<String> c_Reported = new ArrayList<> ();
    CAndroidPlatform c_Platform = new CAndroidPlatform (CTeldaFenStart.c_Service, false);
    // Records each reported default interface as its name and metered flag.
    c_Platform.startDefaultInterfaceMonitor ((c_Name, c_Index, c_Metered, c_Constrained) -> c_Reported.add (c_Name + " " + c_Metered));
    Network c_Active = Connectivity ().getActiveNetwork ();
    assertEquals (c_Active, c_Platform.UnderlyingNetwork ());
    assertEquals ("lo true", c_Reported.get (0));
    // Ethernet ranks above the plain network, validated above unvalidated Ethernet; blocked is unusable.
    Network c_Ethernet = CTestHost.Underlying (ShadowNetwork.newInstance (8));
    shadowOf (Connectivity ().getNetworkCapabilities (c_Ethernet)).addTransportType (NetworkCapabilities.TRANSPORT_ETHERNET);
    Report (c_Ethernet);
    assertEquals (c_Ethernet, c_Platform.UnderlyingNetwork ());
    Network c_Validated = CTestHost.Underlying (ShadowNetwork.newInstance (7), NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    Report (c_Validated);
    assertEquals (c_Validated, c_Platform.UnderlyingNetwork ());
    Callback ().onBlockedStatusChanged (c_Validated, true);
    assertEquals (c_Ethernet, c_Platform.UnderlyingNetwork ());
    Callback ().onLost (c_Ethernet);
    // Losing Ethernet leaves only the original network, since the validated one is still blocked.
    assertEquals (c_Active, c_Platform.UnderlyingNetwork ());
    // A network whose interface has no name yet is left out of the interface list.
    assertTrue (c_Platform.getInterfaces ().hasNext ());
    shadowOf (Connectivity ()).setLinkProperties (c_Active, new LinkProperties ());
    // Clearing the active network's link properties removes its interface name, so the list is
    // empty.
    assertFalse (c_Platform.getInterfaces ().hasNext ());
  }

  @Test
  public void ProbeLatency () throws Exception {
    // Results come back in token order: the plain profile is ready with a positive time, the
    // Reality one unreachable.
    JSONArray c_Results = (JSONArray)Call (c_Activity, "ProbeLatency",
        new JSONObject ().put ("Tokens", new JSONArray ().put (c_Plain).put (c_Reality)).toString ());
    assertEquals ("ready", c_Results.getJSONObject (0).getString ("s_Status"));
    assertTrue (c_Results.getJSONObject (0).getInt ("s_Milliseconds") >= 1);
    assertEquals ("unreachable", c_Results.getJSONObject (1).getString ("s_Status"));
    // The Reality profile's endpoint was tried again, through its modern outbound.
    assertEquals (2, (int)CTestHost.c_Resolved.get ("127.0.0.1"));
    JSONArray c_Seven = new JSONArray ();
    for (int c_Index = 0; c_Index < 7; c_Index++) c_Seven.put (c_Plain);
    // Seven tokens in one request are refused with the generic failure.
    assertEquals (c_Failed, Call (c_Activity, "ProbeLatency", new JSONObject ().put ("Tokens", c_Seven).toString ()));
  }
}
