/*
 * Forwards a delete at list position i to the fragment, which sends del_timer for that entry and
 * then reloads the list.
 */
package unnamed;

public class EditAlarmItemDeleteListener implements AlarmAdapter.ItemDeleteCallback {
    public final EditAlarmTimeListener timeListener;

    public EditAlarmItemDeleteListener(EditAlarmTimeListener editAlarmTimeListener) {
        this.timeListener = editAlarmTimeListener;
    }

    @Override
    public void onItemDelete(int i) {
        ScheduleFragment.removeAlarm(this.timeListener.fragment, i);
    }
}
