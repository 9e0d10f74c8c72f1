/*
 * Orders alarms by hour, then by minute, and ignores days and ids, so 6:45 sorts before 7:05 and
 * equal times compare as 0. ShowAlarmsTask sorts with it before display, and the constructor
 * argument is not kept.
 */
package unnamed;

import java.util.Comparator;

public class AlarmTimeComparator implements Comparator<Alarm> {
    @SuppressWarnings("unused")
    public AlarmTimeComparator(ShowAlarmsTask ignored) {
    }

    @Override
    public int compare(Alarm alarm, Alarm alarm2) {
        if (alarm.getHour() > alarm2.getHour()) {
            return 1;
        }
        if (alarm.getHour() < alarm2.getHour()) {
            return -1;
        }
        if (alarm.getMinute() > alarm2.getMinute()) {
            return 1;
        }
        if (alarm.getMinute() < alarm2.getMinute()) {
            return -1;
        }
        return 0;
    }
}
