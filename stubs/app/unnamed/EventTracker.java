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

    public static EventTracker d() { return INSTANCE; }
    public static EventTracker create() { return INSTANCE; }
    public static EventTracker track() { return INSTANCE; }
    public static EventTracker builder() { return INSTANCE; }
    public static EventTracker getInstance() { return INSTANCE; }

    /** The tracker's dispatcher: a(session) makes that session the default one. */
    public EventTracker a() { return this; }
    public void a(DeviceSession session) { defaultSession = session; }

    public EventBuilder b(String category, String action) { return event(category, action); }
    public EventBuilder event(String category, String action) { return new EventBuilder(category, action); }
    public TrackerBuilder setPath(String path) { return new TrackerBuilder(path); }
    public TrackerBuilder screen(String path) { return setPath(path); }
    public TrackerBuilder path(String path) { return setPath(path); }
    public ScreenEvent createEvent(String path) { return new ScreenEvent(path); }

    /** A hit under construction; send hands it to the session, or to the default one. */
    static class Hit {
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        void put(String key, Object value) { fields.put(key, value); }

        public void send(DeviceSession session) {
            DeviceSession target = session != null ? session : INSTANCE.defaultSession;
            if (target != null) target.send(fields);
        }
    }

    public static class TrackerBuilder extends Hit {
        TrackerBuilder(String path) { put("path", path); }
        public void setTitle(String title) { put("title", title); }
        public void title(String title) { setTitle(title); }
        public void setName(String title) { setTitle(title); }
        public void name(String title) { setTitle(title); }
        public void setAction(String action) { put("action", action); }
        public void with(DeviceSession session) { send(session); }
        public void setSession(DeviceSession session) { send(session); }
        public void attachSession(DeviceSession session) { send(session); }
    }

    public static class ScreenEvent extends TrackerBuilder {
        ScreenEvent(String path) { super(path); }
        public void track(DeviceSession session) { send(session); }
    }

    public static class EventBuilder extends Hit {
        EventBuilder(String category, String action) { put("category", category); put("action", action); }
        public void d(String label) { put("label", label); }
        public void name(String label) { d(label); }
        public void setLabel(String label) { d(label); }
        public void e(float value) { put("value", value); }
        public void value(float value) { e(value); }
        public void setValue(float value) { e(value); }
        public void c(DeviceSession session) { send(session); }
        public void with(DeviceSession session) { send(session); }
        public void attachSession(DeviceSession session) { send(session); }
    }
}
