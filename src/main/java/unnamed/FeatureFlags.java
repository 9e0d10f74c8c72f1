package unnamed;

import android.content.Context;

import de.briroto.xiaomi.NavMainActivity;

/**
 * Which screens the current robot offers. A model the app does not know gets the control screen,
 * history and the settings only: the other drawer items are hidden, and Wi-Fi status refuses.
 */
public class FeatureFlags {
    public static boolean statusAvailable, historyAvailable, mapAvailable, scheduleAvailable;
    public static boolean statusVisible, mapVisible, scheduleVisible, voicesVisible, firmwareVisible;

    public static void load(Context context) {
        boolean supported = NavMainActivity.currentRobot == null || NavMainActivity.currentRobot.isSupported();
        statusAvailable = mapAvailable = scheduleAvailable = supported;
        historyAvailable = true;
        statusVisible = mapVisible = scheduleVisible = voicesVisible = firmwareVisible = supported;
    }
}
