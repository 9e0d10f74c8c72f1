package unnamed;

import java.util.TimeZone;

/**
 * Hour, minute and day flags (index 0 is Sunday) of a timer in timeZone; repeat is false when no
 * day is set, which the robot runs every day.
 */
public class AlarmSchedule {
    public int hour;
    public int minute;
    public boolean[] days = new boolean[7];
    public TimeZone timeZone;
    public boolean repeat;

    public void setDay(int day, boolean on) {
        days[day] = on;
    }
}
