/*
 * Receives calls from the local web document through request and cancel and answers each one by
 * emitting a reply event carrying the caller's identifier. Quick commands (state, disconnect,
 * clipboard) are answered on the UI thread, and Connect is handed to the activity with its
 * identifier. The remaining commands become FutureTasks, registered in c_Requests under that
 * identifier and run on one of three bounded pools. cancel removes and interrupts a registered
 * task, and Dispose cancels them all, shuts the pools down and stops Reply from emitting.
 */
package com.teldafen.vpn.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the small explicit system-capability surface exposed to the local web
 * document. Operation failures return fixed user-facing text.
 */
public final class CNativeBridge {
    private final CTeldaFenActivity c_Activity;
    /**
     * General pool with two threads and a 12-slot queue; once both threads are busy and 12 tasks
     * wait, execute throws RejectedExecutionException, which request turns into a "wait" reply.
     */
    private final ThreadPoolExecutor c_Worker = new ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(12));
    /**
     * Latency probes get their own three threads and six queue slots, so a batch of probes does
     * not take slots in the general pool.
     */
    private final ThreadPoolExecutor c_ProbeWorker = new ThreadPoolExecutor(
            3,
            3,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(6));
    private final ThreadPoolExecutor c_GeographyWorker = new ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(6));
    /**
     * Pending background tasks keyed by caller identifier; each task removes its own entry when it
     * finishes, and cancel removes it early.
     */
    private final Map<String, FutureTask<Void>> c_Requests = new ConcurrentHashMap<>();
    /**
     * Created on first use by Profiles(), which holds the lock for every access.
     */
    private CNativeProfiles c_Profiles;
    /**
     * Volatile because pool threads and the UI thread read it after Dispose sets it.
     */
    private volatile boolean c_Disposed;

    public CNativeBridge(final CTeldaFenActivity Activity) {
        c_Activity = Activity;
    }

    /**
     * Synchronized so concurrent pool tasks share one profile store; if the constructor throws,
     * the field stays null and the next call tries again.
     */
    private synchronized CNativeProfiles Profiles() throws Exception {
        if (c_Profiles == null) c_Profiles = new CNativeProfiles(c_Activity);
        return c_Profiles;
    }

    @JavascriptInterface
    public void request(final String Identifier, final String Command, final String Payload) {
        // Calls with a malformed identifier (1 to 80 letters, digits or hyphens), a null payload
        // or a payload over 32768 characters are dropped with no reply, since there is no usable
        // identifier to answer.
        if (c_Disposed || Identifier == null
                || !Identifier.matches("[A-Za-z0-9-]{1,80}") || Payload == null
                || Payload.length() > 32768) return;
        // JavascriptInterface methods are called on a WebView background thread, so the work is
        // moved to the UI thread.
        c_Activity.runOnUiThread(() -> {
            // Checked again on the UI thread because the bridge may have been disposed, or the
            // document replaced, after the call was queued.
            if (c_Disposed || !c_Activity.IsLocalDocument()) return;
            try {
                // Guarded above: remote documents must never reach native
                // capabilities.
                final JSONObject l_Payload = new JSONObject(Payload);
                // A null Command throws here, and like a non-object payload or a missing key it
                // ends in the "invalid command" reply at the outer catch.
                switch (Command) {
                    case "GetState":
                        Reply(Identifier, c_Activity.VpnSnapshot(), null);
                        return;
                    case "Connect":
                        // No reply here; the activity receives the identifier to answer once the
                        // VPN request resolves.
                        c_Activity.RequestVpn(Identifier, l_Payload.getString("Token"));
                        return;
                    case "Disconnect":
                        c_Activity.StopVpn();
                        Reply(Identifier, new JSONObject(), null);
                        return;
                    case "ReadClipboard": {
                        final ClipboardManager l_Clipboard =
                                (ClipboardManager) c_Activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        final ClipData l_Clip = l_Clipboard.getPrimaryClip();
                        // An empty clipboard, or an item without text, is answered with an empty
                        // string.
                        final CharSequence l_Text = l_Clip == null || l_Clip.getItemCount() == 0
                                ? ""
                                : l_Clip.getItemAt(0).getText();
                        // Text is cut to its first 4096 characters, so a 5000-character clip
                        // returns characters 0 to 4095.
                        Reply(
                                Identifier,
                                l_Text == null
                                        ? ""
                                        : l_Text
                                                .toString()
                                                .substring(0, Math.min(4096, l_Text.length())),
                                null);
                        return;
                    }
                    // These commands leave the switch and continue on a worker pool below.
                    case "ImportSubscription":
                    case "RemoveSubscription":
                    case "ProbeLatency":
                    case "CheckTraffic":
                    case "GetExitAddress":
                    case "GetLocationGeography":
                    case "ImportTestProfiles":
                        break;
                    default:
                        Reply(Identifier, null, "Неизвестная команда приложения.");
                        return;
                }
                if ("CheckTraffic".equals(Command) || "ImportTestProfiles".equals(Command)) {
                    // Packet-level diagnostics and test fixture installation
                    // are only reachable from debuggable builds.
                    if ((c_Activity.getApplicationInfo().flags
                            & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                        // Caught by the outer catch, so a release build answers these commands
                        // with the same "invalid command" text.
                        throw new SecurityException();
                    }
                }
                // Runs on a pool thread; each branch sets l_Value, and the final else handles
                // ProbeLatency.
                final FutureTask<Void> l_Task = new FutureTask<>(() -> {
                    try {
                        Object l_Value;
                        if ("CheckTraffic".equals(Command)) {
                            l_Value = c_Activity.CheckTraffic();
                        } else if ("GetExitAddress".equals(Command)) {
                            l_Value = c_Activity.ExitAddress(l_Payload.getString("Token"));
                        } else if ("GetLocationGeography".equals(Command)) {
                            l_Value = new CLocationGeography().Lookup(l_Payload.getString("Address"));
                        } else if ("ImportTestProfiles".equals(Command)) {
                            l_Value = Profiles().Import(
                                    "https://fixture.invalid/android-vpn-test",
                                    l_Payload.getString("Content"));
                        } else if ("ImportSubscription".equals(Command)) {
                            final String l_Source =
                                    CSubscriptionTransport
                                            .Normalize(l_Payload.getString("Source"))
                                            .toString();
                            final SharedPreferences l_Preferences =
                                    c_Activity.getSharedPreferences("native", Context.MODE_PRIVATE);
                            String l_Device;
                            // Concurrent imports share one lock, so only one creates it.
                            synchronized (l_Preferences) {
                                // The device identifier is created once and written with commit,
                                // which saves before returning, so every later import reads the
                                // same value.
                                l_Device = l_Preferences.getString("device", null);
                                if (l_Device == null) {
                                    l_Device = UUID.randomUUID().toString();
                                    l_Preferences
                                            .edit()
                                            .putString("device", l_Device)
                                            .commit();
                                }
                            }
                            final String l_Content =
                                    new CSubscriptionTransport(l_Device).Download(l_Source);
                            // Skips the import, and any reply, if the task was cancelled during
                            // the download.
                            if (Thread.currentThread().isInterrupted()) return null;
                            l_Value = Profiles().Import(l_Source, l_Content);
                        } else if ("RemoveSubscription".equals(Command)) {
                            Profiles().Remove(l_Payload.getString("Source"));
                            l_Value = new JSONObject();
                        } else {
                            final JSONArray l_Tokens = l_Payload.getJSONArray("Tokens");
                            // At most six tokens per probe request; seven or more fail with the
                            // generic error reply.
                            if (l_Tokens.length() > 6) throw new IllegalArgumentException();
                            final JSONArray l_Results = new JSONArray();
                            // A 55-second budget from the start of the batch, used only to decide
                            // whether a failed token gets a second attempt.
                            final long l_Deadline = SystemClock.elapsedRealtime() + 55_000;
                            for (int l_Index = 0; l_Index < l_Tokens.length(); l_Index++) {
                                if (Thread.currentThread().isInterrupted()) return null;
                                // Each token starts as unreachable with a null time, and a
                                // successful attempt overwrites both.
                                final JSONObject l_Result =
                                        new JSONObject().put("s_Status", "unreachable").put("s_Milliseconds", JSONObject.NULL);
                                // At most two attempts; the second one may use the modern Reality outbound.
                                for (int l_Attempt = 0; l_Attempt < 2; l_Attempt++) {
                                    final long l_AttemptStart = SystemClock.elapsedRealtime();
                                    try {
                                        // The outbound is rebuilt for each attempt; on the retry
                                        // it is replaced only when ModernRealityOutbound returns a
                                        // non-null result.
                                        JSONObject l_Outbound = Profiles().Outbound(l_Tokens.getString(l_Index));
                                        if (l_Attempt > 0) {
                                            final JSONObject l_Modern =
                                                    CNativeProfiles.ModernRealityOutbound(l_Outbound);
                                            if (l_Modern != null) l_Outbound = l_Modern;
                                        }
                                        final JSONObject l_Probe = c_Activity.Probe(l_Outbound);
                                        l_Result
                                                .put("s_Status", "ready")
                                                .put("s_Milliseconds", Math.max(1, l_Probe.getInt("s_Milliseconds")));
                                        final String l_ExitAddress = l_Probe.optString("s_ExitAddress", "");
                                        if (!l_ExitAddress.isEmpty()) l_Result.put("s_ExitAddress", l_ExitAddress);
                                        break;
                                    } catch (final Exception failed) {
                                        final long l_Now = SystemClock.elapsedRealtime();
                                        final long l_ElapsedAttempt = l_Now - l_AttemptStart;
                                        // A failed attempt lasting at least 7500 ms marks the
                                        // token as timeout instead of unreachable.
                                        if (l_ElapsedAttempt >= 7_500) l_Result.put("s_Status", "timeout");
                                        if (Thread.currentThread().isInterrupted()) return null;
                                        // Retry only while the remaining tokens still fit before the deadline.
                                        if (l_Attempt == 1 || l_Now + (l_Tokens.length() - l_Index) * 9_000L >= l_Deadline) {
                                            break;
                                        }
                                    }
                                }
                                // One result per token, in input order.
                                l_Results.put(l_Result);
                            }
                            l_Value = l_Results;
                        }
                        // A cancelled task sends nothing, so the page gets no reply after
                        // cancelling.
                        if (!Thread.currentThread().isInterrupted()) Reply(Identifier, l_Value, null);
                    } catch (final Exception Failed) {
                        if (!Thread.currentThread().isInterrupted()) {
                            // Every failure in any branch produces this one fixed message.
                            Reply(Identifier, null, "Не удалось выполнить действие. Проверьте сеть и ссылку подписки.");
                        }
                    } finally {
                        // Runs on success, failure and cancellation, so the identifier can be
                        // reused afterwards.
                        c_Requests.remove(Identifier);
                    }
                    return null;
                });
                // Registered before execute so a later cancel on the UI thread finds it; a
                // duplicate identifier is dropped without a reply.
                if (c_Requests.putIfAbsent(Identifier, l_Task) != null) return;
                // ProbeLatency goes to the probe pool, GetLocationGeography to the geography pool,
                // and all other commands to the general pool.
                try {
                    ("ProbeLatency".equals(Command) ? c_ProbeWorker
                                : "GetLocationGeography".equals(Command)
                                        ? c_GeographyWorker
                                        : c_Worker)
                            .execute(l_Task);
                } catch (final RejectedExecutionException Failed) {
                    // A rejected task never runs its finally block, so its registration is removed
                    // here.
                    c_Requests.remove(Identifier);
                    Reply(Identifier, null, "Дождитесь завершения текущей операции.");
                }
            } catch (final Exception Failed) {
                Reply(Identifier, null, "Некорректная команда приложения.");
            }
        });
    }

    @JavascriptInterface
    public void cancel(final String Identifier) {
        c_Activity.runOnUiThread(() -> {
            // Also clears any pending VPN permission request made under this identifier.
            c_Activity.CancelVpnRequest(Identifier);
            // This runs on the UI thread after the request's runnable, which registers the task.
            // Cancelling interrupts a running task. A task still queued is marked cancelled, and
            // the purges below then drop it to free its queue slot.
            final FutureTask<Void> l_Task = c_Requests.remove(Identifier);
            if (l_Task != null) l_Task.cancel(true);
            // purge drops cancelled tasks still waiting in the queues, freeing their slots for new
            // requests.
            c_ProbeWorker.purge();
            c_GeographyWorker.purge();
            c_Worker.purge();
        });
    }

    /**
     * Called from both the UI thread and pool threads; a missing value or error is sent as JSON
     * null.
     */
    public void Reply(final String Identifier, final Object Value, final String Error) {
        if (c_Disposed) return;
        try {
            final JSONObject l_Event =
                    new JSONObject()
                            .put("Identifier", Identifier)
                            .put("Value", Value == null ? JSONObject.NULL : Value)
                            .put("Error", Error == null ? JSONObject.NULL : Error);
            c_Activity.Emit("teldafen-native-reply", l_Event);
        } catch (final Exception Failed) {
            // Failures to emit the reply are ignored.
        }
    }

    public void Dispose() {
        // Set first so tasks finishing during shutdown skip Reply; after this, request also
        // returns at once.
        c_Disposed = true;
        for (final FutureTask<Void> l_Task : c_Requests.values()) l_Task.cancel(true);
        c_Requests.clear();
        // shutdownNow interrupts running tasks and discards queued ones, so the pools cannot
        // accept new work and the bridge is not reusable.
        c_ProbeWorker.shutdownNow();
        c_GeographyWorker.shutdownNow();
        c_Worker.shutdownNow();
    }
}
