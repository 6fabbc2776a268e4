/*
 * A text span that applies a font loaded from the app's assets when text is both measured and
 * drawn, sharing one Typeface per file name across all spans.
 */
package ext;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the spanned text with a font from assets/fonts/. Loaded fonts are cached by file name.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> sTypefaceCache = new HashMap<>();

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String fontFileName) {
        // The static HashMap is shared by every span, so the lookup and insert run under its lock;
        // two spans built at once for the same file load it only once.
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(fontFileName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontFileName);
                sTypefaceCache.put(fontFileName, typeface);
            }
            mTypeface = typeface;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }
}
