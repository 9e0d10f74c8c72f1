/*
 * Opens a time picker at 0:00 when the add button is clicked, in 24-hour form if the system
 * setting asks for it. The chosen time goes to a NewAlarmTimeListener, which adds and saves the
 * new timer.
 */
package unnamed;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

public class AddAlarmClickListener implements View.OnClickListener {
    public final ScheduleFragment fragment;
    public final ListView listView;

    public AddAlarmClickListener(ScheduleFragment scheduleFragment, ListView listView) {
        this.fragment = scheduleFragment;
        this.listView = listView;
    }

    @Override
    public void onClick(View view) {
        ScheduleFragment.showTimePicker(this.fragment.getActivity().getSupportFragmentManager(),
                null,
                new NewAlarmTimeListener(this, view),
                DateFormat.is24HourFormat(this.fragment.getActivity()),
                this.fragment.getContext());
    }
}
