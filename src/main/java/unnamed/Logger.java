package unnamed;

import android.util.Log;

/**
 * Writes error messages to the Android log under a tag.
 */
public class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void log(Throwable t, String format, Object... args) {
        Log.e(tag, String.format(format, args), t);
    }
}
