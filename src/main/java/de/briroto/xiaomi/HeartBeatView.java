package de.briroto.xiaomi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * A button of the map screen: while enabled it beats (grows and shrinks a little), disabled it
 * stands still.
 */
public class HeartBeatView extends TextView {

    public HeartBeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            ScaleAnimation beat = new ScaleAnimation(1.0F, 1.05F, 1.0F, 1.05F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            beat.setDuration(600L);
            beat.setRepeatMode(Animation.REVERSE);
            beat.setRepeatCount(Animation.INFINITE);
            startAnimation(beat);
        } else {
            clearAnimation();
        }
    }
}
