/*
 * Turns a get_status error code into a localized text. Each listed code has its own string
 * resource. Any other code is formatted into robot_error_unknown together with its number.
 */
package unnamed;

import android.content.Context;

import de.briroto.xiaomi.R;

/**
 * Readable texts for the error_code a robot reports in get_status.
 */
public class ErrorMessages {
    public static String getMessage(Context context, int code) {
        int id;
        // Codes 0–19, 21–24, 254 and 255 have their own texts. Code 20, and anything else outside
        // that list, falls through to default. For example, 20 gives robot_error_unknown with 20
        // filled in.
        switch (code) {
            case 0: id = R.string.robot_error_0; break;
            case 1: id = R.string.robot_error_1; break;
            case 2: id = R.string.robot_error_2; break;
            case 3: id = R.string.robot_error_3; break;
            case 4: id = R.string.robot_error_4; break;
            case 5: id = R.string.robot_error_5; break;
            case 6: id = R.string.robot_error_6; break;
            case 7: id = R.string.robot_error_7; break;
            case 8: id = R.string.robot_error_8; break;
            case 9: id = R.string.robot_error_9; break;
            case 10: id = R.string.robot_error_10; break;
            case 11: id = R.string.robot_error_11; break;
            case 12: id = R.string.robot_error_12; break;
            case 13: id = R.string.robot_error_13; break;
            case 14: id = R.string.robot_error_14; break;
            case 15: id = R.string.robot_error_15; break;
            case 16: id = R.string.robot_error_16; break;
            case 17: id = R.string.robot_error_17; break;
            case 18: id = R.string.robot_error_18; break;
            case 19: id = R.string.robot_error_19; break;
            case 21: id = R.string.robot_error_21; break;
            case 22: id = R.string.robot_error_22; break;
            case 23: id = R.string.robot_error_23; break;
            case 24: id = R.string.robot_error_24; break;
            case 254: id = R.string.robot_error_254; break;
            case 255: id = R.string.robot_error_255; break;
            // The code is passed as the format argument, so the text still shows the raw number.
            default: return context.getString(R.string.robot_error_unknown, code);
        }
        return context.getString(id);
    }
}
