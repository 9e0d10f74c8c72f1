package unnamed;

/** How far the app's start has come: MainNavHelper.initialize sets 0 once the robots are loaded. */
public class StartupState {
    public static int state = -1;

    public static void set(int value) {
        state = value;
    }
}
