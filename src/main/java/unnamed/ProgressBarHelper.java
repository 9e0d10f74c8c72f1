/*
 * Rebuilds a ProgressBar's styled drawables so that bitmap images are drawn as repeating tiles in
 * rounded shapes. applyAttributes reads the indeterminate and progress drawables from the style,
 * passes them through tileifyAnimation or tileify, and sets the results back on the bar. tileify
 * walks wrapped and layered drawables recursively and converts each bitmap it finds. The first
 * bitmap it sees is kept as sampleTile.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.drawable.WrappedDrawable;

public class ProgressBarHelper {
    /**
     * Order matters: index 0 is read as the indeterminate drawable and index 1 as the progress
     * drawable.
     */
    public static final int[] TINT_ATTRS = {
            android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable
    };

    public final ProgressBar progressBar;
    /**
     * Set once, by the first bitmap that tileify converts; later bitmaps do not replace it.
     */
    public Bitmap sampleTile;

    public ProgressBarHelper(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public final Shape createTileShape() {
        // The eight radii are x/y pairs for the four corners, so every corner is rounded by 5.
        float[] outerR = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
        return new RoundRectShape(outerR, null, null);
    }

    public Bitmap getSampleTile() {
        return sampleTile;
    }

    public void applyAttributes(AttributeSet attrs, int styleAttr) {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(progressBar.getContext(), attrs, TINT_ATTRS, styleAttr, 0);

        Drawable indeterminateDrawable = a.getDrawable(0);
        if (indeterminateDrawable != null) {
            indeterminateDrawable = tileifyAnimation(indeterminateDrawable);
            progressBar.setIndeterminateDrawable(indeterminateDrawable);
        }

        Drawable progressDrawable = a.getDrawable(1);
        if (progressDrawable != null) {
            progressDrawable = tileify(progressDrawable, false);
            progressBar.setProgressDrawable(progressDrawable);
        }

        // Recycled only after both reads, because the typed array cannot be used afterwards.
        a.recycle();
    }

    public final Drawable tileify(Drawable drawable, boolean clip) {
        // A wrapper is updated in place with its tileified inner drawable, and the wrapper itself
        // is returned at the end.
        if (drawable instanceof WrappedDrawable) {
            final WrappedDrawable wrapper = (WrappedDrawable) drawable;
            final Drawable wrappedDrawable = wrapper.getWrappedDrawable();
            if (wrappedDrawable != null) {
                wrapper.setWrappedDrawable(tileify(wrappedDrawable, clip));
            }
        } else if (drawable instanceof LayerDrawable) {
            final LayerDrawable background = (LayerDrawable) drawable;
            final int N = background.getNumberOfLayers();
            final Drawable[] outDrawables = new Drawable[N];

            for (int i = 0; i < N; i++) {
                final int id = background.getId(i);
                // Only the progress and secondaryProgress layers are clipped, so their level
                // controls how much of them shows; other layers are tiled without clipping.
                outDrawables[i] = tileify(background.getDrawable(i),
                        (id == android.R.id.progress || id == android.R.id.secondaryProgress));
            }

            final LayerDrawable newBg = new LayerDrawable(outDrawables);

            // Copying the layer ids keeps the progress layers findable by id on the new
            // LayerDrawable.
            for (int i = 0; i < N; i++) {
                newBg.setId(i, background.getId(i));
            }

            return newBg;
        } else if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmap = (BitmapDrawable) drawable;
            final Bitmap tileBitmap = bitmap.getBitmap();
            if (sampleTile == null) {
                sampleTile = tileBitmap;
            }

            final ShapeDrawable shapeDrawable = new ShapeDrawable(createTileShape());
            // REPEAT tiles the bitmap across the width, while CLAMP extends its edge pixels
            // vertically.
            final BitmapShader bitmapShader = new BitmapShader(tileBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);
            // Carries over the original color filter so that tinting still applies.
            shapeDrawable.getPaint().setColorFilter(bitmap.getPaint().getColorFilter());
            // A left-gravity horizontal ClipDrawable shows a share of its width set by its level;
            // for example, level 5000 out of 10000 shows the left half.
            return (clip) ? new ClipDrawable(shapeDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL) : shapeDrawable;
        }

        // Other drawable types pass through unchanged.
        return drawable;
    }

    public final Drawable tileifyAnimation(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            final AnimationDrawable background = (AnimationDrawable) drawable;
            final int N = background.getNumberOfFrames();
            final AnimationDrawable newBg = new AnimationDrawable();
            newBg.setOneShot(background.isOneShot());

            for (int i = 0; i < N; i++) {
                Drawable frame = tileify(background.getFrame(i), true);
                // 10000 is the maximum level, so each clipped frame, and the whole animation
                // below, draws at full width.
                frame.setLevel(10000);
                newBg.addFrame(frame, background.getDuration(i));
            }

            newBg.setLevel(10000);
            drawable = newBg;
        }

        return drawable;
    }
}
