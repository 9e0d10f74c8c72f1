package unnamed;

/**
 * Builds the log tag of a class.
 */
public class LogTags {
    public static String of(Class<?> cls) {
        return cls.getSimpleName();
    }
}
