/*
 * A plain stand-in for the JoyStick library (com.erz.joysticklibrary): a round pad whose touches
 * are reported to the listener as an angle (radians, up is PI/2, down is negative) and a power
 * (0 at the centre to 100 at the edge). Only the members the app calls.
 */
package com.erz.joysticklibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoyStick extends View {
    public interface JoyStickListener {
        void onTap();

        void onDoubleTap();

        void onMove(JoyStick joyStick, double angle, double power, int direction);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JoyStickListener listener;
    private double angle;
    private double power;

    public JoyStick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(JoyStickListener listener) {
        this.listener = listener;
    }

    public double getAngle() {
        return angle;
    }

    public double getPower() {
        return power;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        double dx = event.getX() - getWidth() / 2f;
        double dy = getHeight() / 2f - event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            power = 0;
        } else {
            angle = Math.atan2(dy, dx);
            power = Math.min(100, 100 * Math.hypot(dx, dy) / Math.max(radius, 1));
        }
        if (listener != null)
            listener.onMove(this, angle, power, 0);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setColor(isEnabled() ? Color.LTGRAY : Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        float r = (float) (power / 100 * radius);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(cx + r * (float) Math.cos(angle), cy - r * (float) Math.sin(angle), radius / 4, paint);
    }
}
