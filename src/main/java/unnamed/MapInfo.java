package unnamed;

/**
 * The values of the map's info bar: cleaned area in square metres, battery in percent and
 * cleaning time in minutes. -1 shows no value.
 */
public class MapInfo {
    public int areaClean = -1;
    public int battery = -1;
    public int totalTime = -1;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapInfo)) {
            return false;
        }
        MapInfo info = (MapInfo) o;
        return areaClean == info.areaClean && battery == info.battery && totalTime == info.totalTime;
    }

    @Override
    public int hashCode() {
        return (areaClean * 31 + battery) * 31 + totalTime;
    }
}
