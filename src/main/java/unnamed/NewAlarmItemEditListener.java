/*
 * Forwards an edit at position i to the fragment, which reopens the time picker over the
 * fragment's own alarms list, using the view NewAlarmTimeListener holds and the add listener's
 * list view.
 */
package unnamed;

public class NewAlarmItemEditListener implements AlarmAdapter.ItemEditCallback {
    public final NewAlarmTimeListener timeListener;

    public NewAlarmItemEditListener(NewAlarmTimeListener newAlarmTimeListener) {
        this.timeListener = newAlarmTimeListener;
    }

    @Override
    public void onItemEdit(int i) {
        this.timeListener.clickListener.fragment.editAlarm(this.timeListener.view, this.timeListener.clickListener.fragment.alarms, i, this.timeListener.clickListener.listView);
    }
}
