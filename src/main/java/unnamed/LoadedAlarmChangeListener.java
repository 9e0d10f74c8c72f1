/*
 * Saves an entry to the device when it reports a change after a load. Its time, days, zone and
 * repeat are copied into a schedule and sent with the enabled flag and fan value, without a
 * reload.
 */
package unnamed;

public class LoadedAlarmChangeListener implements Alarm.AlarmChangeCallback {
    public final ShowAlarmsTask showTask;

    public LoadedAlarmChangeListener(ShowAlarmsTask showAlarmsTask) {
        this.showTask = showAlarmsTask;
    }

    @Override
    public void onAlarmChanged(Alarm alarm) {
        final AlarmSchedule schedule = new AlarmSchedule();
        schedule.hour = alarm.getHour();
        schedule.minute = alarm.getMinute();
        for (int i2 = 0; i2 < 7; i2++) {
            schedule.setDay(i2, alarm.getDays()[i2]);
        }
        schedule.timeZone = alarm.getTimeZone();
        schedule.repeat = alarm.getRepeat();

        this.showTask.loader.fragment.saveAlarm(schedule, alarm.isEnabled(), alarm.getId(), false, alarm.getFanPower());
    }
}
