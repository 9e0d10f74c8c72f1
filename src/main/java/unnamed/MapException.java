package unnamed;

/**
 * A map that could not be downloaded, verified or decoded.
 */
public class MapException extends Exception {

    public MapException(String s) {
        super(s);
    }

    public MapException(Throwable throwable) {
        super(throwable);
    }
}
