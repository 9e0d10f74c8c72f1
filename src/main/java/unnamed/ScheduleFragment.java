/*
 * Shows the robot's timers in a swipe-to-refresh list and keeps them in step with the device. A
 * load runs AlarmLoader on a new thread; it calls fetchAlarms and posts ShowAlarmsTask to the main
 * looper, which fills the shared alarms list and attaches an adapter. The add button, the time
 * pickers and the item callbacks call editAlarm, saveAlarm and deleteAlarmOnServer. These send UDP
 * requests on their own threads and post onRefresh back when a reload is wanted. The static
 * hasFanPower and deviceTimeZone are set by fetchAlarms and read by saveAlarm when it builds
 * requests.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the robot's cleaning timers. They are fetched from and saved to the device in
 * NavMainActivity.currentRobot over UDP requests.
 */
public class ScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set for each parsed timer, so the last entry read decides it. When true, saveAlarm wraps the
     * fan value as {"fan_power": n}; otherwise it sends the bare number.
     */
    public static boolean hasFanPower = false;
    /**
     * Zone reported by get_timezone, or TimeUtils' default when that request fails. It is null
     * until fetchAlarms has run.
     */
    public static TimeZone deviceTimeZone;
    /**
     * One list instance shared with loaders, show tasks and pickers. ShowAlarmsTask replaces its
     * contents after a successful load, NewAlarmTimeListener appends to it, and adapter positions
     * index into it for edit and delete.
     */
    public final ArrayList<Alarm> alarms = new ArrayList<>();
    /**
     * Assigned in onCreateView; loadAlarms and saveAlarm touch it, so they need the view to exist.
     */
    public SwipeRefreshLayout refreshLayout;
    public View rootView;
    public ListView alarmList;
    public Host host;

    /**
     * Static entry for the delete callbacks; i is an index into the fragment's alarms list.
     */
    public static void removeAlarm(ScheduleFragment fragment, int i) {
        fragment.deleteAlarmOnServer(i);
    }

    public static TimeZone getDeviceTimeZone() {
        return deviceTimeZone;
    }

    public static SwipeRefreshLayout getRefreshLayout(ScheduleFragment fragment) {
        return fragment.refreshLayout;
    }

    /**
     * Opens a framework TimePickerDialog at the given time, or at 0:00 when timeOfDay is null, as
     * for a new alarm. The picked hour and minute go to onTimeSetListener.
     */
    public static void showTimePicker(FragmentManager fragmentManager, TimeOfDay timeOfDay, TimePickerDialog.OnTimeSetListener onTimeSetListener, boolean is24HourView, Context context) {
        new TimePickerDialog(context, onTimeSetListener, timeOfDay == null ? 0 : timeOfDay.hour, timeOfDay == null ? 0 : timeOfDay.minute, is24HourView).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host stays unset when the context does not implement Host.
        if (context instanceof Host) host = (Host) context;
    }

    @Override
    public void onRefresh() {
        // Reloads into the fragment's own list with the views kept from onCreateView.
        loadAlarms(alarms, rootView, alarmList);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        final DeviceSession client = MainNavHelper.getRobotClient();

        // Screen tracking is best effort; any exception from building the event is dropped so
        // creation goes on.
        try {
            final EventTracker.TrackerBuilder builder = EventTracker.track().screen("/ScheduleFragment");
            builder.title("Schedule");
            builder.with(client);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.fragment_schedule_list, viewGroup, false);

        final ListView scheduleList = view.findViewById(R.id.alarms_list);

        this.rootView = view;
        this.alarmList = scheduleList;

        // This must be assigned before loadAlarms below, which switches its spinner on at once.
        this.refreshLayout = view.findViewById(R.id.refreshlayout);
        this.refreshLayout.setOnRefreshListener(this);

        loadAlarms(alarms, view, this.alarmList);

        // Add alarm button
        view.findViewById(R.id.alarm_add_alarm).setOnClickListener(new AddAlarmClickListener(this, this.alarmList));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Sends del_timer for entry i on a new thread, then posts onRefresh to the main looper, so the
     * list is reloaded from the device whether or not the send succeeded. onRefresh touches views,
     * hence the post. Entry i is read on that thread, so index i must still name the same entry
     * when the thread runs.
     */
    public final void deleteAlarmOnServer(int i) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                try {
                    // Ids go out as strings, as in set_timer and upd_timer.
                    jsonArray.put(String.valueOf(alarms.get(i).getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try (DatagramSocket socket = new DatagramSocket()) {
                    RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "del_timer", jsonArray));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the given list from the device and reports success. It first asks get_timezone and
     * falls back to TimeUtils' default zone on any error, then asks get_timer and turns each
     * result entry into an Alarm. On an error in the timer part it returns false, and the list may
     * hold its old entries or only part of the new ones. AlarmLoader passes a copy, so the shared
     * list is untouched until ShowAlarmsTask applies the result.
     */
    public boolean fetchAlarms(ArrayList<Alarm> alarms) {
        boolean success = true;

        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            int i = 0;

            datagramSocket.setReuseAddress(true);

            // Get the current device timezone
            {
                try {
                    RobotProtocol.sendPacket(datagramSocket, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_timezone", null));
                    // The reply is decoded with the robot's token bytes; 2000 is the timeout
                    // argument given to receivePacket.
                    byte[] payload = PacketCodec.decode(RobotProtocol.receivePacket(datagramSocket, 2000), NavMainActivity.currentRobot.getToken().getBytes()).payload;

                    JSONArray timezoneArray = new JSONObject(new String(payload)).getJSONArray("result");
                    String tz = timezoneArray.getString(0);

                    // TimeZone.getTimeZone returns GMT for an unknown name instead of throwing, so
                    // the fallback below is not taken in that case.
                    deviceTimeZone = TimeZone.getTimeZone(tz);
                } catch (Exception e) {
                    deviceTimeZone = TimeUtils.getDefaultTimeZone();
                    e.printStackTrace();
                }
            }

            RobotProtocol.sendPacket(datagramSocket, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_timer", null));
            byte[] payload = PacketCodec.decode(RobotProtocol.receivePacket(datagramSocket, 2000), NavMainActivity.currentRobot.getToken().getBytes()).payload;

            JSONArray alarmsArray = new JSONObject(new String(payload)).getJSONArray("result");
            // The list is cleared only after the timer reply has parsed, so a failed request
            // leaves its previous entries.
            alarms.clear();

            // Each entry is read as [id, "on" or "off", [schedule string, [action, fan value]]],
            // where the inner part has the same shape as the job saveAlarm builds.
            while (i < alarmsArray.length()) {
                JSONArray alarmArray = alarmsArray.getJSONArray(i);

                // The parsed schedule passes through TimeUtils.convertSchedule with the phone's
                // default zone and deviceTimeZone before its hour, minute and days are used.
                final AlarmSchedule schedule = TimeUtils.convertSchedule(new GregorianCalendar().getTimeZone(), deviceTimeZone, TimeUtils.parseSchedule(alarmArray.getJSONArray(2).getString(0)));

                final Alarm alarm;
                // A JSONObject in the fan slot means the {"fan_power": n} form. Otherwise optInt
                // reads the slot as a number and gives -1 when it is absent or not numeric, for
                // example the "" that saveAlarm sends for no fan setting.
                if (alarmArray.getJSONArray(2).getJSONArray(1).get(1) instanceof JSONObject) {
                    // fan power supported
                    hasFanPower = true;
                    alarm = new Alarm(
                            schedule.hour,
                            schedule.minute,
                            schedule.days,
                            alarmArray.getLong(0),
                            alarmArray.getString(1).equals("on"),
                            alarmArray.getJSONArray(2).getJSONArray(1).getJSONObject(1).getInt("fan_power"));
                } else {
                    hasFanPower = false;
                    alarm = new Alarm(
                            schedule.hour,
                            schedule.minute,
                            schedule.days,
                            alarmArray.getLong(0),
                            alarmArray.getString(1).equals("on"),
                            alarmArray.getJSONArray(2).getJSONArray(1).optInt(1, -1));
                }
                alarms.add(alarm);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Opens the picker at the alarm's current time. On a pick, the listener replaces entry i in
     * alarms.
     */
    public void editAlarm(View view, ArrayList<Alarm> alarms, int i, ListView listView) {
        // The listener gets the same list and index, so both must still refer to the tapped entry
        // when the time is picked.
        showTimePicker(getActivity().getSupportFragmentManager(),
                new TimeOfDay(alarms.get(i).getHour(), alarms.get(i).getMinute()),
                new EditAlarmTimeListener(this, alarms, i, view, listView),
                DateFormat.is24HourFormat(getActivity()),
                getContext());
    }

    /**
     * Shows the spinner, then fetches on a new thread through AlarmLoader, which posts the display
     * and the spinner reset back to the main looper. This must run on the main thread after
     * onCreateView, since it touches refreshLayout.
     */
    public final void loadAlarms(final ArrayList<Alarm> alarms, final View view, final ListView listView) {
        refreshLayout.setRefreshing(true);
        new Thread(new AlarmLoader(this, alarms, view, listView)).start();
    }

    /**
     * Sends one timer to the device on a new thread: set_timer with the schedule, then upd_timer
     * with "on" or "off" on the same socket. With refresh true, the spinner shows first and
     * onRefresh is posted after the sends; with false, the local list is left as it is. A fanPower
     * of -1 means no fan setting.
     */
    public void saveAlarm(final AlarmSchedule schedule, final boolean enabled, final long id, final boolean refresh, final int fanPower) {
        if (refresh) {
            refreshLayout.setRefreshing(true);
        }
        {
            // Timers read with {"fan_power": n} (hasFanPower) are saved the same way
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject timer = new JSONObject();
                    JSONArray params = new JSONArray();
                    JSONArray event = new JSONArray();
                    JSONArray job = new JSONArray();
                    JSONArray action = new JSONArray();

                    try {
                        // enable push
                        timer.put("enable_push", "0");

                        // enable timer
                        timer.put("enable_timer", enabled ? "1" : "0");
                        // disable turning off, enable turning on
                        timer.put("enable_timer_off", "0");
                        timer.put("enable_timer_on", "1");

                        // timer id
                        timer.put("identify", String.valueOf(id));

                        // commands on timer end
                        timer.put("off_method", "");
                        timer.put("off_param", "off");
                        timer.put("off_time", TimeUtils.formatSchedule(TimeUtils.toTimeZone(getDeviceTimeZone(), schedule)));

                        // commands on timer start
                        timer.put("on_method", "start_clean");
                        timer.put("on_param", "on");
                        timer.put("on_time", TimeUtils.formatSchedule(TimeUtils.toTimeZone(getDeviceTimeZone(), schedule)));
                        // The action is ["start_clean", fan]. For example, it is ["start_clean",
                        // {"fan_power": 60}] when hasFanPower is set, ["start_clean", 60]
                        // otherwise, and ["start_clean", ""] for fanPower -1.
                        action.put("start_clean");
                        if (fanPower == -1) {
                            action.put("");
                        } else {
                            action.put(hasFanPower ? new JSONObject().put("fan_power", fanPower) : fanPower);
                        }
                        // The schedule goes through TimeUtils.toTimeZone with deviceTimeZone
                        // before it is formatted.
                        job.put(TimeUtils.formatSchedule(TimeUtils.toTimeZone(getDeviceTimeZone(), schedule)));
                        job.put(action);

                        // event json
                        event.put(String.valueOf(id));
                        event.put(job);

                        // params ends up as [[id, [schedule, action]]], one event for this timer.
                        params.put(event);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try (DatagramSocket socket = new DatagramSocket()) {
                        RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "set_timer", params));
                        // The enabled state is sent apart from the schedule, as upd_timer with
                        // [id, "on" or "off"].
                        JSONArray array2 = new JSONArray();
                        array2.put(String.valueOf(id));
                        array2.put(!enabled ? "off" : "on");
                        try {
                            RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "upd_timer", array2));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }

                    // Refresh on the main looper, as the delete does
                    if (refresh) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onRefresh();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Marker type; onAttach keeps the context in host when it implements this.
     */
    public interface Host {
    }

    /**
     * Hour and minute handed to showTimePicker as the picker's start time.
     */
    public static class TimeOfDay {
        public int hour;
        public int minute;

        public TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }
    }

}
