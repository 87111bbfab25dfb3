/*
 * Drives the activity's JavaScript bridge end to end through CTestHost. Call sends one command and
 * returns its value or error text, Send returns the request id, and Replies collects the replies
 * for an id within a timeout in milliseconds. Network traffic is answered by the static
 * CTestHost.c_Answer, a function from host and raw request head to a raw HTTP response, and each
 * request sent is kept in CTestHost.c_Requests. Before launches a fresh activity for every test.
 * Some tests instead call CNativeProfiles, CSubscriptionTransport or CLocationGeography directly
 * to check their parsing and refusal rules.
 */
package com.teldafen.vpn.preview;

import static com.teldafen.vpn.preview.CTestHost.Call;
import static com.teldafen.vpn.preview.CTestHost.Payload;
import static com.teldafen.vpn.preview.CTestHost.Replies;
import static com.teldafen.vpn.preview.CTestHost.Response;
import static com.teldafen.vpn.preview.CTestHost.Send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bridge's jobs, with the subscription download and the country lookup against local stand-ins. */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = { CTestHost.CWebViewShadow.class, CTestHost.CNetworkShadow.class })
public final class CNativeBridgeTest {
  // A VLESS link with TCP transport and Reality security. LinkOutbound turns its sni, fp, pbk, sid
  // and flow parameters into the outbound compared at 310, and its percent-encoded fragment is
  // URL-decoded into the profile name asserted at 306.
  private static final String c_Link = "vless://11111111-2222-3333-4444-555555555555@node.example.com:8443"
      + "?type=tcp&security=reality&sni=cdn.example.com&fp=firefox&pbk=PublicKey&sid=0a1b&flow=xtls-rprx-vision#%D0%A3%D0%B7%D0%B5%D0%BB";
  private final Application c_Application = RuntimeEnvironment.getApplication ();
  private CTeldaFenActivity c_Activity;

  @Before
  public void Before () throws Exception {
    // Reset runs before Launch so that the new activity starts against CTestHost's fresh static
    // state, not the answer function or recorded requests of an earlier test.
    CTestHost.Reset ();
    c_Activity = CTeldaFenStart.Launch ().get ();
  }

  @Test
  public void GetState () throws Exception {
    // While the service is bound, the state carries ConnectionRevision; dropping the first bound
    // connection at 232 makes GetState report idle without it.
    assertTrue (((JSONObject)Call (c_Activity, "GetState", "{}")).has ("ConnectionRevision"));
    shadowOf (c_Application).getBoundServiceConnections ().get (0).onServiceDisconnected (null);
    JSONObject c_Idle = (JSONObject)Call (c_Activity, "GetState", "{}");
    assertEquals ("idle", c_Idle.getString ("State"));
    assertFalse (c_Idle.has ("ConnectionRevision"));
  }

  @Test
  public void ReadClipboard () throws Exception {
    // An empty clipboard yields an empty string, not an error.
    assertEquals ("", Call (c_Activity, "ReadClipboard", "{}"));
    ClipboardManager c_Clipboard = (ClipboardManager)c_Application.getSystemService (Context.CLIPBOARD_SERVICE);
    c_Clipboard.setPrimaryClip (ClipData.newPlainText ("link", "https://sub.example.com/s"));
    assertEquals ("https://sub.example.com/s", Call (c_Activity, "ReadClipboard", "{}"));
    c_Clipboard.setPrimaryClip (ClipData.newPlainText ("link", "x".repeat (10_000)));
    // Clipboard text is cut to 4096 characters: 10,000 characters in, the first 4096 out.
    assertEquals ("x".repeat (4096), Call (c_Activity, "ReadClipboard", "{}"));
  }

