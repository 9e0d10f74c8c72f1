/*
 * AlarmLoader posts this after the display task once fetchAlarms returns. It stops the refresh
 * spinner and drops any exception raised.
 */
package unnamed;

public class HideRefreshTask implements Runnable {
    public final AlarmLoader loader;

    public HideRefreshTask(AlarmLoader alarmLoader) {
        this.loader = alarmLoader;
    }

    @Override
    public void run() {
        try {
            ScheduleFragment.getRefreshLayout(this.loader.fragment).setRefreshing(false);
        } catch (Exception ignored) {
        }
    }
}
