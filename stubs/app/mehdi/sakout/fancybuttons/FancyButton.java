/*
 * A plain stand-in for the FancyButton library (mehdi.sakout.fancybuttons): a button with text and
 * a border colour that can be disabled. Only the members the app calls.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {
    private final GradientDrawable border = new GradientDrawable();

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setCornerRadius(12);
        border.setStroke(4, getCurrentTextColor());
        setBackground(border);
    }

    public void setBorderColor(int color) {
        border.setStroke(4, color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
