package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the analytics service's session (an outside service): it queues the hits
 * handed to it, and a() dispatches them, here by dropping them, since no analytics server exists.
 */
public class DeviceSession {
    private final ClientConfig config;
    private final TrackerConfig tracker;
    private final List<Map<String, Object>> queue = new ArrayList<Map<String, Object>>();
    private Object optOut;
    private long dispatchInterval;
    private String userId;

    public DeviceSession(ClientConfig config, TrackerConfig tracker) {
        this.config = config;
        this.tracker = tracker;
    }

    synchronized void send(Map<String, Object> hit) { queue.add(hit); }

    /** Dispatches the queued hits. */
    public synchronized void a() { queue.clear(); }

    public void m(Object optOut) { this.optOut = optOut; }
    public void setDispatchInterval(long dispatchInterval) { this.dispatchInterval = dispatchInterval; }
    public void setUserId(String userId) { this.userId = userId; }
}
