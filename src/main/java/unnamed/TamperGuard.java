/*
 * Runs one daemon thread that checks the volatile tampered flag every second and exits the process
 * with status 1 once the flag is set; getVersion returns the package's versionName, or an empty
 * string when the lookup fails.
 */
package unnamed;

import android.content.Context;

/**
 * Ends the app once a failed security check marks it as tampered, and tells the app's version.
 */
public class TamperGuard {
    public static volatile boolean tampered;
    private static Thread watchdog;

    /**
     * The synchronized null check lets repeated calls start at most one watchdog.
     */
    public static synchronized void start() {
        if (watchdog != null) {
            return;
        }
        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!tampered) {
                        Thread.sleep(1000);
                    }
                    System.exit(1);
                } catch (InterruptedException ignored) {
                }
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
