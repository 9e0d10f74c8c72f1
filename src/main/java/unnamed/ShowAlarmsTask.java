/*
 * Runs on the main looper after AlarmLoader's fetch, ahead of the HideRefreshTask posted next. A
 * failed load keeps the shared list's previous contents, hides the add button and the list, shows
 * error text and posts HideRefreshOnFailure. A successful load copies the fetched entries into the
 * shared list and sorts it by hour and minute. Every entry then gets toggle and change callbacks,
 * the adapter gets edit and delete callbacks from the Loaded listener classes, and a new adapter
 * is installed. Any exception, such as getResources on a detached fragment, is dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.briroto.xiaomi.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Applies a load result on the main thread. On failure it shows the error text; on success it
 * puts the fetched entries into the shared list and shows it sorted with its listeners.
 */
public class ShowAlarmsTask implements Runnable {
    public final AlarmLoader loader;
    public final boolean loaded;
    public final ArrayList<Alarm> fetched;

    public ShowAlarmsTask(AlarmLoader alarmLoader, boolean loaded, ArrayList<Alarm> fetched) {
        this.loader = alarmLoader;
        this.loaded = loaded;
        this.fetched = fetched;
    }

    @Override
    public void run() {
        try {
            if (loaded) {
                this.loader.alarms.clear();
                this.loader.alarms.addAll(fetched);
            }
            // The empty text shows when the load failed or returned no entries; three fetched
            // entries, for example, hide it.
            if (this.loader.alarms.size() > 0 && loaded) {
                // Alarms loaded OK
                this.loader.view.findViewById(R.id.alarms_empty_view).setVisibility(View.INVISIBLE);
            } else {
                this.loader.view.findViewById(R.id.alarms_empty_view).setVisibility(View.VISIBLE);
            }
            if (!this.loaded) {
                this.loader.view.findViewById(R.id.alarm_add_alarm).setVisibility(View.INVISIBLE);
                this.loader.listView.setVisibility(View.INVISIBLE);
                ((TextView) this.loader.view.findViewById(R.id.alarms_empty_view)).setText(this.loader.fragment.getResources().getString(R.string.error_refreshing));
                // Refresh failed, disable refresh indicator
                new Handler(Looper.getMainLooper()).post(new HideRefreshOnFailure(this));
                return;
            }
            ((TextView) this.loader.view.findViewById(R.id.alarms_empty_view)).setText(this.loader.fragment.getResources().getString(R.string.no_schedule));

            this.loader.view.findViewById(R.id.alarm_add_alarm).setVisibility(View.VISIBLE);
            this.loader.listView.setVisibility(View.VISIBLE);

            // Sorting the shared list itself keeps adapter positions equal to list indices, which
            // the edit and delete callbacks pass back to the fragment. For example, 22:00, 7:30
            // and 7:05 become 7:05, 7:30 and 22:00.
            Collections.sort(this.loader.alarms, new AlarmTimeComparator(this));
            final AlarmAdapter alarmAdapter = new AlarmAdapter(this.loader.alarms, this.loader.fragment.getContext());

            for (Alarm alarm : this.loader.alarms) {
                alarm.setOnToggleListener(new LoadedAlarmToggleListener(this));
                alarm.setOnChangeListener(new LoadedAlarmChangeListener(this));
            }
            alarmAdapter.setOnItemEditListener(new LoadedAlarmItemEditListener(this));
            alarmAdapter.setOnItemDeleteListener(new LoadedAlarmItemDeleteListener(this));

            this.loader.listView.setAdapter(alarmAdapter);

            if (this.loader.alarms.size() > 0) {
                this.loader.view.findViewById(R.id.alarms_empty_view).setVisibility(View.INVISIBLE);
            } else {
                this.loader.view.findViewById(R.id.alarms_empty_view).setVisibility(View.VISIBLE);
            }
            this.loader.listView.setVerticalScrollBarEnabled(true);
        } catch (Exception ignored) {
        }
    }
}
