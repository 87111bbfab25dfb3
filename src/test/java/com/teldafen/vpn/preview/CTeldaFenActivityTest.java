/*
 * Checks how CTeldaFenActivity wires its WebView, by calling the WebViewClient and WebChromeClient
 * that the activity installed. The client serves the bundled page from a local origin and decides
 * which navigations stay inside, while the chrome client answers camera, file and console
 * requests. Before launches a fresh activity and keeps its WebView and chrome client for every
 * test. CPermission records how a permission request was answered, Serve and Ask feed requests in,
 * and Back plays the page's side of the back-button exchange.
 */
package com.teldafen.vpn.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith (RobolectricTestRunner.class)
@Config (shadows = { CTestHost.CWebViewShadow.class })
public final class CTeldaFenActivityTest {
  // The origin the WebViewClient serves from the app's assets instead of the network.
  private static final String c_Local = "https://appassets.androidplatform.net";
  private ActivityController<CTeldaFenActivity> c_Controller;
  private CTeldaFenActivity c_Activity;
  private WebView c_Web;
  private WebChromeClient c_Chrome;

  @Before
  public void Before () throws Exception {
    CTestHost.Reset ();
    c_Controller = CTeldaFenStart.Launch ();
    c_Activity = c_Controller.get ();
    c_Web = CTeldaFenStart.Web (c_Activity);
    c_Chrome = shadowOf (c_Web).getWebChromeClient ();
  }

  // Builds a main-frame request without a user gesture and asks the activity's client to answer
  // it.
  private WebResourceResponse Serve (String c_Path, String c_Method) {
    return shadowOf (c_Web).getWebViewClient ().shouldInterceptRequest (c_Web,
        CTeldaFenStart.Request (c_Local + c_Path, c_Method, true, false));
  }

  @Test
  public void StartServesTheBundledPage () throws Exception {
    assertEquals (c_Local + "/index.html?preview=android&frame=off", shadowOf (c_Web).getLastLoadedUrl ());
    assertTrue (shadowOf (c_Web).getJavascriptInterface ("TeldaFenNative") instanceof CNativeBridge);
    assertEquals (1, shadowOf (RuntimeEnvironment.getApplication ()).getBoundServiceConnections ().size ());
    // The query string does not affect the lookup, and the content type appears both as the MIME
    // type and as a header.
    WebResourceResponse c_Page = Serve ("/index.html?preview=android", "GET");
    assertEquals (200, c_Page.getStatusCode ());
    assertEquals ("text/html", c_Page.getMimeType ());
    assertEquals ("text/html", c_Page.getResponseHeaders ().get ("Content-Type"));
    // A missing asset, a path climbing out of the asset root, and any method but GET each get a
    // 404.
    assertEquals (404, Serve ("/missing.js", "GET").getStatusCode ());
    assertEquals (404, Serve ("/../AndroidManifest.xml", "GET").getStatusCode ());
    assertEquals (404, Serve ("/index.html", "POST").getStatusCode ());
  }

  @Test
  public void NavigationPolicy () {
    WebViewClient c_Client = shadowOf (c_Web).getWebViewClient ();
    // A page on the local origin loads inside the WebView.
    assertFalse (c_Client.shouldOverrideUrlLoading (c_Web, CTeldaFenStart.Request (c_Local + "/next.html", "GET", true, false)));
    // An outside link followed with a user gesture is blocked in the WebView and opened in the
    // browser by an ACTION_VIEW intent.
    assertTrue (c_Client.shouldOverrideUrlLoading (c_Web, CTeldaFenStart.Request ("https://example.com/", "GET", true, true)));
    Intent c_Browser = shadowOf (c_Activity).getNextStartedActivity ();
    assertEquals (Intent.ACTION_VIEW, c_Browser.getAction ());
    assertEquals ("https://example.com/", c_Browser.getDataString ());
    // The same link without a gesture is blocked too, and no activity is started, as 474 checks.
    assertTrue (c_Client.shouldOverrideUrlLoading (c_Web, CTeldaFenStart.Request ("https://example.com/", "GET", true, false)));
    assertNull (shadowOf (c_Activity).getNextStartedActivity ());
  }

  private static final class CPermission extends PermissionRequest {
    private final String c_Origin, c_Resource;
    /**
     * Stays "none" until the activity grants or denies, which tells a pending request from an
     * answered one.
     */
    String c_Answer = "none";
    CPermission (String c_Origin, String c_Resource) { this.c_Origin = c_Origin; this.c_Resource = c_Resource; }
    public Uri getOrigin () { return Uri.parse (c_Origin); }
    public String [] getResources () { return new String [] { c_Resource }; }
    public void grant (String [] c_Resources) { c_Answer = "granted"; }
    public void deny () { c_Answer = "denied"; }
  }

  // Sends a one-resource permission request through the chrome client and returns it so its answer
  // can be checked.
  private CPermission Ask (String c_Origin, String c_Resource) {
    CPermission c_Request = new CPermission (c_Origin, c_Resource);
    c_Chrome.onPermissionRequest (c_Request);
    return c_Request;
  }

