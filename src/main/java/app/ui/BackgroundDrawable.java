/*
 * Scales one wrapped drawable over its host view in one of three modes, then uses the host height
 * to space a static list of child views. "wallpaper" fills the host while keeping the aspect ratio
 * and cropping the centre. "logo" fits the whole image inside the host and centres it. "stretch"
 * fills the host exactly. Each draw stores the host height in the shared lastHeight, and then
 * resets the margins of every registered child view. The child list is static, so it is shared by
 * every instance.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BackgroundDrawable extends Drawable {

	/**
	 * Shared by all instances and replaced, not copied, by setChildViews.
	 */
	private static ArrayList<View> childViews = new ArrayList<View>();
	public static int lastHeight = 0;
	private Drawable drawable;
	private final View host;
	private final String mode;

	public BackgroundDrawable(View host, Drawable drawable, String mode) {
		this.host = host;
		this.drawable = drawable;
		this.mode = mode;
	}

	/**
	 * Returns the space each child has beyond its own height when lastHeight is split evenly. For
	 * example, 900 split over 3 children of height 200 gives 300 - 200 = 100.
	 */
	public int marginFor(View v, int numChildren) {
		return ((lastHeight / numChildren) - v.getHeight());
	}

	public void draw(Canvas canvas) {
		int xStart = 0;
		int xEnd = 0;
		int yStart = 0;
		int yEnd = 0;

		int hostWidth = host.getWidth();
		int hostHeight = host.getHeight();
		int bitmapWidth = drawable.getIntrinsicWidth();
		int bitmapHeight = drawable.getIntrinsicHeight();

		float hostRatio = (float) hostWidth / (float) hostHeight;
		float bitmapRatio = (float) bitmapWidth / (float) bitmapHeight;

		// Any mode other than the three named ones leaves the bounds at 0,0,0,0.
		if ("wallpaper".equals(mode)) {
			// If the bitmap is wider than the host, scaling by height makes the width overflow.
			// Otherwise scaling by width makes the height overflow.
			float scale = bitmapRatio > hostRatio ? (float) hostHeight
					/ (float) bitmapHeight : (float) hostWidth
					/ (float) bitmapWidth;

			xEnd = (int) (scale * bitmapWidth);
			yEnd = (int) (scale * bitmapHeight);

			// centre the overflowing side
			if (bitmapRatio > hostRatio) {
				yStart = 0;
				// For a 100x200 host and a 200x200 bitmap, the scale is 1 and the bounds run from
				// -50 to 150, so 50 pixels are cropped on each side.
				xStart = -((xEnd - hostWidth) / 2);
				xEnd = hostWidth - xStart;
			} else {
				xStart = 0;
				yStart = -((yEnd - hostHeight) / 2);
				yEnd = hostHeight - yStart;
			}

		} else if ("logo".equals(mode)) {

			// If the bitmap is wider than the host, fit the width and centre it vertically.
			// Otherwise fit the height and centre it horizontally.
			boolean widthScale = bitmapRatio > hostRatio;
			
			float scale;

			if (widthScale)
				scale = (float) hostWidth / (float) bitmapWidth;
			else
				scale = (float) hostHeight / (float) bitmapHeight;

			xEnd = (int) (scale * bitmapWidth);
			yEnd = (int) (scale * bitmapHeight);

			if (widthScale) {
				xStart = 0;
				xEnd = hostWidth;
				// For a 100x200 host and a 200x100 bitmap, the scale is 0.5, the height is 50, and
				// the bounds run vertically from 75 to 125.
				yStart = (hostHeight - yEnd) / 2;
				yEnd = hostHeight - yStart;
			} else {
				yStart = 0;
				yEnd = hostHeight;
				xStart = (hostWidth - xEnd) / 2;
				xEnd = xStart + xEnd;
			}

		} else if ("stretch".equals(mode)) {
			xEnd = hostWidth;
			yEnd = hostHeight;
		}

		drawable.setBounds(xStart, yStart, xEnd, yEnd);
		drawable.draw(canvas);

		lastHeight = hostHeight;

		int numChildViews = childViews.size();
		
		for (int i = 0; i < numChildViews; i++) {
			View attachedView = childViews.get(i);
			// The spare space is halved, because each gap between neighbours gets a half from both
			// sides. The first child gets only a bottom margin and the last only a top margin. A
			// single child takes the first branch.
			int margin = marginFor(attachedView, numChildViews) / 2;
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			if (i == 0) {
				p.setMargins(0, 0, 0, margin);
			} else if (i == numChildViews - 1) {
				p.setMargins(0, margin, 0, 0);
			} else {
				p.setMargins(0, margin, 0, margin);
			}

			attachedView.setLayoutParams(p);

		}
	}

	public static void setChildViews(ArrayList<View> childViews_) {
		BackgroundDrawable.childViews = childViews_;
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cs) {
		drawable.setColorFilter(cs);
	}
}
