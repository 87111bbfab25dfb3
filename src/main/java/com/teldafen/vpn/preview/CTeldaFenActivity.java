/*
 * Hosts one WebView that shows a web app bundled under the assets "web" folder at a fixed https
 * host, and links that page to a bound VPN service. The content client serves that host from
 * assets and keeps every other top-level navigation out of the WebView. The page calls the public
 * methods here through the bridge registered as "TeldaFenNative", and Emit sends results and state
 * back as DOM CustomEvents. Binding, the state broadcast and onResume each push a fresh VPN
 * snapshot. Camera, file-picker and VPN-consent flows each hold one pending request in a field
 * until the matching permission or activity result clears it.
 */
package com.teldafen.vpn.preview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CTeldaFenActivity extends Activity {
  private static final String c_ApplicationHost = "appassets.androidplatform.net";
  /**
   * Request codes that route results back to the camera and file-picker flows; VPN consent uses
   * the literal 43 in RequestVpn and onActivityResult.
   */
  private static final int c_FileRequest = 41, c_CameraPermission = 42;
  private WebView c_WebView;
  private CNativeBridge c_Bridge;
  private boolean c_DiagnosticsEnabled;
  private ValueCallback<Uri[]> c_FileResult;
  private PermissionRequest c_PendingCameraRequest;
  private String c_VpnRequest;
  private String c_VpnToken;
  /**
   * Set and cleared by the connection callbacks. It is volatile so a read from any thread sees the
   * latest binding, and Probe and ExitAddress copy it to a local so it cannot turn null between
   * the check and the call.
   */
  private volatile CTeldaFenVpnService c_VpnService;
  private final ServiceConnection c_Connection = new ServiceConnection () {
    public void onServiceConnected (ComponentName c_Name, IBinder c_Binder) {
      // The cast only holds for a same-process bind, where the binder is the service's own binder
      // class.
      c_VpnService = ((CTeldaFenVpnService.CServiceBinder)c_Binder).Service ();
      Emit ("teldafen-vpn-state", VpnSnapshot ());
    }
    public void onServiceDisconnected (ComponentName c_Name) {
      c_VpnService = null;
      Emit ("teldafen-vpn-state", VpnSnapshot ());
    }
  };
  private final BroadcastReceiver c_StateReceiver = new BroadcastReceiver () {
    public void onReceive (Context c_Context, Intent c_Intent) {
      Emit ("teldafen-vpn-state", VpnSnapshot ());
    }
  };

  private final class CLocalContentClient extends WebViewClient {
    public WebResourceResponse shouldInterceptRequest (WebView c_View, WebResourceRequest c_Request) {
      Uri c_Uri = c_Request.getUrl ();
      // Returning null lets the WebView fetch requests for other hosts itself.
      if (!IsApplicationAddress (c_Uri)) return null;
      String c_Path = c_Uri.getPath ();
      // The path becomes part of an asset name, so non-GET requests and paths containing "..", a
      // backslash or a NUL character all get a 404, which keeps lookups inside "web"; for example
      // "/../x" is refused.
      if (!"GET".equals (c_Request.getMethod ())
          || c_Path == null || c_Path.contains ("..") || c_Path.contains ("\\") || c_Path.indexOf (0) >= 0) {
        return MissingContent ();
      }
      if (c_Path.equals ("/")) c_Path = "/index.html";
      String c_Type = ContentType (c_Path);
      // The response headers are built from the chosen content type.
      Map <String, String> c_Headers = CLocalResourceHeaders.Create (c_Type);
      try {
        return new WebResourceResponse (c_Type, "UTF-8", 200, "OK", c_Headers, getAssets ().open ("web" + c_Path));
      } catch (IOException c_Ignored) {
        // A missing asset makes open throw, and the page then gets an empty 404 rather than an
        // error.
        return MissingContent ();
      }
    }

    public boolean shouldOverrideUrlLoading (WebView c_View, WebResourceRequest c_Request) {
      Uri c_Uri = c_Request.getUrl ();
      // Returning false lets the WebView navigate within the local host.
      if (IsApplicationAddress (c_Uri)) return false;
      // Only a user-tapped https top-level link is handed to an external browser. Because the
      // method returns true, every other navigation is cancelled and nothing is opened.
      if (c_Request.isForMainFrame () && c_Request.hasGesture () && "https".equals (c_Uri.getScheme ())) {
        try {
          startActivity (new Intent (Intent.ACTION_VIEW, c_Request.getUrl ())
              .addCategory (Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException c_Ignored) {
          Toast.makeText (CTeldaFenActivity.this, "Браузер не найден", Toast.LENGTH_SHORT).show ();
        }
      }
      return true;
    }
  }

  private final class CFileChooser extends WebChromeClient {
    public void onPermissionRequest (PermissionRequest c_Request) {
      runOnUiThread (() -> {
        // Only one camera request is served at a time, and only for a local origin on a local
        // page.
        if (!CanGrantCamera (c_Request) || c_PendingCameraRequest != null) {
          c_Request.deny ();
          return;
        }
        boolean b_Camera = false;
        // Every requested resource must be video capture; a request that also asks for audio is
        // denied as a whole. An empty array leaves b_Camera false and is denied too.
        for (String c_Permission : c_Request.getResources ()) {
          if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals (c_Permission)) {
            c_Request.deny ();
            return;
          }
          b_Camera = true;
        }
        if (!b_Camera) {
          c_Request.deny ();
          return;
        }
        // Stored before the system dialog so onRequestPermissionsResult can finish it through
        // CompleteCameraRequest.
        c_PendingCameraRequest = c_Request;
        if (checkSelfPermission (Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          CompleteCameraRequest (true);
        } else {
          requestPermissions (new String [] { Manifest.permission.CAMERA }, c_CameraPermission);
        }
      });
    }
    public void onPermissionRequestCanceled (PermissionRequest c_Request) {
      runOnUiThread (() -> {
        // Compared by identity; once it is cleared, a later permission result finds nothing and
        // does nothing.
        if (c_PendingCameraRequest == c_Request) c_PendingCameraRequest = null;
      });
    }
    public boolean onConsoleMessage (ConsoleMessage c_Message) {
      // Values are sanitized before logging in debug builds only.
      if (c_DiagnosticsEnabled) {
        // URLs and runs of 48 or more token-like characters are masked, and the text is cut to 600
        // characters. Returning true marks every message as handled, whether or not it is logged.
        String c_Text = c_Message.message ()
            .replaceAll ("https?://[^\\s]+", "[address]")
            .replaceAll ("[A-Za-z0-9_-]{48,}", "[value]");
        Log.e ("TeldaFenPreview", c_Text.substring (0, Math.min (c_Text.length (), 600))
            + " (line " + c_Message.lineNumber () + ")");
      }
      return true;
    }
    public boolean onShowFileChooser (WebView c_View, ValueCallback<Uri []> c_Callback,
        FileChooserParams c_Params) {
      // Only the local page may pick files; any other page gets null at once.
      if (c_View.getUrl () == null || !IsApplicationAddress (Uri.parse (c_View.getUrl ()))) {
        c_Callback.onReceiveValue (null);
        return true;
      }
      // An earlier unanswered callback is resolved with null before it is replaced, so the WebView
      // is not left waiting on it.
      if (c_FileResult != null) c_FileResult.onReceiveValue (null);
      c_FileResult = c_Callback;
      try {
        Intent c_Intent = new Intent (Intent.ACTION_OPEN_DOCUMENT)
            .addCategory (Intent.CATEGORY_OPENABLE).setType ("image/*")
            .putExtra (Intent.EXTRA_MIME_TYPES, new String [] {
                "image/png", "image/jpeg", "image/webp" })
            .addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult (c_Intent, c_FileRequest);
      } catch (ActivityNotFoundException c_Ignored) {
        // With no app able to pick documents, the page gets null and the slot is freed.
        c_FileResult.onReceiveValue (null);
        c_FileResult = null;
      }
      return true;
    }
  }

  /**
   * Emit uses this check, so events reach only the local page and are never sent after destroy.
   */
  public boolean IsLocalDocument () {
    return c_WebView != null && c_WebView.getUrl () != null
        && IsApplicationAddress (Uri.parse (c_WebView.getUrl ())) && !isDestroyed ();
  }

  public void Emit (String c_Name, JSONObject c_Data) {
    // Posted to the UI thread because evaluateJavascript must run there. For example, name "x"
    // with data {"State":"idle"} becomes window.dispatchEvent(new
    // CustomEvent("x",{detail:{"State":"idle"}})), where quote makes the name a JS string literal
    // and the JSON text serves directly as the detail object.
    runOnUiThread (() -> {
      if (IsLocalDocument ()) {
        c_WebView.evaluateJavascript ("window.dispatchEvent(new CustomEvent("
            + JSONObject.quote (c_Name) + ",{detail:" + c_Data.toString () + "}))", null);
      }
    });
  }

  public JSONObject VpnSnapshot () {
    if (c_VpnService != null) return c_VpnService.Snapshot ();
    // Without a bound service this returns an idle default with an empty Token and Error and
    // ConnectedAt 0. If building it throws, an empty object is returned instead.
    try {
      return new JSONObject ()
          .put ("State", "idle").put ("Token", "").put ("Error", "").put ("ConnectedAt", 0);
    } catch (Exception c_Ignored) { return new JSONObject (); }
  }

  public void RequestVpn (String c_Id, String c_Token) {
    // Only one consent request may be in flight. The token must be exactly 36 characters drawn
    // from hex digits and hyphens, which is the length of 32 hex digits plus 4 hyphens, though
    // hyphen positions are not checked.
    if (c_VpnRequest != null || c_Token == null || !c_Token.matches ("[a-fA-F0-9-]{36}")) {
      c_Bridge.Reply (c_Id, null, "Обновите подписку перед подключением.");
      return;
    }
    c_VpnRequest = c_Id;
    c_VpnToken = c_Token;
    // prepare returns null when consent was already given, so the request finishes at once.
    // Otherwise the system dialog opens and its result comes back as code 43.
    Intent c_Prepare = VpnService.prepare (this);
    if (c_Prepare == null) FinishVpnRequest (true);
    else startActivityForResult (c_Prepare, 43);
  }

  private void FinishVpnRequest (boolean b_Permission) {
    // Both fields are cleared before replying so the slot is free on every path. A null id means
    // the request was cancelled meanwhile, and then no reply is sent.
    String c_Id = c_VpnRequest, c_Token = c_VpnToken;
    c_VpnRequest = null; c_VpnToken = null;
    if (c_Id == null) return;
    if (b_Permission) {
      startForegroundService (new Intent (this, CTeldaFenVpnService.class)
          .setAction ("Connect").putExtra ("Token", c_Token));
      // The empty reply only confirms that the service was started; connection progress reaches
      // the page later as state events.
      c_Bridge.Reply (c_Id, new JSONObject (), null);
    } else {
      c_Bridge.Reply (c_Id, null, "Android не разрешил VPN-подключение.");
    }
  }

  public void CancelVpnRequest (String c_Id) {
    // Only the matching pending id is dropped. The later consent result then finds no request and
    // sends no reply.
    if (c_Id != null && c_Id.equals (c_VpnRequest)) {
      c_VpnRequest = null;
      c_VpnToken = null;
    }
  }
  public void StopVpn () {
    // A pending consent request receives its denial reply before the service is told to
    // disconnect.
    FinishVpnRequest (false);
    if (c_VpnService != null) c_VpnService.Disconnect ();
  }
  public JSONObject CheckTraffic () throws Exception {
    // Works only in debuggable builds with a bound service; any other case throws
    // SecurityException.
    if (!c_DiagnosticsEnabled || c_VpnService == null) throw new SecurityException ();
    return c_VpnService.CheckTraffic ();
  }
  public JSONObject Probe (JSONObject c_Request) throws Exception {
    CTeldaFenVpnService c_Service = c_VpnService;
    if (c_Service == null) throw new IOException ("Service unavailable");
    return c_Service.ProbeDetails (c_Request);
  }
  public JSONObject ExitAddress (String c_Kind) throws Exception {
    CTeldaFenVpnService c_Service = c_VpnService;
    if (c_Service == null) throw new IOException ("Service unavailable");
    return c_Service.ExitAddress (c_Kind);
  }

  private static boolean IsApplicationAddress (Uri c_Uri) {
    return "https".equals (c_Uri.getScheme ()) && c_ApplicationHost.equals (c_Uri.getHost ())
        && c_Uri.getUserInfo () == null
        && (c_Uri.getPort () == -1 || c_Uri.getPort () == 443);
  }

  private boolean CanGrantCamera (PermissionRequest c_Request) {
    // Rechecked when the request is granted, because the page may have navigated or the activity
    // begun closing while the dialog was open.
    return !isFinishing () && !isDestroyed () && IsApplicationAddress (c_Request.getOrigin ())
        && c_WebView.getUrl () != null && IsApplicationAddress (Uri.parse (c_WebView.getUrl ()));
  }
  private void CompleteCameraRequest (boolean b_Requested) {
    PermissionRequest c_Request = c_PendingCameraRequest;
    c_PendingCameraRequest = null;
    if (c_Request == null) return;
    if (b_Requested && CanGrantCamera (c_Request)) {
      c_Request.grant (new String [] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
    } else {
      c_Request.deny ();
    }
  }

  /**
   * Matching is by case-sensitive suffix, so "logo.PNG" is served as application/octet-stream.
   */
  private static String ContentType (String c_Path) {
    if (c_Path.endsWith (".html")) return "text/html";
    if (c_Path.endsWith (".js") || c_Path.endsWith (".mjs")) return "text/javascript";
    if (c_Path.endsWith (".css")) return "text/css";
    if (c_Path.endsWith (".json")) return "application/json";
    if (c_Path.endsWith (".svg")) return "image/svg+xml";
    if (c_Path.endsWith (".png")) return "image/png";
    if (c_Path.endsWith (".webp")) return "image/webp";
    if (c_Path.endsWith (".woff2")) return "font/woff2";
    if (c_Path.endsWith (".woff")) return "font/woff";
    if (c_Path.endsWith (".ico")) return "image/x-icon";
    return "application/octet-stream";
  }

  private static WebResourceResponse MissingContent () {
    return new WebResourceResponse ("text/plain", "UTF-8", 404, "Not Found",
        new HashMap <> (), new ByteArrayInputStream (new byte [0]));
  }

  @Override
  public void onRequestPermissionsResult (int c_Request, String [] c_Permissions, int [] c_Results) {
    super.onRequestPermissionsResult (c_Request, c_Permissions, c_Results);
    if (c_Request != c_CameraPermission) return;
    // The request is granted only when exactly one CAMERA result came back granted and a fresh
    // check agrees. A cancelled dialog returns empty arrays, so the request is denied.
    boolean b_Granted = c_Results.length == 1 && c_Permissions.length == 1
        && Manifest.permission.CAMERA.equals (c_Permissions [0]) && c_Results [0] == PackageManager.PERMISSION_GRANTED
        && checkSelfPermission (Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    CompleteCameraRequest (b_Granted);
  }

  @Override
  protected void onActivityResult (int c_Request, int c_ResultCode, Intent c_Data) {
    super.onActivityResult (c_Request, c_ResultCode, c_Data);
    // This does not return early; for code 43 the next check also fails, because 43 is not the
    // file request code.
    if (c_Request == 43) FinishVpnRequest (c_ResultCode == RESULT_OK);
    if (c_Request != c_FileRequest || c_FileResult == null) return;
    Uri c_Uri = c_ResultCode == RESULT_OK && c_Data != null ? c_Data.getData () : null;
    boolean b_Allowed = c_Uri != null && "content".equals (c_Uri.getScheme ())
        && c_WebView.getUrl () != null && IsApplicationAddress (Uri.parse (c_WebView.getUrl ()));
    c_FileResult.onReceiveValue (b_Allowed ? new Uri [] { c_Uri } : null);
    c_FileResult = null;
  }

  @Override
  public void onBackPressed () {
    c_WebView.evaluateJavascript (
        "!window.dispatchEvent(new Event('teldafen-android-back', {cancelable:true}))",
        c_Result -> {
          // The script yields "true" when a page listener called preventDefault, and the callback
          // runs asynchronously, so it also stops if the activity is finishing by then.
          if ("true".equals (c_Result) || isFinishing ()) return;
          if (c_WebView.canGoBack ()) c_WebView.goBack ();
          else moveTaskToBack (true);
        });
  }

  @Override
  protected void onSaveInstanceState (Bundle c_State) {
    // Saves WebView history into the bundle; onCreate restores it.
    c_WebView.saveState (c_State);
    super.onSaveInstanceState (c_State);
  }

  @Override
  protected void onPause () {
    // Tells the page it is about to pause before the WebView itself is paused.
    c_WebView.evaluateJavascript (
        "window.dispatchEvent(new Event('teldafen-android-pause'))", null);
    c_WebView.onPause ();
    super.onPause ();
  }

  @Override
  protected void onResume () {
    super.onResume ();
    c_WebView.onResume ();
    // On each resume the page gets the current snapshot, and a bound service is asked to refresh
    // its health.
    Emit ("teldafen-vpn-state", VpnSnapshot ());
    if (c_VpnService != null) c_VpnService.RefreshHealth ();
  }

  @Override
  public void onCreate (Bundle c_State) {
    super.onCreate (c_State);
    // The debuggable flag gates console logging, remote WebView debugging and CheckTraffic.
    c_DiagnosticsEnabled = (getApplicationInfo ().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (c_DiagnosticsEnabled) WebView.setWebContentsDebuggingEnabled (true);

    FrameLayout c_Root = new FrameLayout (this);
    c_Root.setBackgroundColor (Color.rgb (245, 248, 255));
    c_WebView = new WebView (this);
    c_WebView.setBackgroundColor (Color.rgb (245, 248, 255));
    c_WebView.setOverScrollMode (View.OVER_SCROLL_NEVER);
    c_Root.addView (c_WebView, new FrameLayout.LayoutParams (
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView (c_Root);
    // Pads the root by the system bars, display cutout and keyboard so the page is never drawn
    // under them. API 30 and up uses typed insets, while older versions use the system window
    // insets; both paths consume the insets.
    c_Root.setOnApplyWindowInsetsListener ((c_View, c_Insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets c_System = c_Insets.getInsets (WindowInsets.Type.systemBars ()
            | WindowInsets.Type.displayCutout () | WindowInsets.Type.ime ());
        c_View.setPadding (c_System.left, c_System.top, c_System.right, c_System.bottom);
        return WindowInsets.CONSUMED;
      } else {
        c_View.setPadding (c_Insets.getSystemWindowInsetLeft (), c_Insets.getSystemWindowInsetTop (),
            c_Insets.getSystemWindowInsetRight (), c_Insets.getSystemWindowInsetBottom ());
        return c_Insets.consumeSystemWindowInsets ();
      }
    });
    c_Root.requestApplyInsets ();

    WebSettings c_Settings = c_WebView.getSettings ();
    c_Settings.setJavaScriptEnabled (true);
    c_Settings.setDomStorageEnabled (true);
    c_Settings.setAllowFileAccess (false);
    c_Settings.setAllowContentAccess (true);
    c_Settings.setMixedContentMode (WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    c_Settings.setSafeBrowsingEnabled (true);
    c_Settings.setMediaPlaybackRequiresUserGesture (true);

    c_WebView.setWebViewClient (new CLocalContentClient ());
    c_WebView.setWebChromeClient (new CFileChooser ());
    c_Bridge = new CNativeBridge (this);
    // The page reaches native code through this name; onDestroy removes it again.
    c_WebView.addJavascriptInterface (c_Bridge, "TeldaFenNative");
    // BIND_AUTO_CREATE starts the service if needed, and c_Connection fills c_VpnService once
    // binding completes.
    bindService (new Intent (this, CTeldaFenVpnService.class), c_Connection, BIND_AUTO_CREATE);
    IntentFilter c_Filter = new IntentFilter ("com.teldafen.vpn.STATE");
    // From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED limits
    // it to broadcasts from this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver (c_StateReceiver, c_Filter, RECEIVER_NOT_EXPORTED);
    else registerReceiver (c_StateReceiver, c_Filter);
    // restoreState returns null when nothing could be restored, so the start page loads on a fresh
    // start or after a failed restore.
    if (c_State == null || c_WebView.restoreState (c_State) == null) {
      c_WebView.loadUrl ("https://" + c_ApplicationHost + "/index.html?preview=android&frame=off");
    }
  }

  @Override
  protected void onDestroy () {
    // A pending camera request is denied and an open file callback is resolved with null, so the
    // WebView is not left waiting on either. The bridge, receiver and binding are released before
    // the WebView is detached and destroyed.
    CompleteCameraRequest (false);
    c_Bridge.Dispose ();
    unregisterReceiver (c_StateReceiver);
    unbindService (c_Connection);
    c_WebView.removeJavascriptInterface ("TeldaFenNative");
    if (c_FileResult != null) c_FileResult.onReceiveValue (null);
    c_WebView.stopLoading ();
    ((FrameLayout)c_WebView.getParent ()).removeView (c_WebView);
    c_WebView.destroy ();
    super.onDestroy ();
  }
}
