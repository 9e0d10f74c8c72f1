/*
 * Handles a change reported by an entry shown after an edit. A null alarm asks for a full reload,
 * and any failure of that reload is dropped. Otherwise the entry's time, days, zone, repeat,
 * enabled flag and fan value are saved to the device without a reload, and the empty-state text is
 * then shown or hidden by the list's size.
 */
package unnamed;

import android.view.View;

import de.briroto.xiaomi.R;

public class EditAlarmChangeListener implements Alarm.AlarmChangeCallback {
    public final EditAlarmTimeListener timeListener;

    public EditAlarmChangeListener(EditAlarmTimeListener editAlarmTimeListener) {
        this.timeListener = editAlarmTimeListener;
    }

    @Override
    public void onAlarmChanged(Alarm alarm) {
        if (alarm == null) {
            // Reload all alarms
            try {
                this.timeListener.fragment.onRefresh();
            } catch (Exception ignored) {
            }
            return;
        }

        final AlarmSchedule schedule = new AlarmSchedule();
        schedule.hour = alarm.getHour();
        schedule.minute = alarm.getMinute();
        // Days are copied by index 0 to 6, one flag for each of the seven slots.
        for (int i2 = 0; i2 < 7; i2++) {
            schedule.setDay(i2, alarm.getDays()[i2]);
        }
        schedule.timeZone = alarm.getTimeZone();
        schedule.repeat = alarm.getRepeat();

        this.timeListener.fragment.saveAlarm(schedule, alarm.isEnabled(), alarm.getId(), false, alarm.getFanPower());

        if (this.timeListener.alarms.size() > 0) {
            this.timeListener.view.findViewById(R.id.alarms_empty_view).setVisibility(View.INVISIBLE);
        } else {
            this.timeListener.view.findViewById(R.id.alarms_empty_view).setVisibility(View.VISIBLE);
        }
    }
}
