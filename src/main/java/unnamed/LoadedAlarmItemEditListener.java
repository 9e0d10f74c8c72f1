/*
 * Forwards an edit at position i to the fragment, which reopens the time picker over the loader's
 * list, root view and list view.
 */
package unnamed;

public class LoadedAlarmItemEditListener implements AlarmAdapter.ItemEditCallback {
    public final ShowAlarmsTask showTask;

    public LoadedAlarmItemEditListener(ShowAlarmsTask showAlarmsTask) {
        this.showTask = showAlarmsTask;
    }

    @Override
    public void onItemEdit(int i) {
        this.showTask.loader.fragment.editAlarm(this.showTask.loader.view, this.showTask.loader.alarms, i, this.showTask.loader.listView);
    }
}
