/*
 * Runs the VPN as an Android VpnService that drives an embedded libbox core. A Connect request
 * resolves the chosen profile's server, builds a core configuration, starts the core, and only
 * reports "connected" once HTTPS checks succeed over the VPN network. Connect and Disconnect bump
 * a shared generation counter, and a network change bumps a network version. Work on the single
 * scheduled worker and the traffic pool compares these counters before acting, so stale results
 * are dropped. A repeating monitor rechecks traffic, backs off on failure and resets the core's
 * network after network changes. Each state change is broadcast to the app and mirrored in a
 * foreground notification.
 */
package com.teldafen.vpn.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Patterns;

import go.Seq;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the core's command handler. Only stop requests are acted on; the other callbacks are
 * refused or ignored.
 */
public final class CTeldaFenVpnService extends VpnService implements CommandServerHandler {

    /**
     * Returned to in-app binders so callers can reach the running service instance directly.
     */
    public final class CServiceBinder extends Binder { public CTeldaFenVpnService Service() { return CTeldaFenVpnService.this; } }

    private final CServiceBinder c_Binder = new CServiceBinder();
    /**
     * Single thread that serializes connect work, core shutdown and monitor runs, so CloseCore
     * never overlaps a start.
     */
    private final ScheduledExecutorService c_Worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Two threads with a one-slot queue run the HTTPS checks. An execute that finds the queue full
     * is rejected, and the caller treats that as a failed attempt.
     */
    private final ThreadPoolExecutor c_TrafficWorker = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
    private CommandServer c_Core; private ParcelFileDescriptor c_Tunnel; private CAndroidPlatform c_Platform; private ScheduledFuture<?> c_Monitor; private volatile FutureTask<Boolean> c_HealthTask;
    /**
     * c_Generation is bumped by Connect, Disconnect and onDestroy, and c_NetworkVersion by each
     * network change; async work captures both and gives up when either moves. c_ConnectedAt is in
     * elapsedRealtime milliseconds, or 0 when not connected. c_HealthFailures stays within 0..4.
     */
    private boolean c_Initialized, c_Active, c_Destroyed; private volatile boolean c_TunnelReady, c_Closing; private volatile long c_Generation, c_NetworkVersion, c_ConnectedAt; private long c_ConnectionRevision; private Network c_LastNetwork; private boolean c_ResetNetworkPending; private int c_HealthFailures;
    private volatile String c_State = "idle", c_Error = "", c_Token = "", c_Diagnostic = "";

