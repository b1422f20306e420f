/*
 * A text span that sets the typeface and size on the paint. It is used both when drawing and when
 * measuring, so the measured width matches the drawn glyphs.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSizeSpan extends MetricAffectingSpan {
	private final Float textSize;
	private final Typeface typeface;
	private final Integer style;
	
	public TypefaceSizeSpan(Typeface typeface, Integer style, Float textSize) {
		this.typeface = typeface;
		this.style = style;
		this.textSize = textSize;
	}
	
	private void applyToPaint(TextPaint paint) {
		// A non-null style makes a bold or italic variant of the typeface. A null size keeps the
		// paint's current size.
		if (style != null){
			paint.setTypeface(Typeface.create(typeface, style.intValue()));
		} else {
			paint.setTypeface(typeface);
		}
		
		if (textSize != null) {
			paint.setTextSize(textSize.floatValue());
		}
	}
	
	@Override
    public void updateDrawState(TextPaint tp) {
        applyToPaint(tp);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyToPaint(p);
    }
}
