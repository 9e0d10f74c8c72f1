package unnamed;

import org.json.JSONObject;

/**
 * One request to the tracker: its URL, the JSON body of a batch (null for a single event) and how
 * many events it carries.
 */
public class ApiRequest {
    public final String url;
    public final JSONObject body;
    public final int eventCount;

    public ApiRequest(String url) {
        this(url, null, 1);
    }

    public ApiRequest(String url, JSONObject body, int eventCount) {
        this.url = url;
        this.body = body;
        this.eventCount = eventCount;
    }
}
