/*
 * Reads a text appearance style once into final fields and turns them into a Typeface and
 * TextPaint settings. The typeface field is shared state. ensureTypeface fills it with a
 * family-name or system fallback, loadFont replaces it with the font resource synchronously, and
 * requestFont fetches that resource through a callback. fontLoaded marks that no further load is
 * needed. applyStyle goes through applyTypeface, which picks the synchronous or the callback path
 * from TextAppearanceConfig. It then sets color and shadow, while applyTypefaceToPaint sets size
 * and synthetic bold or italic.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextAppearance {
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final int textStyle;
    public final int systemTypeface;
    public final int fontResId;
    public final float textSize;
    public final ColorStateList textColor;
    public final ColorStateList shadowColor;
    public final String fontFamily;
    public Typeface typeface;
    public boolean fontLoaded = false;

    public TextAppearance(Context context, int i) {

        TypedArray styledattributes = context.obtainStyledAttributes(i, R.styleable.TextAppearance);
        textSize = styledattributes.getDimension(R.styleable.TextAppearance_android_textSize, 0.0F);
        textColor = MaterialResources.getColorStateList(context, styledattributes, R.styleable.TextAppearance_android_textColor);
        MaterialResources.getColorStateList(context, styledattributes, R.styleable.TextAppearance_android_textColorHint);
        MaterialResources.getColorStateList(context, styledattributes, R.styleable.TextAppearance_android_textColorLink);
        textStyle = styledattributes.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        // Defaults to 1, which ensureTypeface maps to sans serif.
        systemTypeface = styledattributes.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // Reuses i as the index of whichever fontFamily attribute
        // TypedArrayUtils.getIndexWithValue selects, so the resource id and the family name come
        // from the same attribute.
        i = TypedArrayUtils.getIndexWithValue(styledattributes, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        fontResId = styledattributes.getResourceId(i, 0);
        fontFamily = styledattributes.getString(i);
        styledattributes.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = MaterialResources.getColorStateList(context, styledattributes, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = styledattributes.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.0F);
        shadowDy = styledattributes.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.0F);
        shadowRadius = styledattributes.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.0F);
        // Recycles the array after the last read; it must not be used afterwards.
        styledattributes.recycle();
    }

    /**
     * These static accessors let the anonymous callbacks in requestFont read and update this
     * instance.
     */
    public static Typeface getTypeface(TextAppearance textappearance) {
        return textappearance.typeface;
    }

    public static Typeface setTypeface(TextAppearance textappearance, Typeface typeface) {
        return textappearance.typeface = typeface;
    }

    public static boolean setFontLoaded(TextAppearance textappearance, boolean flag) {
        return textappearance.fontLoaded = flag;
    }

    public final void ensureTypeface() {
        // A family name is tried first; only if that yields nothing does the numeric typeface
        // attribute choose a system family, and textStyle is then applied to it.
        if (typeface == null && fontFamily != null)
            typeface = Typeface.create(fontFamily, textStyle);
        if (typeface == null) {
            if (systemTypeface != 1) {
                // 2 selects serif and 3 monospace; any value other than 1, 2 or 3 falls back to
                // the default typeface.
                switch (systemTypeface) {
                    default:
                        typeface = Typeface.DEFAULT;
                        break;

                    case 2:
                        typeface = Typeface.SERIF;
                        break;

                    case 3:
                        typeface = Typeface.MONOSPACE;
                        break;
                }
            } else {
                typeface = Typeface.SANS_SERIF;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    public Typeface resolveTypeface() {
        ensureTypeface();
        return typeface;
    }

    public Typeface loadFont(Context context) {
        // Returns the cached result once a load has finished or failed, so the resource is fetched
        // at most once.
        if (fontLoaded)
            return typeface;
        // Load errors are swallowed; typeface then keeps its earlier value, and ensureTypeface
        // below supplies a fallback if it is null.
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontResId);
                if (typeface != null)
                    typeface = Typeface.create(typeface, textStyle);
            } catch (UnsupportedOperationException unsupportedoperationexception) {
            } catch (android.content.res.Resources.NotFoundException notfoundexception) {
            } catch (Exception exception) {
                String s = (new StringBuilder()).append("Error loading font ").append(fontFamily).toString();
            }
        }
        ensureTypeface();
        // Set even after a failure, so later calls do not retry.
        fontLoaded = true;

        return typeface;

    }

    public void applyFont(Context context, final TextPaint paint, final TextAppearanceFontCallback callback) {
        // Applies the fallback at once so text can draw before the font arrives; the wrapped
        // callback later swaps the retrieved font into the same paint.
        applyTypefaceToPaint(paint, resolveTypeface());
        requestFont(context, new TextAppearanceFontCallback() {

            @Override
            public void onFontRetrieved(Typeface typeface, boolean flag) {
                applyTypefaceToPaint(paint, typeface);
                callback.onFontRetrieved(typeface, flag);
            }

            @Override
            public void onFontRetrievalFailed(int i) {
                callback.onFontRetrievalFailed(i);
            }
        });
    }

    public void requestFont(Context context, final TextAppearanceFontCallback callback) {
        // In synchronous mode the resource is loaded here, which sets fontLoaded and skips the
        // callback-based fetch below.
        if (TextAppearanceConfig.shouldLoadFontSynchronously())
            loadFont(context);
        else
            ensureTypeface();
        // With no font resource there is nothing to fetch, so the callback fires at once with the
        // current typeface and true.
        if (fontResId == 0)
            fontLoaded = true;
        if (fontLoaded) {
            callback.onFontRetrieved(typeface, true);
            return;
        }
        try {
            // On success the font gets textStyle applied and is stored, and false is reported;
            // success and failure both set fontLoaded, so a later request returns at once.
            ResourcesCompat.getFont(context, fontResId, new ResourcesCompat.FontCallback() {
                @Override
                public void onFontRetrievalFailed(int i) {
                    setFontLoaded(TextAppearance.this, true);
                    callback.onFontRetrievalFailed(i);
                }

                @Override
                public void onFontRetrieved(Typeface typeface) {
                    setTypeface(TextAppearance.this, Typeface.create(typeface, textStyle));
                    setFontLoaded(TextAppearance.this, true);
                    callback.onFontRetrieved(getTypeface(TextAppearance.this), false);
                }
            }, null);
        } catch (android.content.res.Resources.NotFoundException notfoundexception) {
            // A missing resource reports code 1 and any other error reports -3; each marks loading
            // finished so no retry occurs.
            fontLoaded = true;
            callback.onFontRetrievalFailed(1);
        } catch (Exception exception) {
            String s = (new StringBuilder()).append("Error loading font ").append(fontFamily).toString();
            fontLoaded = true;
            callback.onFontRetrievalFailed(-3);
        }
    }

    public void applyStyle(Context context, TextPaint textpaint, TextAppearanceFontCallback fontrequestcallback) {
        applyTypeface(context, textpaint, fontrequestcallback);
        if (textColor != null)
            textpaint.setColor(textColor.getColorForState(textpaint.drawableState, textColor.getDefaultColor()));
        else
            textpaint.setColor(-16777216);
        float f = shadowRadius;
        float f1 = shadowDx;
        float f2 = shadowDy;
        ColorStateList pl = shadowColor;
        int i;
        // A missing shadow color becomes 0, fully transparent, so the shadow layer draws nothing
        // visible.
        if (pl != null)
            i = pl.getColorForState(textpaint.drawableState, pl.getDefaultColor());
        else
            i = 0;
        textpaint.setShadowLayer(f, f1, f2, i);
    }

    public void applyTypeface(Context context, TextPaint textpaint, TextAppearanceFontCallback fontrequestcallback) {
        if (TextAppearanceConfig.shouldLoadFontSynchronously())
            applyTypefaceToPaint(textpaint, loadFont(context));
        else
            applyFont(context, textpaint, fontrequestcallback);
    }

    public void applyTypefaceToPaint(TextPaint textpaint, Typeface typeface) {
        textpaint.setTypeface(typeface);
        int i = textStyle;
        // j holds the style bits requested but absent from the typeface, which are then faked.
        // With textStyle 3 (bold italic) and a bold typeface (style 1), j is 2, so only the italic
        // skew is applied. typeface must be non-null here.
        int j = i & ~typeface.getStyle();
        boolean flag1;
        if ((j & 1) != 0)
            flag1 = true;
        else
            flag1 = false;
        textpaint.setFakeBoldText(flag1);
        float f;
        // A skew of -0.25 slants the glyphs to stand in for a missing italic face; 0 clears any
        // earlier skew.
        if ((j & 2) != 0)
            f = -0.25F;
        else
            f = 0.0F;
        textpaint.setTextSkewX(f);
        // getDimension returned pixels, so the size needs no further conversion.
        textpaint.setTextSize(textSize);
    }
}