  @Test
  public void RequestRules () throws Exception {
    CNativeBridge c_Bridge = CTestHost.Bridge (c_Activity);
    // An id with a space and a bang and, at 252, a payload just over 32768 characters are both
    // dropped with no reply at all, as 255 and 256 confirm.
    c_Bridge.request ("bad id!", "GetState", "{}");
    c_Bridge.request ("oversized", "GetState", "{\"Pad\":\"" + "x".repeat (32768) + "\"}");
    // An unknown command and unparsable JSON get distinct error texts rather than silence, since
    // their ids are valid.
    assertEquals ("Неизвестная команда приложения.", Call (c_Activity, "Format", "{}"));
    assertEquals ("Некорректная команда приложения.", Call (c_Activity, "GetState", "{"));
    assertTrue (Replies ("bad id!", 100).isEmpty ());
    assertTrue (Replies ("oversized", 100).isEmpty ());

    // Two lookups run and six wait: a duplicate id is dropped, a ninth request is refused.
    CountDownLatch c_Hold = new CountDownLatch (1);
    // Every lookup blocks on the latch inside the network answer, so the bridge's slots stay
    // occupied until 268 and the queue can be filled.
    CTestHost.c_Answer = (c_Host, c_Head) -> {
      try { c_Hold.await (); } catch (InterruptedException c_Ignored) {}
      return CTestHost.Standard (c_Host, c_Head);
    };
    List<String> c_Ids = new ArrayList<> ();
    for (int c_Index = 0; c_Index < 8; c_Index++) c_Ids.add (Send (c_Activity, "GetLocationGeography", Payload ("Address", "8.8.8.8")));
    // Resending the first id while it is still pending is ignored, and 270 shows it still gets
    // exactly one reply.
    c_Bridge.request (c_Ids.get (0), "GetLocationGeography", Payload ("Address", "8.8.8.8"));
    // A ninth distinct request arrives while all eight are held and gets the busy message at once.
    assertEquals ("Дождитесь завершения текущей операции.", Call (c_Activity, "GetLocationGeography", Payload ("Address", "8.8.8.8")));
    c_Hold.countDown ();
    for (String c_Id : c_Ids) assertEquals ("NL", Replies (c_Id, 10_000).get (0).getJSONObject ("Value").getString ("s_CountryCode"));
    assertEquals (1, Replies (c_Ids.get (0), 100).size ());

    // Once the WebView has loaded an outside page, a bridge request gets no reply within 100 ms.
    CTeldaFenStart.Web (c_Activity).loadUrl ("https://example.com/");
    assertTrue (Replies (Send (c_Activity, "GetState", "{}"), 100).isEmpty ());
  }

  @Test
  public void CancelledRequestsStaySilent () throws Exception {
    CountDownLatch c_Hold = new CountDownLatch (1);
    CTestHost.c_Answer = (c_Host, c_Head) -> {
      try { c_Hold.await (); } catch (InterruptedException c_Ignored) {}
      return CTestHost.Response (200, "", c_Link);
    };
    String c_Import = Send (c_Activity, "ImportSubscription", Payload ("Source", "https://sub.example.com/s"));
    while (CTestHost.c_Requests.isEmpty ()) Thread.sleep (10);
    CTestHost.Bridge (c_Activity).cancel (c_Import);
    c_Hold.countDown ();
    // After the held download completes, the cancelled import still sends nothing.
    assertTrue (Replies (c_Import, 1_000).isEmpty ());

    // Connect first asks for VPN consent through an activity. The request is cancelled before
    // consent is granted at 291, so no reply follows, and the loop at 293 proves no Connect intent
    // reached the service.
    String c_Connect = Send (c_Activity, "Connect", Payload ("Token", "11111111-2222-3333-4444-555555555555"));
    CTestHost.Bridge (c_Activity).cancel (c_Connect);
    shadowOf (c_Activity).receiveResult (shadowOf (c_Activity).getNextStartedActivity (), Activity.RESULT_OK, null);
    assertTrue (Replies (c_Connect, 100).isEmpty ());
    for (Intent c_Started; (c_Started = shadowOf (c_Application).getNextStartedService ()) != null; ) {
      assertNotEquals ("Connect", c_Started.getAction ());
    }
  }

  // ImportTestProfiles imports content directly, without a download; 322 and 323 show it is
  // refused once the app is not debuggable.
  private JSONArray Import (String c_Content) throws Exception {
    return (JSONArray)Call (c_Activity, "ImportTestProfiles", Payload ("Content", c_Content));
  }

