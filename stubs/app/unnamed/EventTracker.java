package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain stand-in for the analytics service's tracker (an outside service). It builds screen and
 * event hits and hands each to the DeviceSession given; with no session (the app never gets one,
 * see MainNavHelper.getRobotClient) a hit goes nowhere.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();
    private DeviceSession defaultSession;

    /** track() under the name the signature and debugger checks' reports and getRobotClient call. */
    public static EventTracker d() { return INSTANCE; }
    public static EventTracker track() { return INSTANCE; }

    /** The tracker's dispatcher: a(session) makes that session the default one. */
    public EventTracker a() { return this; }
    public void a(DeviceSession session) { defaultSession = session; }

    /** event() under the name the signature and debugger checks' reports call. */
    public EventBuilder b(String category, String action) { return event(category, action); }
    public EventBuilder event(String category, String action) { return new EventBuilder(category, action); }
    public TrackerBuilder screen(String path) { return new TrackerBuilder(path); }

    /** A hit under construction; send hands it to the session, or to the default one. */
    static class Hit {
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        void put(String key, Object value) { fields.put(key, value); }

        void send(DeviceSession session) {
            DeviceSession target = session != null ? session : INSTANCE.defaultSession;
            if (target != null) target.send(fields);
        }
    }

    public static class TrackerBuilder extends Hit {
        TrackerBuilder(String path) { put("path", path); }
        public void title(String title) { put("title", title); }
        public void setAction(String action) { put("action", action); }
        public void with(DeviceSession session) { send(session); }
    }

    /**
     * d, e and c are name, value and with under the names the signature and debugger checks'
     * reports call.
     */
    public static class EventBuilder extends Hit {
        EventBuilder(String category, String action) { put("category", category); put("action", action); }
        public void d(String label) { put("label", label); }
        public void name(String label) { d(label); }
        public void e(float value) { put("value", value); }
        public void value(float value) { e(value); }
        public void c(DeviceSession session) { send(session); }
        public void with(DeviceSession session) { send(session); }
    }
}
