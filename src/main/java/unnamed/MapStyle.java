package unnamed;

/**
 * The values of the map's info bar: cleaned area in square metres, battery in percent and
 * cleaning time in minutes. -1 shows no value.
 */
public class MapStyle {
    public int areaClean = -1;
    public int battery = -1;
    public int totalTime = -1;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapStyle)) {
            return false;
        }
        MapStyle style = (MapStyle) o;
        return areaClean == style.areaClean && battery == style.battery && totalTime == style.totalTime;
    }

    @Override
    public int hashCode() {
        return (areaClean * 31 + battery) * 31 + totalTime;
    }
}
