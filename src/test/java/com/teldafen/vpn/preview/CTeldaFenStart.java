/*
 * Provides the launch and request helpers that the other test classes use, plus one test that
 * starts the app and prints what it loaded. Launch must run before any use of c_Service, because
 * it creates the service, registers its binder for the activity's bind call and then builds the
 * activity. Web digs the WebView out of the activity's view tree, and Request makes a fixed
 * request for the activity's WebViewClient.
 */
package com.teldafen.vpn.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start in its host, Robolectric: binds the VPN service that the activity asks for,
 * starts the activity, and asks the activity's own WebViewClient for the URL that the WebView
 * loaded, as a WebView would. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public final class CTeldaFenStart {
  /**
   * Static so that the service tests can call onStartCommand, onRevoke and Snapshot on the
   * instance the activity is bound to; each Launch replaces it.
   */
  static CTeldaFenVpnService c_Service;

  /** Android creates the service on bind; Robolectric needs it handed in. */
  static ActivityController<CTeldaFenActivity> Launch () {
    Application c_Application = RuntimeEnvironment.getApplication ();
    c_Service = Robolectric.setupService (CTeldaFenVpnService.class);
    // The binder is registered before the activity is built, so the bind made during setup
    // connects to this service.
    shadowOf (c_Application).setComponentNameAndServiceForBindService (
        new ComponentName (c_Application, CTeldaFenVpnService.class), c_Service.onBind (new Intent ()));
    ActivityController<CTeldaFenActivity> c_Controller = Robolectric.buildActivity (CTeldaFenActivity.class).setup ();
    // Runs posted main-thread work, such as the service connection callback, so tests start from a
    // settled activity.
    shadowOf (Looper.getMainLooper ()).idle ();
    return c_Controller;
  }

  static WebView Web (CTeldaFenActivity c_Activity) {
    ViewGroup c_Content = c_Activity.findViewById (android.R.id.content);
    // The WebView is the first child of a container that is itself the first child of the content
    // view; another layout breaks this lookup.
    return (WebView)((ViewGroup)c_Content.getChildAt (0)).getChildAt (0);
  }

  /**
   * Never a redirect and with no headers, so only URL, method, frame and gesture vary.
   */
  static WebResourceRequest Request (String c_Url, String c_Method, boolean b_MainFrame, boolean b_Gesture) {
    return new WebResourceRequest () {
      public Uri getUrl () { return Uri.parse (c_Url); }
      public boolean isForMainFrame () { return b_MainFrame; }
      public boolean isRedirect () { return false; }
      public boolean hasGesture () { return b_Gesture; }
      public String getMethod () { return c_Method; }
      public Map<String, String> getRequestHeaders () { return Map.of (); }
    };
  }

  @Test
  public void Start () throws Exception {
    WebView c_WebView = Web (Launch ().get ());
    String c_Url = shadowOf (c_WebView).getLastLoadedUrl ();
    // Asks the activity's own client for the loaded URL as the main-frame GET a WebView would
    // send.
    WebResourceResponse c_Page = shadowOf (c_WebView).getWebViewClient ()
        .shouldInterceptRequest (c_WebView, Request (c_Url, "GET", true, false));
    System.out.println ("Loaded: " + c_Url);
    System.out.println ("Page: " + c_Page.getStatusCode () + " " + c_Page.getMimeType () + ", "
        + c_Page.getData ().readAllBytes ().length + " bytes");
    // The last evaluated script shows the state event the page received at start.
    System.out.println ("State event: " + shadowOf (c_WebView).getLastEvaluatedJavascript ());
  }
}
