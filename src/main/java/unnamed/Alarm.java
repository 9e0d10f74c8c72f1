package unnamed;

import java.util.TimeZone;

/**
 * A cleaning timer as the schedule screen shows it: time in the phone's zone, seven day flags
 * (index 0 is Sunday, as in cron), the robot's timer id, on/off and fan power (-1 for none).
 */
public class Alarm {
    public int hour;
    public int minute;
    public final boolean[] days;
    public final long id;
    public boolean enabled;
    public final int fanPower;
    public AlarmChangeCallback changeListener;
    public AlarmToggleCallback toggleListener;

    public Alarm(int hour, int minute, boolean[] days, long id, boolean enabled, int fanPower) {
        this.hour = hour;
        this.minute = minute;
        this.days = days;
        this.id = id;
        this.enabled = enabled;
        this.fanPower = fanPower;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean[] getDays() {
        return days;
    }

    public long getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getFanPower() {
        return fanPower;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * A timer with no day set runs every day.
     */
    public boolean getRepeat() {
        for (boolean day : days) {
            if (day) return true;
        }
        return false;
    }

    public void setOnChangeListener(AlarmChangeCallback listener) {
        this.changeListener = listener;
    }

    public void setOnToggleListener(AlarmToggleCallback listener) {
        this.toggleListener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (toggleListener != null) toggleListener.onToggle(this);
    }

    public void setDay(int day, boolean on) {
        days[day] = on;
        if (changeListener != null) changeListener.onAlarmChanged(this);
    }

    public interface AlarmChangeCallback {
        void onAlarmChanged(Alarm alarm);
    }

    public interface AlarmToggleCallback {
        void onToggle(Alarm alarm);
    }
}
