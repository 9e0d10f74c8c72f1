package unnamed;

/**
 * Totals of get_clean_summary as the robot sends them: cleaning time in seconds, area in m² and
 * number of cleanings.
 */
public class CleanSummary {
    public final int seconds;
    public final int area;
    public final int count;

    public CleanSummary(int seconds, int area, int count) {
        this.seconds = seconds;
        this.area = area;
        this.count = count;
    }

    public int getAreaValue() {
        return area;
    }

    public String getTimeText() {
        return (seconds / 3600) + " h " + (seconds % 3600 / 60) + " min";
    }

    public String getCountText() {
        return String.valueOf(count);
    }
}
