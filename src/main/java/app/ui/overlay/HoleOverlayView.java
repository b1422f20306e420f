/*
 * Draws a full-size coloured rectangle and then clears a centred square from it, leaving a
 * see-through window. Both shapes are sized from the parent's dimensions on every draw.
 */
package app.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

/**
 * 带透明区域的遮罩视图.
 * 支持绘制一个带透明区域的遮罩视图。
 */
public class HoleOverlayView extends View {

	private int viewHeight, viewWidth;
	private int holeSize, holeLeft, holeTop, holeRight, holeBottom;
	private ShapeDrawable holeDrawable = new ShapeDrawable(new RectShape());
	private ShapeDrawable backgroundDrawable;

	public HoleOverlayView(Context context, int backgroundColor) {
		super(context);
		holeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		// The stroke around the CLEAR fill widens the cleared square by about 4 pixels on each
		// side.
		holeDrawable.getPaint().setStrokeWidth(8.0f);
		holeDrawable.getPaint().setAntiAlias(true);
		holeDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		backgroundDrawable = new ShapeDrawable(new RectShape());
		backgroundDrawable.getPaint().setColor(backgroundColor);
		setFilterTouchesWhenObscured(true);
		// The CLEAR paint clears this view's own layer, so the content underneath shows in the hole.
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes come from the parent, not from this view's own bounds.
		this.viewWidth = ((View) this.getParent()).getWidth();
		this.viewHeight = ((View) this.getParent()).getHeight();

		int maxSize = Math.max(this.viewWidth, this.viewHeight);
		int minSize = Math.min(this.viewWidth, this.viewHeight);

		// 长边超过短边两倍时，按短边限制透明区域尺寸
		if (maxSize / 2 > minSize) {
			maxSize = 2 * minSize - 2;
		}

		// The hole side is half the longer edge, capped just under the shorter edge. A 600 by 800
		// parent gives a 400 square at 100, 200. A 1000 by 400 parent caps maxSize at 798, giving
		// a 399 square at 300, 0.
		holeSize = maxSize / 2;
		holeLeft = (this.viewWidth - holeSize) / 2;
		holeTop = (this.viewHeight - holeSize) / 2;
		holeRight = holeLeft + holeSize;
		holeBottom = holeTop + holeSize;

		holeDrawable.setBounds(holeLeft, holeTop, holeRight, holeBottom);
		backgroundDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
		// The background is drawn first so that the CLEAR paint erases from it.
		backgroundDrawable.draw(canvas);
		holeDrawable.draw(canvas);
	}
}
