package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Worker that fetches the alarms into a copy of the shown list, then posts the display task, which
 * puts the copy in place, and the spinner reset to the main looper, in that order.
 */
public class AlarmLoader implements Runnable {
    public final ScheduleFragment fragment;
    public final ArrayList<Alarm> alarms;
    public final View view;
    public final ListView listView;

    public AlarmLoader(ScheduleFragment scheduleFragment, ArrayList<Alarm> alarms, View view, ListView listView) {
        this.fragment = scheduleFragment;
        this.alarms = alarms;
        this.view = view;
        this.listView = listView;
    }

    @Override
    public void run() {
        try {
            final ArrayList<Alarm> fetched = new ArrayList<>(this.alarms);
            final boolean loaded = this.fragment.fetchAlarms(fetched);
            new Handler(Looper.getMainLooper()).post(new ShowAlarmsTask(this, loaded, fetched));
            new Handler(Looper.getMainLooper()).post(new HideRefreshTask(this));
        } catch (Exception e) {
            // Only the spinner is reset here; the list and label keep their previous state.
            new Handler(Looper.getMainLooper()).post(new HideRefreshOnError(this));
        }
    }
}
