package unnamed;

/**
 * One consumable: its index in the status screen, the work time the robot reports (seconds) and
 * its lifetime in hours.
 */
public class RoboGauge {
    public final int index;
    public int workTime;
    public final int maxValue;

    public RoboGauge(int index, int workTime, int maxValue) {
        this.index = index;
        this.workTime = workTime;
        this.maxValue = maxValue;
    }

    public void setWorkTime(int workTime) {
        this.workTime = workTime;
    }

    /**
     * Hours left of the lifetime, 0 once it is used up.
     */
    public int getProgress() {
        return Math.max(0, maxValue - workTime / 3600);
    }
}
