/*
 * Holds an immutable event made of a millisecond timestamp and a payload string. The map
 * constructor builds the payload as a URL query string. Equality and hashing use both fields, and
 * toString returns the payload.
 */
package unnamed;

import java.net.URLEncoder;
import java.util.Map;

public class TrackingEvent {
    public static final String logTag = LogTags.of(TrackingEvent.class);
    public final long timestamp;
    public final String payload;

    public TrackingEvent(long timestamp, String payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }

    public TrackingEvent(String payload) {
        this(System.currentTimeMillis(), payload);
    }

    /**
     * URLEncoder form-encodes spaces as '+', so those are rewritten to %20; a literal plus is
     * already encoded as %2B and stays unchanged. On failure the error is logged and an empty
     * string is returned.
     */
    public static String encodeParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.tag(logTag).log(e, "Cannot encode %s", param);
            return "";
        }
    }

    /**
     * Joins the encoded pairs in the map's iteration order, then drops the last character. {a="x
     * y", b="1"} gives ?a=x%20y&b=1, and an empty map gives an empty string because only the
     * leading ? is cut.
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder builder = new StringBuilder(100);
        builder.append('?');

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder
                    .append(encodeParam(entry.getKey()))
                    .append('=')
                    .append(encodeParam(entry.getValue()))
                    .append('&');
        }
        return builder.substring(0, builder.length()  - 1);
    }

    public TrackingEvent(Map<String, String> payload) {
        this(buildQuery(payload));
    }

    public String getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TrackingEvent.class != o.getClass()) return false;

        TrackingEvent that = (TrackingEvent) o;
        // Two events with equal payloads but different timestamps are not equal.
        return timestamp == that.timestamp && payload.equals(that.payload);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into an int the same way Long.hashCode does.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + payload.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getPayload();
    }

}
