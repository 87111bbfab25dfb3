/*
 * Looks up the ISO country code of a public IP address through the ipwho.is web service. The input
 * must be an IP literal of public scope before any request is made. The response is size-capped,
 * must report success, must echo the same address and must carry a code from the platform's ISO
 * country list. Each failure surfaces as an IOException.
 */
package com.teldafen.vpn.preview;

import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class CLocationGeography {
  /**
   * Built from Locale.getISOCountries, the two-letter codes known to the runtime.
   */
  private static final Set<String> c_Countries =
      new HashSet<>(Arrays.asList(Locale.getISOCountries()));

  /**
   * Matching the literal pattern first means getByName parses text rather than resolving a host
   * name. Wildcard, loopback, link-local, site-local and multicast addresses are rejected.
   */
  private static InetAddress Address(String address) throws Exception {
    if (address == null || address.length() > 45 ||
        !Patterns.IP_ADDRESS.matcher(address).matches()) {
      throw new IOException("Invalid address");
    }
    InetAddress parsed = InetAddress.getByName(address);
    if (parsed.isAnyLocalAddress() || parsed.isLoopbackAddress() || parsed.isLinkLocalAddress() ||
        parsed.isSiteLocalAddress() || parsed.isMulticastAddress()) {
      throw new IOException("Non-public address");
    }
    return parsed;
  }

  public JSONObject Lookup(String address) throws Exception {
    // Validated before the address is placed in the URL.
    InetAddress parsed = Address(address);
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
        "https://ipwho.is/" + URLEncoder.encode(address, "UTF-8") +
            "?fields=ip,success,country_code").openConnection();
    connection.setConnectTimeout(3500);
    connection.setReadTimeout(3500);
    connection.setUseCaches(false);
    // Redirects are not followed, so any 3xx response fails the 200 check below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Country lookup unavailable");
      }
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      try (InputStream stream = connection.getInputStream()) {
        byte[] buffer = new byte[512];
        for (int count; (count = stream.read(buffer)) != -1;) {
          // The cap is checked before writing: with 3900 bytes held and a 512-byte read, 4412
          // exceeds 4096 and the lookup stops. An interrupt is honoured between reads.
          if (Thread.currentThread().isInterrupted() || response.size() + count > 4096) {
            throw new IOException("Country lookup stopped");
          }
          response.write(buffer, 0, count);
        }
      }
      JSONObject payload = new JSONObject(response.toString("UTF-8"));
      // The echoed ip is run through Address, so a malformed or non-public echo also throws.
      if (!payload.optBoolean("success") ||
          !parsed.equals(Address(payload.optString("ip")))) {
        throw new IOException("Country address mismatch");
      }
      String value = payload.optString("country_code");
      if (!c_Countries.contains(value)) {
        throw new IOException("Unknown country");
      }
      // City is always empty.
      return new JSONObject().put("s_InternetAddress", address).put("s_CountryCode", value)
          .put("s_City", "");
    } finally {
      // Runs on every path, including each thrown IOException.
      connection.disconnect();
    }
  }
}
