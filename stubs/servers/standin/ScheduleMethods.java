package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the robot's consumables, cleaning records and timers (the status, history
 * and schedule screens' methods), answering from the fields below, which the commands change.
 */
public class ScheduleMethods implements RobotStandIn.Methods {
    // get_consumable, in seconds of work; reset_consumable sets one to 0
    public volatile int mainBrushWorkTime, sideBrushWorkTime, filterWorkTime, sensorDirtyTime;
    /** Cleaning records [begin, end, duration s, area mm², error, complete]; the summary sums them. */
    public final List<JSONArray> records = Collections.synchronizedList(new ArrayList<JSONArray>());
    /** Timers [id, "on" or "off", [cron "minute hour * * days", [method, param]]]. */
    public final List<JSONArray> timers = Collections.synchronizedList(new ArrayList<JSONArray>());
    public volatile String timezone;

    public ScheduleMethods() {
        reset();
    }

    /** Back to the state the robot starts with: worn consumables, two records, one timer. */
    public void reset() {
        // These work times change only through reset_consumable or reset. A real robot's
        // consumable counters grow while it cleans.
        mainBrushWorkTime = 360000;
        sideBrushWorkTime = 180000;
        filterWorkTime = 540000;
        sensorDirtyTime = 36000;
        timezone = "Europe/Berlin";
        records.clear();
        timers.clear();
        // The cleaning records are only the ones seeded here. Cleans started through app_start or
        // app_zoned_clean add none, unlike a real robot, which logs each clean it finishes.
        records.add(new JSONArray().put(1700000000).put(1700002400).put(2400).put(32500000).put(0).put(1));
        records.add(new JSONArray().put(1700600000).put(1700601500).put(1500).put(18750000).put(0).put(1));
        timers.add(new JSONArray().put("1700000000000").put("on")
                .put(new JSONArray().put("30 9 * * 1,3,5").put(new JSONArray().put("start_clean").put(""))));
    }


    @Override
    public Object answer(RobotStandIn robot, String method, Object params) throws Exception {
        JSONArray args = params instanceof JSONArray ? (JSONArray) params : new JSONArray();
        switch (method) {
            case "get_consumable":
                return new JSONArray().put(new JSONObject().put("main_brush_work_time", mainBrushWorkTime)
                        .put("side_brush_work_time", sideBrushWorkTime).put("filter_work_time", filterWorkTime)
                        .put("sensor_dirty_time", sensorDirtyTime));
            case "reset_consumable":
                String name = args.getString(0);
                if (name.equals("main_brush_work_time")) mainBrushWorkTime = 0;
                if (name.equals("side_brush_work_time")) sideBrushWorkTime = 0;
                if (name.equals("filter_work_time")) filterWorkTime = 0;
                if (name.equals("sensor_dirty_time")) sensorDirtyTime = 0;
                return ok();
            case "get_clean_summary": {
                long seconds = 0, area = 0;
                JSONArray ids = new JSONArray();
                synchronized (records) {
                    for (JSONArray record : records) {
                        seconds += record.getLong(2);
                        area += record.getLong(3);
                        ids.put(record.getLong(0));
                    }
                }
                return new JSONArray().put(seconds).put(area).put(records.size()).put(ids);
            }
            case "get_clean_record": {
                JSONArray found = new JSONArray();
                synchronized (records) {
                    for (JSONArray record : records) {
                        if (record.getLong(0) == args.getLong(0)) found.put(record);
                    }
                }
                return found;
            }
            case "get_timezone":
                return new JSONArray().put(timezone);
            case "get_timer":
                synchronized (timers) {
                    return new JSONArray(timers);
                }
            case "set_timer": {
                JSONArray timer = args.getJSONArray(0);
                synchronized (timers) {
                    timers.remove(find(timer.getString(0)));
                    timers.add(new JSONArray().put(timer.getString(0)).put("on").put(timer.getJSONArray(1)));
                }
                return ok();
            }
            case "upd_timer": {
                JSONArray timer = find(args.getString(0));
                if (timer != null) timer.put(1, args.getString(1));
                return ok();
            }
            case "del_timer":
                timers.remove(find(args.getString(0)));
                return ok();
            default:
                return null;
        }
    }

    /** The timer with that id, or null. */
    public JSONArray find(String id) {
        synchronized (timers) {
            for (JSONArray timer : timers) {
                if (timer.optString(0).equals(id)) return timer;
            }
        }
        return null;
    }

    private static JSONArray ok() {
        return new JSONArray().put("ok");
    }
}
