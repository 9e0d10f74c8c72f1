/*
 * Forwards an edit at position i to the fragment, which reopens the time picker over the same
 * list, view and list view that this listener's time listener holds.
 */
package unnamed;

public class EditAlarmItemEditListener implements AlarmAdapter.ItemEditCallback {
    public final EditAlarmTimeListener timeListener;

    public EditAlarmItemEditListener(EditAlarmTimeListener editAlarmTimeListener) {
        this.timeListener = editAlarmTimeListener;
    }

    @Override
    public void onItemEdit(int i) {
        this.timeListener.fragment.editAlarm(this.timeListener.view, this.timeListener.alarms, i, this.timeListener.listView);
    }
}
