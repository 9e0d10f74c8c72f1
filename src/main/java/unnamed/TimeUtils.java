package unnamed;

import java.util.TimeZone;

/**
 * The robot's timer string "minute hour * * days" (days "*" or a list like "1,3,5", 0 being
 * Sunday) and its conversion between time zones.
 */
public class TimeUtils {

    public static TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    public static AlarmSchedule parseSchedule(String cron) {
        String[] parts = cron.trim().split("\\s+");
        AlarmSchedule schedule = new AlarmSchedule();
        schedule.minute = Integer.parseInt(parts[0]);
        schedule.hour = Integer.parseInt(parts[1]);
        if (!parts[4].equals("*")) {
            for (String day : parts[4].split(",")) {
                schedule.setDay(Integer.parseInt(day) % 7, true);
            }
            schedule.repeat = true;
        }
        return schedule;
    }

    public static String formatSchedule(AlarmSchedule schedule) {
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (schedule.days[i]) days.append(days.length() > 0 ? "," : "").append(i);
        }
        return schedule.minute + " " + schedule.hour + " * * " + (days.length() > 0 ? days : "*");
    }

    /**
     * The schedule given in zone from, as the same moments in zone to; days move along when the
     * time passes midnight.
     */
    public static AlarmSchedule convertSchedule(TimeZone to, TimeZone from, AlarmSchedule schedule) {
        long now = System.currentTimeMillis();
        int minutes = schedule.hour * 60 + schedule.minute + (to.getOffset(now) - from.getOffset(now)) / 60000;
        int shift = Math.floorDiv(minutes, 24 * 60);
        minutes = Math.floorMod(minutes, 24 * 60);
        AlarmSchedule converted = new AlarmSchedule();
        converted.hour = minutes / 60;
        converted.minute = minutes % 60;
        for (int i = 0; i < 7; i++) {
            converted.setDay(Math.floorMod(i + shift, 7), schedule.days[i]);
        }
        converted.timeZone = to;
        converted.repeat = schedule.repeat;
        return converted;
    }

    public static AlarmSchedule toTimeZone(TimeZone to, AlarmSchedule schedule) {
        return convertSchedule(to, schedule.timeZone, schedule);
    }
}
