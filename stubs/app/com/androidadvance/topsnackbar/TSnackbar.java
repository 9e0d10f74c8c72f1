/*
 * A plain stand-in for the TSnackbar library (com.androidadvance.topsnackbar): a bar at the top of
 * the screen showing its text until dismissed. Only the members the app calls. show and dismiss may
 * be called from any thread; the view work runs on the main thread.
 */
package com.androidadvance.topsnackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final FrameLayout view;
    private final Handler main = new Handler(Looper.getMainLooper());

    private TSnackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        view = new FrameLayout(parent.getContext());
        TextView textView = new TextView(parent.getContext());
        textView.setId(com.google.android.material.R.id.snackbar_text);
        textView.setText(text);
        view.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The bar goes into the window's content frame of the given view. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content), text);
    }

    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        main.post(new Runnable() {
            public void run() {
                if (view.getParent() == null)
                    parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        });
    }

    public void dismiss() {
        main.post(new Runnable() {
            public void run() {
                parent.removeView(view);
            }
        });
    }
}