    /**
     * Binds made by the system with the VpnService action get the platform binder; every other
     * bind gets the local binder.
     */
    @Override public IBinder onBind(Intent intent) { return VpnService.SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : c_Binder; }
    @Override public void onCreate() { super.onCreate(); c_Platform = new CAndroidPlatform(this); }
    /**
     * ConnectedAt converts the monotonic connect time to wall-clock time. For example, if the
     * connection happened 5000 ms ago, the value is now minus 5000. DiagnosticStage is included
     * only in debuggable builds.
     */
    public synchronized JSONObject Snapshot() { JSONObject o = new JSONObject(); try { o.put("State", c_State).put("Error", c_Error).put("Token", c_Token).put("Wifi", IsWifi()).put("ConnectionRevision", c_ConnectionRevision).put("ConnectedAt", c_ConnectedAt != 0 ? System.currentTimeMillis() - (SystemClock.elapsedRealtime() - c_ConnectedAt) : 0); } catch (Exception ignored) {} if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) try { o.put("DiagnosticStage", c_Diagnostic); } catch (Exception ignored) {} return o; }
    /**
     * Reports false when the platform is not yet created or the underlying network has no
     * capabilities.
     */
    private boolean IsWifi() { if (c_Platform == null) return false; NetworkCapabilities capabilities = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkCapabilities(c_Platform.UnderlyingNetwork()); return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI); }
    /**
     * Reaching "connected" stamps the time and increments the revision, so clients can tell
     * reconnects apart. Any other state clears the time. The broadcast is limited to this package.
     * "idle" skips the notification because callers stop the foreground state themselves.
     */
    private synchronized void State(String state, String error, String token) { c_State = state; c_Error = error; c_Token = token; if ("connected".equals(state)) { c_ConnectedAt = SystemClock.elapsedRealtime(); c_ConnectionRevision++; } else c_ConnectedAt = 0; sendBroadcast(new Intent("com.teldafen.vpn.STATE").setPackage(getPackageName())); if (!"idle".equals(state)) ShowNotification(); }
    /**
     * Recreating the channel each time is harmless, because re-creating an existing channel does
     * not change it. The Disconnect action starts this service with an action that onStartCommand
     * routes to Disconnect.
     */
    private void ShowNotification() { NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); manager.createNotificationChannel(new NotificationChannel("vpn", "VPN-подключение", NotificationManager.IMPORTANCE_LOW)); PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, CTeldaFenActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent disconnect = PendingIntent.getService(this, 1, new Intent(this, CTeldaFenVpnService.class).setAction("Disconnect"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); startForeground(7, new Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("TeldaFenVPN").setContentText("connected".equals(c_State) ? "VPN подключён" : "Подключение к VPN…").setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).addAction(new Notification.Action.Builder(null, "Отключить", disconnect).build()).build()); }
    /**
     * Any intent other than "Connect" disconnects, including the notification action and a null
     * intent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { if (intent != null && "Connect".equals(intent.getAction())) Connect(intent.getStringExtra("Token")); else Disconnect(); return START_NOT_STICKY; }
    /**
     * The steps run on c_Worker. They close any old core, check permission, pick the profile
     * (optionally swapping in the modern Reality outbound), and resolve the server over the
     * underlying network, preferring the first IPv4 address. The literal address is then written
     * back so the outbound dials it directly. After each slow step a changed generation aborts the
     * run. Probe receives a copy because InspectProfile overwrites "server". On any exception,
     * only the current generation goes idle and stops the service.
     */
    private synchronized void Connect(String token) { if (c_Destroyed) return; long generation = ++c_Generation; c_Active = true; c_ResetNetworkPending = false; CancelMonitor(); CancelHealthRequest(); State("connecting", "", token == null ? "" : token); c_Worker.execute(() -> { try { CloseCore(); if (generation != c_Generation) return; if (VpnService.prepare(this) != null) throw new IOException("VPN permission missing"); c_Diagnostic = "profile"; JSONObject selected = new CNativeProfiles(this).Outbound(token); JSONObject modern = CNativeProfiles.ModernRealityOutbound(selected); if (modern != null) { c_Diagnostic = "compatibility-check"; /* fall back to the modern Reality outbound only when the original profile fails the probe */ try { Probe(new JSONObject(selected.toString())); } catch (Exception rejected) { if (generation != c_Generation) return; try { Probe(new JSONObject(modern.toString())); selected = modern; } catch (Exception ignored) {} } if (generation != c_Generation) return; } c_Diagnostic = "endpoint-resolution"; Network underlying = c_Platform.UnderlyingNetwork(); if (underlying == null) throw new IOException("Network unavailable"); InetAddress[] addresses = underlying.getAllByName(selected.getString("server")); if (addresses.length == 0) throw new IOException("Endpoint resolution failed"); InetAddress endpoint = addresses[0]; for (InetAddress address : addresses) if (address instanceof Inet4Address) { endpoint = address; break; } selected.put("server", endpoint.getHostAddress()); c_Diagnostic = "initialize-core"; InitializeCore(); if (generation != c_Generation) return; c_Diagnostic = "configuration"; String config = Configuration(selected).toString(); Libbox.checkConfig(config); c_Diagnostic = "start-core"; c_Core = new CommandServer(this, c_Platform); c_Core.startOrReloadService(config, new OverrideOptions()); if (generation != c_Generation) { CloseCore(); return; } c_Diagnostic = "traffic-check"; VerifyTraffic(generation); c_Diagnostic = "traffic-verified"; synchronized (CTeldaFenVpnService.this) { if (generation == c_Generation) { c_TunnelReady = true; c_LastNetwork = c_Platform.UnderlyingNetwork(); c_HealthFailures = 0; State(c_LastNetwork == null ? "connecting" : "connected", "", token); ScheduleMonitor(generation, c_LastNetwork == null ? 5000L : 30000L); } } } catch (Exception e) { CloseCore(); synchronized (CTeldaFenVpnService.this) { if (generation == c_Generation) { c_Active = false; State("idle", "Не удалось подключиться. Проверьте сеть или выберите другой сервер.", ""); stopForeground(true); stopSelf(); } } } }); }
    /**
     * Core shutdown is queued behind any running connect work. The final idle state is applied
     * only if no newer Connect arrived meanwhile. The inner lock on this is the same service lock.
     */
    public synchronized void Disconnect() { if (c_Destroyed) return; long generation = ++c_Generation; c_Active = false; CancelMonitor(); CancelHealthRequest(); c_Worker.execute(() -> { CloseCore(); synchronized (this) { if (generation == c_Generation) { State("idle", "", ""); stopForeground(true); stopSelf(); } } }); }
    /**
     * Interrupts an in-flight check and purges cancelled tasks from the pool's queue, so the
     * single queue slot is freed.
     */
    private void CancelHealthRequest() { FutureTask<Boolean> task = c_HealthTask; if (task != null) task.cancel(true); c_TrafficWorker.purge(); }
    /**
     * Does not interrupt a monitor run that is already executing; that run drops its result
     * through the generation and version checks.
     */
    private void CancelMonitor() { ScheduledFuture<?> monitor = c_Monitor; if (monitor != null) { monitor.cancel(false); c_Monitor = null; } }
    /**
     * Replaces any pending monitor. Requests from an inactive, destroyed or outdated generation
     * are ignored.
     */
    private synchronized void ScheduleMonitor(long generation, long delayMs) { if (!c_Active || c_Destroyed || generation != c_Generation) return; CancelMonitor(); c_Monitor = c_Worker.schedule(() -> MonitorTraffic(generation), delayMs, TimeUnit.MILLISECONDS); }
    /**
     * Before the first successful traffic check, and for a repeat of the same network, this does
     * nothing. Otherwise bumping the version invalidates in-flight checks, and the pending flag
     * makes the next monitor run call resetNetwork first. The recheck runs after 500 ms, or after
     * 5000 ms when the network was lost.
     */
    public synchronized void NetworkChanged(Network network) { if (!c_Active || !c_TunnelReady || Objects.equals(network, c_LastNetwork)) return; c_LastNetwork = network; c_NetworkVersion++; c_HealthFailures = 0; c_ResetNetworkPending = true; State("connecting", "", c_Token); CancelHealthRequest(); ScheduleMonitor(c_Generation, network == null ? 5000L : 500L); }
    /**
     * Schedules an immediate recheck, replacing the pending one.
     */
    public synchronized void RefreshHealth() { if (c_Active && c_TunnelReady) ScheduleMonitor(c_Generation, 0); }
    /**
     * MonitorTraffic reads its inputs under the lock but does the network I/O outside it. It then
     * discards the result if the generation or network version moved. With no underlying network
     * it counts as a failure. Backoff delays run 4000, 8000, 16000 and then 30000 ms for failure
     * counts 1 to 4. InitializeCore runs libbox setup only once per service instance, with a fresh
     * random command-server secret each time. It uses the no-backup directory as base and working
     * path.
     */
    private void MonitorTraffic(long generation) { final long version; final boolean settle; synchronized (this) { if (!c_Active || generation != c_Generation) return; version = c_NetworkVersion; settle = c_ResetNetworkPending; c_ResetNetworkPending = false; } boolean ok = false; if (c_Platform.UnderlyingNetwork() != null) try { if (settle) { CommandServer core = c_Core; if (core != null) core.resetNetwork(); } c_Diagnostic = "traffic-recheck"; VerifyTraffic(generation); ok = true; } catch (Exception ignored) {} synchronized (this) { if (!c_Active || generation != c_Generation || version != c_NetworkVersion) return; if (ok) { c_HealthFailures = 0; c_Diagnostic = "traffic-verified"; if (!"connected".equals(c_State)) State("connected", "", c_Token); ScheduleMonitor(generation, 30000L); } else { c_Diagnostic = "waiting-for-tunnel-traffic"; if (!"connecting".equals(c_State)) State("connecting", "", c_Token); /* exponential backoff between rechecks, capped at 30 s */ c_HealthFailures = Math.min(4, c_HealthFailures + 1); c_ResetNetworkPending = true; ScheduleMonitor(generation, Math.min(30000L, 2000L << c_HealthFailures)); } } } private synchronized void InitializeCore() throws Exception { if (c_Initialized) return; Seq.setContext(getApplicationContext()); File base = new File(getNoBackupFilesDir(), "core"); if (!base.isDirectory() && !base.mkdirs()) throw new IOException("Private directory unavailable"); /* a directory in place of the snapshot file keeps the core from writing one */ File snapshot = new File(base, "configuration.json"); if (snapshot.isFile() && !snapshot.delete()) throw new IOException("Cannot remove legacy snapshot"); if (!snapshot.isDirectory() && !snapshot.mkdir()) throw new IOException("Cannot disable snapshots"); SetupOptions options = new SetupOptions(); options.setBasePath(base.getAbsolutePath()); options.setWorkingPath(base.getAbsolutePath()); options.setTempPath(getCacheDir().getAbsolutePath()); options.setFixAndroidStack(true); options.setLogMaxLines(20); options.setCommandServerSecret(UUID.randomUUID().toString()); String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; options.setAppVersion(version); options.setAppMarketingVersion(version); options.setOomKillerDisabled(true); options.setDebug(false); options.setPowerReportEnabled(false); Libbox.setup(options); c_Initialized = true; }
    /**
     * Returns only the measured milliseconds from the core's probe.
     */
    public int Probe(JSONObject outbound) throws Exception { return InspectProfile(outbound, false).getInt("s_Milliseconds"); }
    public JSONObject ProbeDetails(JSONObject outbound) throws Exception { return InspectProfile(outbound, true); }
    /**
     * InspectProfile mutates the caller's outbound by replacing "server" with the resolved
     * address. It removes the tun inbound so the probe opens no interface. Configuration sends DNS
     * over UDP through the proxy outbound, and hijacks port 53 so queries reach that resolver. The
     * tun gets a /30 IPv4 and a /126 IPv6 address, MTU 1400 and strict routing. Unmatched traffic
     * goes to the "proxy" outbound.
     */
    private JSONObject InspectProfile(JSONObject outbound, boolean explain) throws Exception { InitializeCore(); CAndroidPlatform platform = new CAndroidPlatform(this, false); Network network = platform.UnderlyingNetwork(); if (network == null) throw new IOException("Network unavailable"); InetAddress[] addresses = network.getAllByName(outbound.getString("server")); if (addresses.length == 0) throw new IOException("Resolution failed"); InetAddress endpoint = addresses[0]; for (InetAddress address : addresses) if (address instanceof Inet4Address) { endpoint = address; break; } outbound.put("server", endpoint.getHostAddress()); JSONObject config = Configuration(outbound); config.remove("inbounds"); if (explain) return new JSONObject(Libbox.teldaFenProbeDetails(config.toString(), platform)); return new JSONObject().put("s_Milliseconds", Libbox.teldaFenProbe(config.toString(), platform)); } private JSONObject Configuration(JSONObject outbound) throws Exception { JSONObject remoteDns = new JSONObject().put("type", "udp").put("tag", "remote").put("server", "1.1.1.1").put("server_port", 53).put("detour", "proxy"); JSONObject tun = new JSONObject().put("type", "tun").put("tag", "vpn").put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126")).put("mtu", 1400).put("auto_route", true).put("strict_route", true).put("stack", "gvisor"); JSONObject route = new JSONObject().put("auto_detect_interface", true).put("final", "proxy").put("rules", new JSONArray().put(new JSONObject().put("port", 53).put("action", "hijack-dns"))); return new JSONObject().put("log", new JSONObject().put("disabled", true)).put("dns", new JSONObject().put("servers", new JSONArray().put(remoteDns)).put("final", "remote").put("strategy", "prefer_ipv4")).put("inbounds", new JSONArray().put(tun)).put("outbounds", new JSONArray().put(outbound)).put("route", route); }
    public synchronized int OpenTunnel(TunOptions options) throws Exception { if (VpnService.prepare(this) != null) throw new IOException("VPN permission revoked"); Builder builder = new Builder().setSession("TeldaFenVPN").setMtu(options.getMTU()); RoutePrefixIterator iterator = options.getInet4Address(); while (iterator.hasNext()) { RoutePrefix route = iterator.next(); builder.addAddress(route.address(), route.prefix()); } iterator = options.getInet6Address(); while (iterator.hasNext()) { RoutePrefix route = iterator.next(); builder.addAddress(route.address(), route.prefix()); } builder.addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("172.19.0.2"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false); Network underlying = c_Platform.UnderlyingNetwork(); builder.setUnderlyingNetworks(underlying == null ? new Network[0] : new Network[] { underlying }); ParcelFileDescriptor descriptor = builder.establish(); c_Tunnel = descriptor; if (descriptor == null) throw new IOException("VPN interface unavailable"); return descriptor.getFd(); }
    /**
     * CheckTraffic works only in debuggable builds; otherwise it throws SecurityException. It
     * returns the exit address as a Base64 SHA-256 hash. ExitAddress captures the counters first
     * and re-checks them afterwards, so an address read across a reconnect or network change is
     * refused. ReadNetworkExit caps the body at 256 bytes and rejects redirects. VerifyTraffic
     * makes up to three 8-second attempts, the second against a different endpoint, 400 ms apart.
     * CheckTunnelEndpoint queries only the first VPN network and accepts only HTTP 204.
     */
    public JSONObject CheckTraffic() throws Exception { if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) throw new SecurityException(); ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); boolean expectedTunnel = c_TunnelReady; Network network = expectedTunnel ? null : c_Platform.UnderlyingNetwork(); if (expectedTunnel) for (Network candidate : connectivity.getAllNetworks()) { NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate); if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { network = candidate; break; } } if (network == null) throw new IOException("Network unavailable"); NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network); boolean vpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN); if (expectedTunnel != vpn) throw new IOException("Unexpected network transport"); String exitAddress = ReadNetworkExit(network); byte[] digest = MessageDigest.getInstance("SHA-256").digest(exitAddress.getBytes(StandardCharsets.UTF_8)); return new JSONObject().put("Vpn", vpn).put("AddressHash", Base64.encodeToString(digest, Base64.NO_WRAP)); } public JSONObject ExitAddress(String token) throws Exception { long generation = c_Generation; long version = c_NetworkVersion; if (!c_TunnelReady || !"connected".equals(c_State) || !token.equals(c_Token)) throw new IOException("VPN unavailable"); ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); Network network = null; for (Network candidate : connectivity.getAllNetworks()) { NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate); if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { network = candidate; break; } } if (network == null) throw new IOException("VPN network unavailable"); String exitAddress = ReadNetworkExit(network); if (generation != c_Generation || version != c_NetworkVersion || !c_TunnelReady || !"connected".equals(c_State) || !token.equals(c_Token)) throw new IOException("VPN changed"); return new JSONObject().put("Token", token).put("ExitAddress", exitAddress); } private String ReadNetworkExit(Network network) throws Exception { HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(new URL("https://api.ipify.org?format=json")); connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000); connection.setUseCaches(false); connection.setInstanceFollowRedirects(false); try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Check unavailable"); ByteArrayOutputStream body = new ByteArrayOutputStream(); try (InputStream stream = connection.getInputStream()) { byte[] buffer = new byte[256]; for (int read; (read = stream.read(buffer)) != -1; ) { if (body.size() + read > buffer.length) throw new IOException("Check size"); body.write(buffer, 0, read); } } String address = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)).getString("ip"); if (!Patterns.IP_ADDRESS.matcher(address).matches()) throw new IOException("Invalid exit address"); return address; } finally { connection.disconnect(); } } private void VerifyTraffic(long generation) throws Exception { long version = c_NetworkVersion; for (int i = 0; i < 3 && generation == c_Generation && version == c_NetworkVersion; i++) { String url = i == 1 ? "https://cp.cloudflare.com/generate_204" : "https://connectivitycheck.gstatic.com/generate_204"; FutureTask<Boolean> task = new FutureTask<>(() -> CheckTunnelEndpoint(generation, url)); c_HealthTask = task; try { c_TrafficWorker.execute(task); if (task.get(8, TimeUnit.SECONDS)) return; } catch (Exception ignored) { } finally { task.cancel(true); c_TrafficWorker.purge(); if (c_HealthTask == task) c_HealthTask = null; } Thread.sleep(400); } throw new IOException("Tunnel traffic check failed"); } private boolean CheckTunnelEndpoint(long generation, String url) throws Exception { if (generation != c_Generation) return false; ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); for (Network network : connectivity.getAllNetworks()) { NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network); if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue; HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(new URL(url)); try { connection.setConnectTimeout(6_000); connection.setReadTimeout(6_000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setRequestProperty("Connection", "close"); return connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT; } finally { connection.disconnect(); } } return false; }
    /**
     * c_Closing stays set during shutdown, so a stop callback fired by the core while closing is
     * not turned into a Disconnect. Clearing c_TunnelReady first makes NetworkChanged and
     * RefreshHealth ignore the closing tunnel.
     */
    private void CloseCore() { c_TunnelReady = false; c_Closing = true; if (c_Core != null) { try { c_Core.closeService(); } catch (Exception ignored) {} c_Core.close(); c_Core = null; } if (c_Tunnel != null) { try { c_Tunnel.close(); } catch (IOException ignored) {} c_Tunnel = null; } c_Closing = false; }
    /**
     * Permission was withdrawn, so the core and tunnel are torn down through the normal Disconnect
     * path.
     */
    @Override public void onRevoke() { Disconnect(); super.onRevoke(); }
    /**
     * Setting c_Destroyed turns later Connect and Disconnect calls into no-ops. CloseCore is
     * queued before shutdown, so it still runs after pending work, while the traffic pool is
     * interrupted at once.
     */
    @Override public synchronized void onDestroy() { c_Destroyed = true; c_Active = false; c_Generation++; CancelMonitor(); CancelHealthRequest(); State("idle", "", ""); c_TrafficWorker.shutdownNow(); c_Worker.execute(this::CloseCore); c_Worker.shutdown(); super.onDestroy(); }
    /**
     * Stop requests from the core become a normal Disconnect, unless this service is itself
     * closing the core.
     */
    @Override public void serviceStop() { if (!c_Closing) Disconnect(); }
    /**
     * Reloading through the command server is not offered; the core restarts only through Connect.
     */
    @Override public void serviceReload() throws Exception { throw new UnsupportedOperationException(); }
    /**
     * Returns a default status, since this service never manages a system proxy.
     */
    @Override public SystemProxyStatus getSystemProxyStatus() { return new SystemProxyStatus(); }
    @Override public void setSystemProxyEnabled(boolean enabled) throws Exception { throw new UnsupportedOperationException(); }
    @Override public void triggerNativeCrash() throws Exception { throw new UnsupportedOperationException(); }
    @Override public int connectSSHAgent() throws Exception { throw new UnsupportedOperationException(); }
    /**
     * Debug messages from the core are discarded.
     */
    @Override public void writeDebugMessage(String message) { }
}
