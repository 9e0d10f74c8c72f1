/*
 * Sets a view's tooltip text through the platform call on API 26 and later, and otherwise through
 * the androidx helper.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public class TooltipCompat {
    public static void setTooltipText(View view, CharSequence tooltipText) {
        if (Build.VERSION.SDK_INT >= 26) {
            view.setTooltipText(tooltipText);
        } else {
            androidx.appcompat.widget.TooltipCompat.setTooltipText(view, tooltipText);
        }
    }
}
