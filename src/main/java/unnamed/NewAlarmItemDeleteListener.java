/*
 * Forwards a delete at position i to the fragment reached through the add button's click listener;
 * the fragment sends del_timer and reloads.
 */
package unnamed;

public class NewAlarmItemDeleteListener implements AlarmAdapter.ItemDeleteCallback {
    public final NewAlarmTimeListener timeListener;

    public NewAlarmItemDeleteListener(NewAlarmTimeListener newAlarmTimeListener) {
        this.timeListener = newAlarmTimeListener;
    }

    @Override
    public void onItemDelete(int i) {
        ScheduleFragment.removeAlarm(this.timeListener.clickListener.fragment, i);
    }
}
