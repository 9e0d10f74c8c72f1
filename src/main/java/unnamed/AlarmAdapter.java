/*
 * Fills a list with one alarm_row per Alarm. getView inflates a row or reuses one, writes the
 * timer's time and switch states, and wires each control to that row's Alarm. Toggles and day
 * changes go straight into the Alarm, whose own listeners then fire. Edit and delete are reported
 * by position to the callbacks set here, which must be set before any row's button is pressed.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.briroto.xiaomi.R;

import java.util.ArrayList;

/**
 * A row per timer: its time, its seven days, the on/off switch, edit and delete.
 */
public class AlarmAdapter extends BaseAdapter {
    /**
     * The order matters: DAY_IDS[i] shows Alarm.days[i], so index 0 must be the Sunday button.
     */
    public static final int[] DAY_IDS = {R.id.alarm_day_0, R.id.alarm_day_1, R.id.alarm_day_2, R.id.alarm_day_3, R.id.alarm_day_4, R.id.alarm_day_5, R.id.alarm_day_6};
    public final ArrayList<Alarm> alarms;
    public final Context context;
    public ItemEditCallback editListener;
    public ItemDeleteCallback deleteListener;

    public AlarmAdapter(ArrayList<Alarm> alarms, Context context) {
        this.alarms = alarms;
        this.context = context;
    }

    public void setOnItemEditListener(ItemEditCallback listener) {
        this.editListener = listener;
    }

    public void setOnItemDeleteListener(ItemDeleteCallback listener) {
        this.deleteListener = listener;
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a timer when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Android hands back scrolled-off rows as convertView, so a row may still carry listeners
        // bound to another Alarm.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.alarm_row, parent, false);
        final Alarm alarm = alarms.get(position);
        ((TextView) row.findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d", alarm.getHour(), alarm.getMinute()));
        CompoundButton enabled = row.findViewById(R.id.alarm_enabled);
        // The old listener is removed before setChecked. Otherwise restoring the state would call
        // setEnabled on the previous row's Alarm, or fire the toggle callback for a change the
        // user never made.
        enabled.setOnCheckedChangeListener(null);
        enabled.setChecked(alarm.isEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                alarm.setEnabled(checked);
            }
        });
        for (int i = 0; i < 7; i++) {
            // This is a final copy of the loop index, captured by the listener below. Each of the
            // seven buttons writes its own day.
            final int day = i;
            CompoundButton dayButton = row.findViewById(DAY_IDS[i]);
            dayButton.setOnCheckedChangeListener(null);
            dayButton.setChecked(alarm.getDays()[i]);
            dayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    alarm.setDay(day, checked);
                }
            });
        }
        row.findViewById(R.id.alarm_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time. Rebinding on every getView keeps it
                // matched to the row's current place in the list.
                editListener.onItemEdit(position);
            }
        });
        row.findViewById(R.id.alarm_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onItemDelete(position);
            }
        });
        return row;
    }

    public interface ItemEditCallback {
        void onItemEdit(int i);
    }

    public interface ItemDeleteCallback {
        void onItemDelete(int i);
    }
}
