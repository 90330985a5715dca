/*
 * Finds a public IP address and a readable location using plain HTTP GETs. parseIp accepts either
 * a JSON body with an "ip" field or plain text, and picks the first token that passes the IPv4 or
 * loose IPv6 check. buildUrls gives two geo lookup URLs for that address, and parseLocation
 * reduces their JSON replies to a country-region-city string. Network access goes through an
 * HttpFetcher, which can be replaced through the constructor and defaults to fetchText.
 */
package app.network;

import java.io.IOException;

public final class IpResolver implements LookupComponents.IpSource, LookupComponents.IpProvider {

    /**
     * Public endpoints for looking up the caller's own address; this class only lists them and
     * never fetches them itself.
     */
    public static final String[] ipServiceUrls = {
            "https://ip.sb",
            "https://ipv4.ip.sb",
            "https://myip.ipip.net",
            "https://ddns.oray.com/checkip",
            "https://ip.3322.net"
    };

    /**
     * Handles every network request; it is set once at construction.
     */
    public final HttpFetcher fetcher;

    public IpResolver() {
        this(IpResolver::fetchText);
    }

    /**
     * Takes any HttpFetcher, so a caller can replace real network access, for example with canned
     * responses.
     */
    public IpResolver(HttpFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Null returns false; any other value passes if either the strict IPv4 test or the loose IPv6
     * test accepts it.
     */
    public static boolean isValidIp(String value) {
        if (value == null) {
            return false;
        }
        return isIpv4(value) || isIpv6(value);
    }

    private static boolean isIpv4(String value) {
        // The limit of -1 keeps trailing empty parts, so "1.2.3." yields four parts with an empty
        // last one and is rejected.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3) {
                return false;
            }
            int num = 0;
            for (int i = 0; i < p.length(); i++) {
                char ch = p.charAt(i);
                if (ch < '0' || ch > '9') {
                    return false;
                }
                num = num * 10 + (ch - '0');
            }
            if (num > 255) {
                return false;
            }
        }
        return true;
    }

    // Loose check: contains a colon and only hex digits, colons and dots.
    private static boolean isIpv6(String value) {
        if (value.indexOf(':') < 0) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
            if (!hex && ch != ':' && ch != '.') {
                return false;
            }
        }
        return true;
    }

    public static String parseIp(String raw) {
        // Blank input returns null before any parsing is tried.
        String body = trimToNull(raw);
        if (body == null) {
                return null;
            }
        // A body starting with "{" is tried as JSON first. If it does not parse, or the ip field
        // is missing, not a primitive or not a valid address, control falls through to the
        // plain-text scan of the same body.
        if (body.startsWith("{")) {
            try {
                com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(body);
                if (el != null && el.isJsonObject()) {
                    com.google.gson.JsonObject obj = el.getAsJsonObject();
                    String ip = null;
                    com.google.gson.JsonElement e = obj.get("ip");
                    if (e != null && !e.isJsonNull() && e.isJsonPrimitive()) {
                        try {
                            ip = trimToNull(e.getAsString());
                        } catch (RuntimeException ignored) {
                        }
                    }
                    if (isValidIp(ip)) {
                        return ip;
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Plain-text responses: take the first token that looks like an IP address. A colon
        // splits only where it does not stand between hex digits or colons, so IPv6 stays whole.
        String[] tokens = body.split("[\\s=,;：\\[\\]\\(\\)]+|(?<![0-9A-Fa-f:]):|:(?![0-9A-Fa-f:])");
        for (String t : tokens) {
            String candidate = trimToNull(t);
            if (isValidIp(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns two geo lookup URLs in a fixed order, each with the address placed in its path.
     */
    public static String[] buildUrls(String ip) {
        return new String[]{
                "https://ipapi.co/" + ip + "/json/",
                "https://ipinfo.io/" + ip + "/json"
        };
    }

    // Builds "country-region-city" from a geo lookup JSON response.
    public static String parseLocation(String raw) {
        // Returns null for a blank or non-object body, for a true "error" flag, and for a status
        // of "fail" in any letter case.
        String body = trimToNull(raw);
        if (body == null || !body.startsWith("{")) {
            return null;
        }
        // Any runtime failure while parsing gives null instead of being thrown.
        try {
            com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(body);
            if (el == null || !el.isJsonObject()) {
                return null;
            }
            com.google.gson.JsonObject obj = el.getAsJsonObject();
            if (jsonBool(obj, "error")) {
                return null;
            }
            String status = jsonStr(obj, "status");
            if ("fail".equalsIgnoreCase(status)) {
                return null;
            }
            // Each part tries its keys in order: country_name then country, and region then
            // regionName.
            String country = jsonStr(obj, "country_name");
            if (country == null) {
                country = jsonStr(obj, "country");
            }
            String region = jsonStr(obj, "region");
            if (region == null) {
                region = jsonStr(obj, "regionName");
            }
            String city = jsonStr(obj, "city");
            if (city == null) {
                city = null;
            }
            // Present parts are joined with '-' and missing ones are skipped. For example, country
            // "US", no region and city "Austin" give "US-Austin"; if all three are missing the
            // result is null.
            StringBuilder sb = new StringBuilder();
            String countryPart = trimToNull(country);
            if (countryPart != null) {
                if (sb.length() > 0) {
                    sb.append('-');
                }
                sb.append(countryPart);
            }
            String regionPart = trimToNull(region);
            if (regionPart != null) {
                if (sb.length() > 0) {
                    sb.append('-');
                }
                sb.append(regionPart);
            }
            String cityPart = trimToNull(city);
            if (cityPart != null) {
                if (sb.length() > 0) {
                    sb.append('-');
                }
                sb.append(cityPart);
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns true only for a primitive that Gson reads as true; a missing, null, non-primitive or
     * unreadable value counts as false.
     */
    private static boolean jsonBool(com.google.gson.JsonObject obj, String key) {
        com.google.gson.JsonElement e = obj.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return false;
        }
        try {
            return e.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns the trimmed string form of a primitive, so numbers come back as text. A missing or
     * null value, an object, an array or a blank string gives null.
     */
    private static String jsonStr(com.google.gson.JsonObject obj, String key) {
        com.google.gson.JsonElement e = obj.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return null;
        }
        try {
            return trimToNull(e.getAsString());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The one timeout covers both connecting and reading, and caching is off. For a non-2xx code
     * the body is still read from the error stream before an IOException carrying the status code
     * is thrown. The connection is disconnected on every path.
     */
    public static String fetchText(String url, int timeoutMs, int maxBodyBytes) throws IOException {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "text/plain, application/json");
            int code = conn.getResponseCode();
            // getErrorStream can return null when there is no error body; readText then returns
            // "".
            java.io.InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String body = readText(in, maxBodyBytes);
            if (code < 200 || code >= 300) {
                throw new IOException("lookup failed: " + code);
            }
            return body;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 and counts the limit in chars, not bytes, so a reply made of
     * multi-byte characters can take more bytes than maxBytes.
     */
    public static String readText(java.io.InputStream in, int maxBytes) throws IOException {
        if (in == null) {
            return "";
        }
        java.io.BufferedReader reader = null;
        try {
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            // The initial capacity is capped at 64, so a large limit does not allocate a large
            // buffer up front.
            StringBuilder sb = new StringBuilder(Math.min(maxBytes, 64));
            int c;
            // The length check runs first, so nothing more is read once the limit is reached; a
            // maxBytes of zero or less returns "" without reading.
            while (sb.length() < maxBytes && (c = reader.read()) != -1) {
                sb.append((char) c);
            }
            return sb.toString();
        } finally {
            // Closing the reader also closes the stream it wraps; the else branch closes the
            // stream directly if the reader was never built.
            if (reader != null) {
                reader.close();
            } else {
                in.close();
            }
        }
    }

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The signature matches fetchText, which lets IpResolver::fetchText serve as the default.
     */
    public interface HttpFetcher {
        String fetch(String url, int timeoutMs, int maxBodyBytes) throws IOException;
    }
}
