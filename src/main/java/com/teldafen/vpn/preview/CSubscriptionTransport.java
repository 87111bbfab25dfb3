/*
 * Fetches a provider subscription document over HTTPS and returns it as text. Normalize checks the
 * shape of the first URL and of every redirect target. Download then resolves the host and
 * requires every resolved address to pass IsPublic. It sends the device headers, follows at most
 * three redirects itself, and reads the body under a 4 MiB cap and a 20-second overall deadline.
 * Every failure is raised as an IOException with a user-facing message.
 */
package com.teldafen.vpn.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class CSubscriptionTransport {
    /**
     * Body cap of 4,194,304 bytes, enforced against a declared Content-Length and again while
     * streaming.
     */
    private static final int c_ByteLimit = 4 * 1024 * 1024;
    /**
     * Sent unchanged as the X-Hwid header on every request, including each redirect hop.
     */
    private final String c_DeviceIdentifier;

    public CSubscriptionTransport(String deviceIdentifier) { c_DeviceIdentifier = deviceIdentifier; }

    /**
     * Validates by string and parsed shape only, without resolving the host. Hosts without a dot,
     * IPv6 literals (host contains a colon), dotted-digit IPv4 literals and the listed special-use
     * suffixes fail. getPort returns -1 when no port is given, so only an explicit 0 or an
     * out-of-range port is rejected.
     */
    public static URI Normalize(String value) throws Exception {
        // Any whitespace, backslash or control character fails before parsing, so a paste with
        // several links or line breaks is refused.
        if (value == null || value.length() > 4096 || value.matches(".*[\\s\\\\\\p{Cntrl}].*"))
            throw new IOException("Вставьте одну полную HTTPS-ссылку подписки.");
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null || host == null ||
                !host.contains(".") || host.contains(":") || host.matches("[0-9.]+") ||
                host.toLowerCase(Locale.ROOT).matches(".*\\.(localhost|local|internal|test|invalid|onion)\\.?$") ||
                uri.getPort() == 0 || uri.getPort() > 65535 || uri.getFragment() != null)
            throw new IOException("Нужна публичная HTTPS-ссылка поставщика подписки.");
        return uri;
    }

    // Rejects local, private, shared, benchmark and documentation ranges; IPv6 must be global unicast.
    private static boolean IsPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() ||
                address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        // getAddress gives 4 bytes for IPv4 and 16 for IPv6, so reading b[1] before the length
        // branch is valid for both.
        byte[] b = address.getAddress();
        int first = b[0] & 255;
        int second = b[1] & 255;
        if (b.length == 4) {
            int third = b[2] & 255;
            if (first == 0 || first >= 224 || first == 127 || first == 10 ||
                    (first == 100 && second >= 64 && second <= 127) ||
                    (first == 169 && second == 254) || (first == 172 && second >= 16 && second <= 31) ||
                    (first == 192 && (second == 168 || second == 0 || (second == 88 && third == 99))) ||
                    (first == 198 && (second == 18 || second == 19 || (second == 51 && third == 100))) ||
                    (first == 203 && second == 0 && third == 113)) return false;
            return true;
        }
        // Masking with 224 keeps the top three bits of the first byte, so only first bytes 32 to
        // 63 pass. Three prefixes identified by their leading bytes are then excluded.
        return (b[0] & 224) == 32 && !(first == 32 && second == 1 && (b[2] & 255) == 13 && (b[3] & 255) == 184)
                && !(first == 32 && second == 2) && !(first == 32 && second == 1 && b[2] == 0 && b[3] == 0);
    }

    /**
     * A header counts as set only when its trimmed value is "true" in any case or exactly "1". An
     * absent header counts as false.
     */
    private static boolean Enabled(HttpsURLConnection c, String name) {
        String value = c.getHeaderField(name);
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    public String Download(String firstUrl) throws Exception {
        URI uri = Normalize(firstUrl);
        // One budget for all hops, on the monotonic nanoTime clock. It is checked between body
        // reads, while connect and each read have their own 8-second limits.
        long deadline = System.nanoTime() + 20_000_000_000L;
        // Allows up to four requests: the original plus three redirects. Resolution and the
        // address check repeat on each hop because a redirect may name another host.
        for (int redirects = 0; redirects <= 3; redirects++) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена.");
            InetAddress[] addresses = InetAddress.getAllByName(uri.getHost());
            if (addresses.length == 0) throw new IOException("Не удалось найти поставщика подписки.");
            for (InetAddress a : addresses) if (!IsPublic(a))
                throw new IOException("Поставщик указал локальный или служебный адрес.");
            HttpsURLConnection connection = (HttpsURLConnection) new URL(uri.toASCIIString()).openConnection();
            try {
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                // The loop follows redirects, not the connection, so every target passes Normalize
                // and the address check first.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "*/*");
                // Requesting an unencoded body keeps the byte cap meaningful. Any other
                // Content-Encoding is refused below.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "TeldaFenVPN/0.2 Android");
                connection.setRequestProperty("X-Hwid", c_DeviceIdentifier);
                connection.setRequestProperty("X-Device-Model", "Android");
                int status = connection.getResponseCode();
                // Device-limit headers are checked before the status code, so they abort even a
                // redirect or an error response.
                if (Enabled(connection, "x-hwid-max-devices-reached") || Enabled(connection, "x-hwid-limit"))
                    throw new IOException("Достигнут лимит устройств у поставщика подписки.");
                if (Enabled(connection, "x-hwid-not-supported"))
                    throw new IOException("Поставщик отклонил идентификатор устройства.");
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    // On the fourth response, when redirects equals 3, a further redirect is
                    // refused.
                    if (location == null || redirects == 3)
                        throw new IOException("Слишком много перенаправлений подписки.");
                    // A relative Location is resolved against the current URI and then
                    // revalidated.
                    uri = Normalize(uri.resolve(location).toASCIIString());
                    continue;
                }
                if (status != 200)
                    throw new IOException(status == 401 || status == 403
                            ? "Поставщик отклонил ссылку. Проверьте срок подписки."
                            : "Поставщик не смог загрузить подписку.");
                // An unknown length gives -1 and passes here, which leaves the streaming check to
                // enforce the cap.
                if (connection.getContentLengthLong() > c_ByteLimit)
                    throw new IOException("Подписка слишком большая. Максимум 4 МБ.");
                String contentEncoding = connection.getContentEncoding();
                if (contentEncoding != null && !"identity".equalsIgnoreCase(contentEncoding))
                    throw new IOException("Поставщик вернул неподдерживаемое сжатие.");
                try (InputStream in = connection.getInputStream()) {
                    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int readCount; (readCount = in.read(buffer)) != -1; ) {
                            // The check runs before writing, so the buffer never exceeds the cap.
                            // With 4,190,000 bytes held, a full 8192-byte read would reach
                            // 4,198,192, which is over 4,194,304, so it fails.
                            if (out.size() + readCount > c_ByteLimit)
                                throw new IOException("Подписка слишком большая. Максимум 4 МБ.");
                            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                                throw new IOException("Поставщик не ответил вовремя.");
                            out.write(buffer, 0, readCount);
                        }
                        // A strict decoder throws a CharacterCodingException, which is an
                        // IOException, on invalid UTF-8 instead of inserting replacement
                        // characters.
                        return StandardCharsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(out.toByteArray())).toString();
                    }
                }
            } finally { connection.disconnect(); }
        }
        // Needed after the loop to compile. Each pass returns, throws, or continues only while
        // redirects is below 3.
        throw new IOException("Не удалось загрузить подписку.");
    }
}
