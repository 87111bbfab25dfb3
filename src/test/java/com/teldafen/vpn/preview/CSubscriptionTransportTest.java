package com.teldafen.vpn.preview;

import static com.teldafen.vpn.preview.CTestHost.Call;
import static com.teldafen.vpn.preview.CTestHost.Response;
import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Subscription download and the country lookup, against the local stand-ins of their servers. */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = { CTestHost.CWebViewShadow.class })
public final class CSubscriptionTransportTest {
  private static final String c_Link = "vless://11111111-2222-3333-4444-555555555555@node.example.com:443#Node";

  @Before
  public void Before () throws Exception {
    CTestHost.Reset ();
  }

  @Test
  public void ImportSubscriptionFollowsRedirectsWithOneDevice () throws Exception {
    CTeldaFenActivity c_Activity = CTeldaFenStart.Launch ().get ();
    CTestHost.c_Answer = (c_Host, c_Head) -> c_Host.equals ("mirror.example.net") ? Response (200, "", c_Link)
        : c_Head.startsWith ("GET /s ") ? Response (302, "Location: /next\r\n", "")
        : Response (301, "Location: https://mirror.example.net/final\r\n", "");
    String c_Source = new JSONObject ().put ("Source", "https://sub.example.com/s").toString ();
    for (int c_Import = 0; c_Import < 2; c_Import++) {
      assertEquals ("Node", ((JSONArray)Call (c_Activity, "ImportSubscription", c_Source)).getJSONObject (0).getString ("Name"));
    }
    List<String> c_Devices = new ArrayList<> ();
    for (String c_Request : CTestHost.c_Requests) c_Devices.add (c_Request.replaceAll ("(?s).*\r\nX-Hwid: ([^\r]+).*", "$1"));
    assertEquals (6, c_Devices.size ());
    assertTrue (c_Devices.get (0).matches ("[a-f0-9-]{36}"));
    assertEquals (1, c_Devices.stream ().distinct ().count ());
  }

  private static String Refusal (String c_Link, String c_Answer) {
    CTestHost.c_Answer = (c_Host, c_Head) -> c_Answer;
    return assertThrows (IOException.class, () -> new CSubscriptionTransport ("device").Download (c_Link)).getMessage ();
  }

  @Test
  public void DownloadRules () throws Exception {
    for (String c_Link : new String [] { "https://93.184.216.34/s", "http://sub.example.com/s", "https://user@sub.example.com/s",
        "https://sub.example.com/s#x", "https://box.local/s", "https://box.test/s" }) {
      assertEquals (c_Link, "Нужна публичная HTTPS-ссылка поставщика подписки.", Refusal (c_Link, ""));
    }
    String c_Local = "Поставщик указал локальный или служебный адрес.";
    assertEquals (c_Local, Refusal ("https://private.example.com/s", ""));
    assertEquals (c_Local, Refusal ("https://node.example.com/s", ""));
    assertEquals (c_Local, Refusal ("https://sub.example.com/s", Response (302, "Location: https://private.example.com/s\r\n", "")));
    assertEquals ("Достигнут лимит устройств у поставщика подписки.",
        Refusal ("https://sub.example.com/s", Response (200, "x-hwid-limit: true\r\n", c_Link)));
    assertEquals ("Поставщик отклонил ссылку. Проверьте срок подписки.", Refusal ("https://sub.example.com/s", Response (401, "", "")));
    assertEquals ("Подписка слишком большая. Максимум 4 МБ.",
        Refusal ("https://sub.example.com/s", Response (200, "", "x".repeat (4 * 1024 * 1024 + 1))));
    CTestHost.c_Answer = (c_Host, c_Head) -> Response (200, "", "vless://\u00ff");
    assertThrows (CharacterCodingException.class, () -> new CSubscriptionTransport ("device").Download ("https://sub.example.com/s"));
  }

  private static String Lookup (String c_Address, String c_Answer) {
    CTestHost.c_Answer = (c_Host, c_Head) -> Response (200, "", c_Answer);
    return assertThrows (IOException.class, () -> new CLocationGeography ().Lookup (c_Address)).getMessage ();
  }

  @Test
  public void LocationGeography () throws Exception {
    JSONObject c_Place = (JSONObject)Call (CTeldaFenStart.Launch ().get (), "GetLocationGeography", "{\"Address\":\"8.8.8.8\"}");
    assertEquals ("{\"s_InternetAddress\":\"8.8.8.8\",\"s_CountryCode\":\"NL\",\"s_City\":\"\"}", c_Place.toString ());
    CTestHost.c_Requests.clear ();
    assertEquals ("Non-public address", Lookup ("10.1.2.3", ""));
    assertTrue (CTestHost.c_Requests.isEmpty ());
    assertEquals ("Country address mismatch", Lookup ("8.8.8.8", "{\"ip\":\"8.8.4.4\",\"success\":true,\"country_code\":\"NL\"}"));
    assertEquals ("Unknown country", Lookup ("8.8.8.8", "{\"ip\":\"8.8.8.8\",\"success\":true,\"country_code\":\"XX\"}"));
  }
}
