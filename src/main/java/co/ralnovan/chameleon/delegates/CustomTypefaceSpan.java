/*
 * Text span that forces a typeface, colour and size onto the paint both when text is drawn and
 * when it is measured, so layout and rendering agree.
 */
package co.ralnovan.chameleon.delegates;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    private final int color;
    private final float textSize;
    private Context context;
    public CustomTypefaceSpan(Context context, Typeface typeface, float textSize, int color) {
        this.context = context;
        this.typeface = typeface;
        this.textSize = textSize;
        this.color = color;
    }
    void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setColor(color);
        // textSize is treated as sp and converted to pixels; for example, 14 at a scaledDensity of
        // 2.0 becomes 28 px.
        paint.setTextSize(textSize * context.getResources().getDisplayMetrics().scaledDensity);
    }
    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }
}
