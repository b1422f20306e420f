/*
 * A TableLayout that draws a rounded outline in the ColorModel colour behind its children. It also
 * builds a state-based background for subclasses such as tiles. The outline is drawn on every
 * dispatchDraw, sized to the measured width and height.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TableLayout;

import layout.LayoutConstants;
import logging.ErrorLogger;
import app.style.AlphaColor;
import app.style.ColorModel;

public class RoundedTableLayout extends TableLayout implements LayoutConstants {

	private Paint fillPaint;
	private Paint strokePaint;
	private final int cornerRadius;

	public RoundedTableLayout(Context context, int cornerRadius, ColorModel colors) {
		super(context);
		this.cornerRadius = cornerRadius;
		fillPaint = new Paint();
		// An alpha of 0 makes the fill invisible, so only the stroke shows.
		fillPaint.setAlpha(0);
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(colors.getRed(), colors.getGreen(), colors.getBlue()));
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		setFilterTouchesWhenObscured(true);
	}

	/**
	 * The first state set that matches is used, so the order matters. Focused without pressed gets
	 * the style colour, pressed gets the same colour, and everything else gets tileColor.
	 */
	protected StateListDrawable createBackground(AlphaColor style) {

		int alpha = style.getAlpha();
		int b = style.getBlue();
		int g = style.getGreen();
		int r = style.getRed();

		ColorDrawable defaultColor = new ColorDrawable(tileColor);
		ColorDrawable selectedColor = new ColorDrawable(Color.argb(alpha, r, g,
				b));
		ColorDrawable clickedColor = new ColorDrawable(Color.argb(alpha, r, g,
				b));

		StateListDrawable d = new StateListDrawable();
		int focused = android.R.attr.state_focused;

		// focused only while not pressed
		d.addState(new int[] { focused, -android.R.attr.state_pressed },
				selectedColor);
		d.addState(new int[] { android.R.attr.state_pressed }, clickedColor);
		d.addState(new int[] {}, defaultColor);

		return d;
	}

	/**
	 * The outline is drawn before the children, so children paint over it. Any exception is
	 * logged, and the children are then not drawn for that frame.
	 */
	protected void dispatchDraw(Canvas canvas) {
		try {
			RectF area = new RectF();
			area.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			canvas.drawRoundRect(area, cornerRadius, cornerRadius, fillPaint);
			canvas.drawRoundRect(area, cornerRadius, cornerRadius, strokePaint);
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Copies the four Spacing values into the view's padding, in left, top, right, bottom order.
	 */
	public void padView(View view,Spacing padding){
		view.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
	}
	
	public void setPaddingWithSpacing(Spacing padding){
		padView(this,padding);
	}
}