  @Test
  public void SubscriptionProfiles () throws Exception {
    // The comment line has a space, which java.net.URI rejects, and the trojan link fails
    // LinkOutbound's scheme check, so only c_Link becomes a profile.
    JSONArray c_Profiles = Import ("# comment\ntrojan://secret@node.example.com:443\n" + c_Link + "\n");
    assertEquals (1, c_Profiles.length ());
    assertEquals ("Узел", c_Profiles.getJSONObject (0).getString ("Name"));
    String c_Token = c_Profiles.getJSONObject (0).getString ("Token");
    // Tokens are random UUID strings, 36 characters of hex and dashes.
    assertTrue (c_Token.matches ("[a-f0-9-]{36}"));
    // A separate CNativeProfiles instance finds the token, because every instance reads the same
    // preferences.
    JSONObject c_Outbound = new CNativeProfiles (c_Application).Outbound (c_Token);
    // Android's org.json keeps insertion order, so the string follows the put order in
    // LinkOutbound: base fields, then tls with utls from fp and the reality block from pbk and
    // sid.
    assertEquals ("{\"type\":\"vless\",\"tag\":\"proxy\",\"server\":\"node.example.com\",\"server_port\":8443,"
        + "\"uuid\":\"11111111-2222-3333-4444-555555555555\",\"flow\":\"xtls-rprx-vision\",\"tls\":{\"enabled\":true,"
        + "\"server_name\":\"cdn.example.com\",\"utls\":{\"enabled\":true,\"fingerprint\":\"firefox\"},"
        + "\"reality\":{\"enabled\":true,\"public_key\":\"PublicKey\",\"short_id\":\"0a1b\"}}}", c_Outbound.toString ());
    // URL-safe Base64 without padding contains no "://", so Import maps dash and underscore back
    // to the standard alphabet and decodes it, and the result at 316 is the same outbound.
    String c_Encoded = Base64.getUrlEncoder ().withoutPadding ().encodeToString ((c_Link + "\n").getBytes ("UTF-8"));
    // Reimporting replaces the source's profiles with freshly drawn tokens, so this token is new.
    String c_Again = Import (c_Encoded).getJSONObject (0).getString ("Token");
    assertEquals (c_Outbound.toString (), new CNativeProfiles (c_Application).Outbound (c_Again).toString ());

    // Removing the source that ImportTestProfiles stores under returns an empty object, and the
    // token from that import is then unknown at 319.
    assertEquals ("{}", Call (c_Activity, "RemoveSubscription", Payload ("Source", "https://fixture.invalid/android-vpn-test")).toString ());
    assertThrows (IOException.class, () -> new CNativeProfiles (c_Application).Outbound (c_Again));
    // Content with no usable VLESS link makes Import throw, and the bridge shows its generic
    // failure text.
    assertEquals ("Не удалось выполнить действие. Проверьте сеть и ссылку подписки.", Call (c_Activity, "ImportTestProfiles",
        Payload ("Content", "trojan://secret@node.example.com:443")));
    c_Activity.getApplicationInfo ().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    assertEquals ("Некорректная команда приложения.", Call (c_Activity, "ImportTestProfiles", Payload ("Content", c_Link)));
  }

  @Test
  public void ModernRealityOutbound () throws Exception {
    JSONObject c_Plain = new JSONObject ().put ("type", "vless").put ("server", "node.example.com");
    // An outbound without tls is left alone, so the result is null.
    assertNull (CNativeProfiles.ModernRealityOutbound (c_Plain));
    JSONObject c_Reality = new JSONObject (c_Plain.toString ()).put ("tls", new JSONObject ()
        .put ("utls", new JSONObject ().put ("enabled", true).put ("fingerprint", "firefox"))
        .put ("reality", new JSONObject ().put ("enabled", true)));
    String c_Before = c_Reality.toString ();
    // The modern copy switches the uTLS fingerprint from firefox to the one ModernRealityOutbound
    // sets.
    JSONObject c_Modern = CNativeProfiles.ModernRealityOutbound (c_Reality);
    assertEquals ("chrome", c_Modern.getJSONObject ("tls").getJSONObject ("utls").getString ("fingerprint"));
    // The input is untouched because the method works on a copy parsed from the input's string
    // form.
    assertEquals (c_Before, c_Reality.toString ());
    // A copy already in modern form equals its own modern copy, so the method returns null, which
    // stops endless retries.
    assertNull (CNativeProfiles.ModernRealityOutbound (c_Modern));
  }

  @Test
  public void ImportSubscriptionFollowsRedirectsWithOneDevice () throws Exception {
    // The first request gets a 302 with a relative Location, the follow-up on the same host gets a
    // 301 to the mirror host, and the mirror serves the link, so each import takes three requests.
    CTestHost.c_Answer = (c_Host, c_Head) -> c_Host.equals ("mirror.example.net") ? Response (200, "", c_Link)
        : c_Head.startsWith ("GET /s ") ? Response (302, "Location: /next\r\n", "")
        : Response (301, "Location: https://mirror.example.net/final\r\n", "");
    String c_Source = Payload ("Source", "https://sub.example.com/s");
    for (int c_Import = 0; c_Import < 2; c_Import++) {
      assertEquals ("Узел", ((JSONArray)Call (c_Activity, "ImportSubscription", c_Source)).getJSONObject (0).getString ("Name"));
    }
    List<String> c_Devices = new ArrayList<> ();
    // Pulls the X-Hwid header value out of every raw request head: two imports of three requests
    // each give the six values counted at 351.
    for (String c_Request : CTestHost.c_Requests) c_Devices.add (c_Request.replaceAll ("(?s).*\r\nX-Hwid: ([^\r]+).*", "$1"));
    assertEquals (6, c_Devices.size ());
    assertTrue (c_Devices.get (0).matches ("[a-f0-9-]{36}"));
    // All six carry the same device id, across redirects, hosts and separate imports.
    assertEquals (1, c_Devices.stream ().distinct ().count ());
  }