  @Test
  public void CameraGrant () {
    // The first camera request stays pending while Android's camera permission is asked; a second
    // one meanwhile is denied straight away at 496.
    CPermission c_Camera = Ask (c_Local, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    assertEquals ("denied", Ask (c_Local, PermissionRequest.RESOURCE_VIDEO_CAPTURE).c_Answer);
    assertEquals ("none", c_Camera.c_Answer);
    shadowOf (RuntimeEnvironment.getApplication ()).grantPermissions (Manifest.permission.CAMERA);
    // Once the Android permission result arrives granted, the pending page request is granted.
    c_Activity.onRequestPermissionsResult (42, new String [] { Manifest.permission.CAMERA },
        new int [] { PackageManager.PERMISSION_GRANTED });
    assertEquals ("granted", c_Camera.c_Answer);
    // Microphone requests and camera requests from any other origin are denied.
    assertEquals ("denied", Ask (c_Local, PermissionRequest.RESOURCE_AUDIO_CAPTURE).c_Answer);
    assertEquals ("denied", Ask ("https://example.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE).c_Answer);
    shadowOf (RuntimeEnvironment.getApplication ()).denyPermissions (Manifest.permission.CAMERA);
    CPermission c_Pending = Ask (c_Local, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    // Destroying the activity denies a request still pending, so the page is not left waiting.
    c_Controller.pause ().stop ().destroy ();
    assertEquals ("denied", c_Pending.c_Answer);
  }

  @Test
  public void FileChooser () {
    List<Uri []> c_Answers = new ArrayList<> ();
    // The first chooser opens the document picker for PNG, JPEG and WebP images.
    c_Chrome.onShowFileChooser (c_Web, c_Answers::add, null);
    Intent c_Chooser = shadowOf (c_Activity).getNextStartedActivity ();
    assertEquals (Intent.ACTION_OPEN_DOCUMENT, c_Chooser.getAction ());
    assertArrayEquals (new String [] { "image/png", "image/jpeg", "image/webp" },
        c_Chooser.getStringArrayExtra (Intent.EXTRA_MIME_TYPES));
    // A second chooser while the first is open is answered with null at once, which is the first
    // entry at 524.
    c_Chrome.onShowFileChooser (c_Web, c_Answers::add, null);
    Uri c_Image = Uri.parse ("content://media/images/1");
    shadowOf (c_Activity).receiveResult (c_Chooser, Activity.RESULT_OK, new Intent ().setData (c_Image));
    c_Chrome.onShowFileChooser (c_Web, c_Answers::add, null);
    // A file URI is rejected and answered with null, while the content URI at 520 is passed
    // through.
    shadowOf (c_Activity).receiveResult (c_Chooser, Activity.RESULT_OK, new Intent ().setData (Uri.parse ("file:///sdcard/a.png")));
    assertEquals (3, c_Answers.size ());
    assertNull (c_Answers.get (0));
    assertArrayEquals (new Uri [] { c_Image }, c_Answers.get (1));
    assertNull (c_Answers.get (2));
  }

  // Presses back, checks the page was asked through JavaScript, and replies with the page's
  // answer.
  private void Back (String c_PageAnswer) {
    c_Activity.onBackPressed ();
    assertTrue (shadowOf (c_Web).getLastEvaluatedJavascript ().contains ("teldafen-android-back"));
    shadowOf (c_Web).getLastEvaluatedJavascriptCallback ().onReceiveValue (c_PageAnswer);
  }

  @Test
  public void BackPauseResumeRestoreAndConsole () throws Exception {
    shadowOf (c_Web).setCanGoBack (true);
    // "true" means the page handled back itself, so the WebView does not go back.
    Back ("true");
    assertEquals (0, shadowOf (c_Web).getGoBackInvocations ());
    Back ("false");
    assertEquals (1, shadowOf (c_Web).getGoBackInvocations ());
    shadowOf (c_Web).setCanGoBack (false);
    // With no history and the page declining, the task moves to the background instead.
    Back ("false");
    assertTrue (shadowOf (c_Activity).isTaskMovedToBack ());

    c_Controller.pause ();
    assertTrue (shadowOf (c_Web).getLastEvaluatedJavascript ().contains ("teldafen-android-pause"));
    int c_States = CTestHost.Events ("teldafen-vpn-state").size ();
    // Resuming emits exactly one more VPN state event once the main looper has run.
    c_Controller.resume ();
    shadowOf (Looper.getMainLooper ()).idle ();
    assertEquals (c_States + 1, CTestHost.Events ("teldafen-vpn-state").size ());

    shadowOf (c_Web).pushEntryToHistory (c_Local + "/next.html");
    // Recreating the activity restores the WebView history, so the restored WebView reloads the
    // last entry.
    c_Controller.recreate ();
    WebView c_Restored = CTeldaFenStart.Web (c_Controller.get ());
    assertEquals (c_Local + "/next.html", shadowOf (c_Restored).getLastLoadedUrl ());

    // The log line keeps the text, replaces the URL with [address] and the 48-character run with
    // [value], and appends the line number.
    ConsoleMessage c_Message = new ConsoleMessage ("token https://sub.example.com/s " + "a".repeat (48), "app.js", 3,
        ConsoleMessage.MessageLevel.LOG);
    assertTrue (c_Chrome.onConsoleMessage (c_Message));
    assertEquals ("token [address] [value] (line 3)", ShadowLog.getLogsForTag ("TeldaFenPreview").get (0).msg);
    // An activity launched without the debuggable flag still consumes console messages but logs
    // nothing more.
    c_Activity.getApplicationInfo ().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    WebView c_Release = CTeldaFenStart.Web (CTeldaFenStart.Launch ().get ());
    assertTrue (shadowOf (c_Release).getWebChromeClient ().onConsoleMessage (c_Message));
    assertEquals (1, ShadowLog.getLogsForTag ("TeldaFenPreview").size ());
  }
}
