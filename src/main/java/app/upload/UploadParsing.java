/*
 * Parses fields of a presigned upload response. resolveObjectKey prefers the explicit key and
 * otherwise rebuilds one from the upload URL path. parseIsoTimestampMillis turns an ISO-8601
 * timestamp into epoch milliseconds. Neither method throws: they signal failure with null and 0
 * respectively, and both use isBlank for null-or-whitespace checks.
 */
package app.upload;

import sdk.fingerprint.model.PresignedUpload;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

public final class UploadParsing {

    public static String resolveObjectKey(final PresignedUpload upload) {
        if (!isBlank(upload.objectKey)) {
            // A non-blank explicit key always wins, even when it is too long: a key over 512
            // characters returns null instead of falling back to the URL.
            return upload.objectKey.length() <= 512 ? upload.objectKey : null;
        }

        if (isBlank(upload.uploadUrl)) {
            return null;
        }

        // HttpUrl.parse returns null for text that is not an http or https URL, which ends the
        // lookup with null.
        final HttpUrl httpUrl = HttpUrl.parse(upload.uploadUrl);
        if (httpUrl == null) {
            return null;
        }

        // Fall back to the URL path (without the leading slash) as the object key
        final List<String> segments = httpUrl.pathSegments();
        final StringBuilder pathBuilder = new StringBuilder();
        // Joining segments with '/' leaves no leading slash. A URL whose path is only '/' gives a
        // single empty segment, which the blank check below rejects.
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                pathBuilder.append('/');
            }
            pathBuilder.append(segments.get(i));
        }
        final String path = pathBuilder.toString();

        if (isBlank(path) || path.length() > 512) {
            return null;
        }
        return path;
    }

    /**
     * Returns 0 for blank, malformed or unsupported input, so a failure looks the same as the
     * epoch itself.
     */
    public static long parseIsoTimestampMillis(final String isoTimestamp) {
        if (isBlank(isoTimestamp)) {
            return 0L;
        }

        final String raw = isoTimestamp.trim();
        final int tIndex = raw.indexOf('T');
        final int dotIndex = raw.indexOf('.', tIndex + 1);
        String candidate = raw;

        // Normalize the fractional seconds to exactly three digits
        if (dotIndex >= 0) {
            final int tzIndex;
            if (raw.endsWith("Z")) {
                tzIndex = raw.length() - 1;
            } else {
                // Without a trailing Z, the offset starts at the last '+' or '-'. If a fractional
                // time has no offset, this finds a date hyphen before the 'T', and the input is
                // then treated as unparseable.
                final int tzPlus = raw.lastIndexOf('+');
                final int tzMinus = raw.lastIndexOf('-');
                tzIndex = Math.max(tzPlus, tzMinus);
            }

            if (tzIndex > dotIndex + 1 && tzIndex > tIndex) {
                final String fractional = raw.substring(dotIndex + 1, tzIndex);
                boolean onlyDigits = true;
                for (int i = 0; i < fractional.length(); i++) {
                    if (!Character.isDigit(fractional.charAt(i))) {
                        onlyDigits = false;
                        break;
                    }
                }
                if (onlyDigits) {
                    // Pads or truncates the fraction to the three digits SSS expects, so '.5'
                    // becomes '.500' and '.123456' becomes '.123'. Extra precision is dropped, not
                    // rounded.
                    final String normalizedFraction = (fractional + "000").substring(0, 3);
                    candidate = raw.substring(0, dotIndex + 1)
                        + normalizedFraction
                        + raw.substring(tzIndex);
                } else {
                    candidate = null;
                }
            } else {
                candidate = null;
            }
        }
        if (candidate == null) {
            return 0L;
        }

        // Convert "Z" and "+hh:mm" offsets to the "+hhmm" form SimpleDateFormat expects
        String normalized = candidate;
        if (normalized.endsWith("Z")) {
            normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
        } else if (normalized.matches(".*[+-]\\d{2}:\\d{2}$")) {
            // Removes the colon three characters from the end, so '+02:00' becomes '+0200'.
            final int split = normalized.length() - 3;
            normalized = normalized.substring(0, split) + normalized.substring(split + 1);
        }

        final String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ"
        };

        // Strict mode rejects out-of-range fields. The ParsePosition check rejects trailing text
        // that parse would otherwise ignore.
        for (final String pattern : patterns) {
            final SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setLenient(false);
            final ParsePosition parsePosition = new ParsePosition(0);
            final Date parsed = parser.parse(normalized, parsePosition);
            if (parsed != null && parsePosition.getIndex() == normalized.length()) {
                return parsed.getTime();
            }
        }
        return 0L;
    }

    public static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }
}