  // Sets one fixed raw answer for every request and returns the message of the IOException that
  // Download throws.
  private static String Refusal (String c_Source, String c_Answer) {
    CTestHost.c_Answer = (c_Host, c_Head) -> c_Answer;
    return assertThrows (IOException.class, () -> new CSubscriptionTransport ("device").Download (c_Source)).getMessage ();
  }

  @Test
  public void DownloadRules () throws Exception {
    // Each of these six sources is refused with the public HTTPS message before any answer
    // matters, since the answer given is empty.
    for (String c_Source : new String [] { "https://93.184.216.34/s", "http://sub.example.com/s", "https://user@sub.example.com/s",
        "https://sub.example.com/s#x", "https://box.local/s", "https://box.test/s" }) {
      assertEquals (c_Source, "Нужна публичная HTTPS-ссылка поставщика подписки.", Refusal (c_Source, ""));
    }
    String c_Local = "Поставщик указал локальный или служебный адрес.";
    // These hosts get the local-address refusal, and 370 shows a redirect to such a host is
    // refused the same way, so the check covers redirect targets too.
    assertEquals (c_Local, Refusal ("https://private.example.com/s", ""));
    assertEquals (c_Local, Refusal ("https://node.example.com/s", ""));
    assertEquals (c_Local, Refusal ("https://sub.example.com/s", Response (302, "Location: https://private.example.com/s\r\n", "")));
    // The limit header wins over a 200 status with a valid body.
    assertEquals ("Достигнут лимит устройств у поставщика подписки.",
        Refusal ("https://sub.example.com/s", Response (200, "x-hwid-limit: true\r\n", c_Link)));
    assertEquals ("Поставщик отклонил ссылку. Проверьте срок подписки.", Refusal ("https://sub.example.com/s", Response (401, "", "")));
    // The cap is 4 MB, 4,194,304 bytes, and one more byte is refused.
    assertEquals ("Подписка слишком большая. Максимум 4 МБ.",
        Refusal ("https://sub.example.com/s", Response (200, "", "x".repeat (4 * 1024 * 1024 + 1))));
    CTestHost.c_Answer = (c_Host, c_Head) -> Response (200, "", "vless://\u00ff");
    // A body that is not valid UTF-8 fails with a decoding error instead of being decoded with
    // replacement characters.
    assertThrows (CharacterCodingException.class, () -> new CSubscriptionTransport ("device").Download ("https://sub.example.com/s"));
  }

  // Answers every request with a 200 and the given body, and returns the message of the
  // IOException that Lookup throws.
  private static String Lookup (String c_Address, String c_Answer) {
    CTestHost.c_Answer = (c_Host, c_Head) -> Response (200, "", c_Answer);
    return assertThrows (IOException.class, () -> new CLocationGeography ().Lookup (c_Address)).getMessage ();
  }

  @Test
  public void LocationGeography () throws Exception {
    JSONObject c_Place = (JSONObject)Call (c_Activity, "GetLocationGeography", "{\"Address\":\"8.8.8.8\"}");
    // The result has exactly three fields; the city is empty because the answer used here gives
    // none.
    assertEquals ("{\"s_InternetAddress\":\"8.8.8.8\",\"s_CountryCode\":\"NL\",\"s_City\":\"\"}", c_Place.toString ());
    CTestHost.c_Requests.clear ();
    // A private address is refused before any request is made, as the empty request list at 391
    // shows.
    assertEquals ("Non-public address", Lookup ("10.1.2.3", ""));
    assertTrue (CTestHost.c_Requests.isEmpty ());
    // The answer's ip differs from the address asked about, so the country is not trusted.
    assertEquals ("Country address mismatch", Lookup ("8.8.8.8", "{\"ip\":\"8.8.4.4\",\"success\":true,\"country_code\":\"NL\"}"));
    assertEquals ("Unknown country", Lookup ("8.8.8.8", "{\"ip\":\"8.8.8.8\",\"success\":true,\"country_code\":\"XX\"}"));
  }
}
