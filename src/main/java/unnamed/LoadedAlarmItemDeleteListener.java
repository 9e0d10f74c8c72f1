/*
 * Forwards a delete at position i to the fragment of the show task's loader, which sends del_timer
 * and then reloads.
 */
package unnamed;

public class LoadedAlarmItemDeleteListener implements AlarmAdapter.ItemDeleteCallback {
    public final ShowAlarmsTask showTask;

    public LoadedAlarmItemDeleteListener(ShowAlarmsTask showAlarmsTask) {
        this.showTask = showAlarmsTask;
    }

    @Override
    public void onItemDelete(int i) {
        ScheduleFragment.removeAlarm(this.showTask.loader.fragment, i);
    }
}
