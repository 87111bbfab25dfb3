package com.teldafen.vpn.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The subscription profile store. Every source keeps its profiles as {Token, Name, Outbound} in
 * one JSON object in the app's private preferences, so the bridge's instance imports and the
 * service's instance reads the same profiles.
 */
public final class CNativeProfiles {
    private static final Object c_Lock = new Object();
    private final SharedPreferences c_Preferences;

    public CNativeProfiles(final Context Owner) {
        c_Preferences = Owner.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    private JSONObject Sources() throws Exception {
        return new JSONObject(c_Preferences.getString("Sources", "{}"));
    }

    private void Store(final JSONObject Sources) throws Exception {
        if (!c_Preferences.edit().putString("Sources", Sources.toString()).commit()) {
            throw new IOException("Profile store unavailable");
        }
    }

    /**
     * Replaces the source's profiles with the VLESS links of the content and returns their tokens
     * and names for the page.
     */
    public JSONArray Import(final String Source, final String Content) throws Exception {
        String l_Text = Content.trim();
        // A body without any link is read as Base64, standard or URL-safe, with or without padding.
        if (!l_Text.contains("://")) {
            try {
                l_Text = new String(Base64.getDecoder().decode(
                        l_Text.replaceAll("\\s", "").replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
            } catch (final IllegalArgumentException Ignored) {
                // Not Base64 either, so no link is found below.
            }
        }
        final JSONArray l_Profiles = new JSONArray();
        final JSONArray l_Result = new JSONArray();
        for (final String l_Line : l_Text.split("\\r?\\n")) {
            final URI l_Uri;
            try {
                l_Uri = new URI(l_Line.trim());
            } catch (final Exception Ignored) {
                continue;
            }
            final JSONObject l_Outbound = LinkOutbound(l_Uri);
            if (l_Outbound == null) continue;
            final String l_Name = l_Uri.getRawFragment() == null
                    ? l_Outbound.getString("server") + ":" + l_Uri.getPort()
                    : URLDecoder.decode(l_Uri.getRawFragment(), "UTF-8");
            final String l_Token = UUID.randomUUID().toString();
            l_Profiles.put(new JSONObject().put("Token", l_Token).put("Name", l_Name).put("Outbound", l_Outbound));
            l_Result.put(new JSONObject().put("Token", l_Token).put("Name", l_Name));
        }
        if (l_Profiles.length() == 0) throw new IOException("No usable profile");
        synchronized (c_Lock) {
            Store(Sources().put(Source, l_Profiles));
        }
        return l_Result;
    }

    /**
     * A vless://uuid@host:port?params#name link with TCP transport as a sing-box outbound tagged
     * "proxy", or null for any other line.
     */
    private static JSONObject LinkOutbound(final URI Link) throws Exception {
        if (!"vless".equalsIgnoreCase(Link.getScheme()) || Link.getUserInfo() == null
                || Link.getHost() == null || Link.getPort() < 1) return null;
        final JSONObject l_Parameters = new JSONObject();
        if (Link.getRawQuery() != null) {
            for (final String l_Pair : Link.getRawQuery().split("&")) {
                final String[] l_Parts = l_Pair.split("=", 2);
                l_Parameters.put(URLDecoder.decode(l_Parts[0], "UTF-8"),
                        l_Parts.length > 1 ? URLDecoder.decode(l_Parts[1], "UTF-8") : "");
            }
        }
        if (!"tcp".equals(l_Parameters.optString("type", "tcp"))) return null;
        final JSONObject l_Outbound = new JSONObject()
                .put("type", "vless")
                .put("tag", "proxy")
                .put("server", Link.getHost().replaceAll("^\\[|\\]$", ""))
                .put("server_port", Link.getPort())
                .put("uuid", Link.getUserInfo())
                .put("flow", l_Parameters.optString("flow"));
        final String l_Security = l_Parameters.optString("security");
        if ("tls".equals(l_Security) || "reality".equals(l_Security)) {
            final JSONObject l_Tls = new JSONObject().put("enabled", true).put("server_name", l_Parameters.optString("sni"));
            if (l_Parameters.has("fp")) {
                l_Tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", l_Parameters.getString("fp")));
            }
            if ("reality".equals(l_Security)) {
                l_Tls.put("reality", new JSONObject()
                        .put("enabled", true)
                        .put("public_key", l_Parameters.optString("pbk"))
                        .put("short_id", l_Parameters.optString("sid")));
            }
            l_Outbound.put("tls", l_Tls);
        }
        return l_Outbound;
    }

    /**
     * A fresh copy of the token's outbound, since callers change it in place.
     */
    public JSONObject Outbound(final String Token) throws Exception {
        final JSONObject l_Sources;
        synchronized (c_Lock) {
            l_Sources = Sources();
        }
        for (final Iterator<String> l_Keys = l_Sources.keys(); l_Keys.hasNext(); ) {
            final JSONArray l_Profiles = l_Sources.getJSONArray(l_Keys.next());
            for (int l_Index = 0; l_Index < l_Profiles.length(); l_Index++) {
                final JSONObject l_Profile = l_Profiles.getJSONObject(l_Index);
                if (l_Profile.getString("Token").equals(Token)) {
                    return new JSONObject(l_Profile.getJSONObject("Outbound").toString());
                }
            }
        }
        throw new IOException("Unknown profile");
    }

    public void Remove(final String Source) throws Exception {
        synchronized (c_Lock) {
            final JSONObject l_Sources = Sources();
            l_Sources.remove(Source);
            Store(l_Sources);
        }
    }

    /**
     * Newer Reality servers expect a Chrome client hello, so the modern form is a copy with the
     * "chrome" uTLS fingerprint. Null when the outbound has no Reality or already has that form.
     */
    public static JSONObject ModernRealityOutbound(final JSONObject Outbound) throws Exception {
        final JSONObject l_Tls = Outbound.optJSONObject("tls");
        if (l_Tls == null || !l_Tls.has("reality")) return null;
        final JSONObject l_Modern = new JSONObject(Outbound.toString());
        l_Modern.getJSONObject("tls").put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome"));
        return l_Modern.toString().equals(Outbound.toString()) ? null : l_Modern;
    }
}
