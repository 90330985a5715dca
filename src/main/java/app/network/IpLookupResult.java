/*
 * Holds an IP address and a location in volatile fields, so a value written on one thread is seen
 * by readers on other threads.
 */
package app.network;

public final class IpLookupResult {
    public volatile String ipAddress;
    public volatile String location;

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
