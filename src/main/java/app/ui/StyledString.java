/*
 * Wraps text in one span that applies a typeface, style and size to the whole text.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;

public class StyledString extends SpannableString {

	public StyledString(Typeface type, CharSequence source, Integer style, Float textSize) {
		
		super(source);
		
		TypefaceSizeSpan span = new TypefaceSizeSpan(type,style,textSize);
		// With inclusive-exclusive, text inserted at the start takes the span and text appended at
		// the end does not.
		setSpan(span, 0, source.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}

}
