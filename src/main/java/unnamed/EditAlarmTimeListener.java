/*
 * Applies a time picked for an existing entry. The entry at index is rebuilt with the new hour and
 * minute and keeps its days, id and fan value, but it is always enabled. The rebuilt entry goes
 * back into the shared list, the list view gets a fresh adapter whose callbacks are the Edit
 * listeners, and the timer is saved. The save passes refresh true, so the spinner shows and the
 * list is reloaded from the device after the send. For example, an entry at 7:30 picked to 8:15
 * keeps its id and is sent as 8:15.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Iterator;

public class EditAlarmTimeListener implements TimePickerDialog.OnTimeSetListener {
    public final ScheduleFragment fragment;
    public final ArrayList<Alarm> alarms;
    public final int index;
    public final View view;
    public final ListView listView;

    public EditAlarmTimeListener(ScheduleFragment scheduleFragment, ArrayList<Alarm> alarms, int index, View view, ListView listView) {
        this.fragment = scheduleFragment;
        this.alarms = alarms;
        this.index = index;
        this.view = view;
        this.listView = listView;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        final Alarm alarm = new Alarm(hour,
                minute,
                this.alarms.get(this.index).getDays(),
                this.alarms.get(this.index).getId(),
                true,
                this.alarms.get(this.index).getFanPower());

        this.alarms.set(this.index, alarm);
        final AlarmAdapter alarmAdapter = new AlarmAdapter(this.alarms, this.fragment.getContext());

        final Iterator<Alarm> it = this.alarms.iterator();
        while (it.hasNext()) {
            // Every entry, not just the edited one, now reports its changes through this listener.
            it.next().setOnChangeListener(new EditAlarmChangeListener(this));
        }
        alarmAdapter.setOnItemEditListener(new EditAlarmItemEditListener(this));
        alarmAdapter.setOnItemDeleteListener(new EditAlarmItemDeleteListener(this));

        this.listView.setAdapter(alarmAdapter);

        final AlarmSchedule schedule = new AlarmSchedule();
        schedule.hour = alarm.getHour();
        schedule.minute = alarm.getMinute();
        for (int i2 = 0; i2 < 7; i2++) {
            schedule.setDay(i2, alarm.getDays()[i2]);
        }
        schedule.timeZone = alarm.getTimeZone();
        schedule.repeat = alarm.getRepeat();

        this.fragment.saveAlarm(schedule, alarm.isEnabled(), alarm.getId(), true, alarm.getFanPower());
    }
}
