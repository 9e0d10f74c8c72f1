package unnamed;

/**
 * One cleaning record: start (epoch seconds, also the id of its map), duration in seconds, area
 * in mm², error code and whether it completed.
 */
public class HistoryItem {
    public final int start;
    public final int duration;
    public final long area;
    public final int error;
    public final int complete;

    public HistoryItem(int start, int duration, long area, int error, int complete) {
        this.start = start;
        this.duration = duration;
        this.area = area;
        this.error = error;
        this.complete = complete;
    }

    public long getMapId() {
        return start;
    }
}
