/*
 * Turns a picked time into a new timer. The entry gets no days, the current time in milliseconds
 * as its id, enabled on and fan value -1. It is appended to the fragment's shared list and saved
 * to the device without a reload. The list view then gets a new adapter over the whole list, and
 * every entry's change callback and the item edit and delete callbacks are routed through this
 * listener's fragment.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TimePicker;

import de.briroto.xiaomi.R;

import java.util.Date;

public class NewAlarmTimeListener implements TimePickerDialog.OnTimeSetListener {
    public final AddAlarmClickListener clickListener;
    public final View view;

    public NewAlarmTimeListener(AddAlarmClickListener addAlarmClickListener, View view) {
        this.clickListener = addAlarmClickListener;
        this.view = view;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        final Alarm alarm = new Alarm(hour,
                minute,
                new boolean[]{false, false, false, false, false, false, false},
                new Date().getTime(),
                true,
                -1);

        // Appending before the adapter is built makes the new entry visible at once, but it stays
        // unsorted until the next load sorts the list.
        clickListener.fragment.alarms.add(alarm);

        final AlarmAdapter alarmAdapter = new AlarmAdapter(clickListener.fragment.alarms, clickListener.fragment.getContext());

        for (final Alarm item : clickListener.fragment.alarms) {
            item.setOnChangeListener(new NewAlarmChangeListener(this));
        }
        alarmAdapter.setOnItemEditListener(new NewAlarmItemEditListener(this));
        alarmAdapter.setOnItemDeleteListener(new NewAlarmItemDeleteListener(this));

        clickListener.listView.setAdapter(alarmAdapter);

        final AlarmSchedule schedule = new AlarmSchedule();
        schedule.hour = alarm.getHour();
        schedule.minute = alarm.getMinute();
        for (int i2 = 0; i2 < 7; i2++) {
            schedule.setDay(i2, false);
        }
        schedule.timeZone = alarm.getTimeZone();
        schedule.repeat = alarm.getRepeat();

        clickListener.fragment.saveAlarm(schedule, alarm.isEnabled(), alarm.getId(), false, alarm.getFanPower());

        // The list now holds at least one entry.
        clickListener.fragment.rootView.findViewById(R.id.alarms_empty_view).setVisibility(View.INVISIBLE);
    }
}
