/*
 * Builds a clickable tile with corner radius 4: an optional square image from the assets "images/"
 * folder, then a vertical group of a title and an optional subtitle, all in one table row. The
 * second column stretches to fill the tile. The background swaps colours on focus and press
 * through createBackground. computeSizes gets the image side from the screen height before the
 * bitmap is scaled.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import app.motion.LayoutHelper;
import app.motion.ViewIdMapper;
import crypto.StringUtils;
import app.style.AlphaColor;
import app.style.ColorModel;
import app.style.TextStyle;

public class CommandTile extends RoundedTableLayout implements CommandIdProvider {

	private int imageSize;
	private static int basePadding = 8;
	private int rowHeight;
	private int commandId;

	@SuppressLint("NewApi")
	public CommandTile(Context context, int id, String imageName, String title,final TextStyle titleStyle, Spacing margins,
			Spacing padding, Spacing groupPadding, AssetManager assets, String subtitle,final TextStyle subtitleStyle,
			final AlphaColor backgroundStyle, ColorModel colors, DisplayMetrics metrics) {


		super(context, 4,colors);

		commandId = id;

		setGravity(Gravity.CENTER_VERTICAL);
		
		// tiles without an image get three times the vertical padding
		if (StringUtils.isEmpty(imageName)) {
			try {
				padding = padding.clone();
				padding.setTop(padding.getTop() * 3);
				padding.setBottom(padding.getBottom() * 3);
			} catch (CloneNotSupportedException e) {
			}
		}
		
		setPaddingWithSpacing(padding);
		setBackground(createBackground(backgroundStyle));
		setFocusable(true);
		setClickable(true);
		// Focusable in touch mode is off, so a touch does not move focus. The focused background
		// state therefore follows key or trackball navigation.
		setSelected(true);
		setFocusableInTouchMode(false);

		// Margins
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		p.setMargins(margins.getLeft(), margins.getTop(),
				margins.getRight(), margins.getBottom());

		setLayoutParams(p);

		// Organization
		TableRow tileRow = new TableRow(context);
		tileRow.setGravity(Gravity.CENTER_VERTICAL);
		tileRow.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setColumnStretchable(0,false);
		setColumnStretchable(1,true);

		ViewGroup imageLayout = null;

		// If opening the asset throws IOException, the empty LinearLayout is still added to the
		// row as the first column.
		if (!StringUtils.isEmpty(imageName)) {
			imageLayout = new LinearLayout(context);
			ImageView image = new ImageView(context);
			try {
				InputStream open = assets.open("images/" + imageName);
				Drawable d = new BitmapDrawable(context.getResources(), open);
				// Must run before createScaledBitmap, because that call reads imageSize as both
				// width and height.
				computeSizes(metrics);
				Bitmap resizedbitmap = Bitmap.createScaledBitmap(
						((BitmapDrawable) d).getBitmap(), imageSize, imageSize,
						true);

				image.setImageBitmap(resizedbitmap);

				image.setAdjustViewBounds(true);
				image.setScaleType(ScaleType.CENTER_INSIDE);
				imageLayout.addView(image);
				padView(imageLayout,groupPadding);
			} catch (IOException e) {
			}
		}

		LinearLayout groupLayout = new LinearLayout(context);
		groupLayout.setOrientation(VERTICAL);
        
		View titleView = titleStyle != null ? ViewFactory.createTextView(context, title, titleStyle, null) : null;
		titleView.setLayoutParams(new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		groupLayout.addView(titleView);

		// A subtitle is added below the title only when the text is non-null.
		TextView subtitleView = subtitle == null ? null : ViewFactory
				.createTextView(context, subtitle, subtitleStyle, null);

		if (imageLayout != null) {
			tileRow.addView(imageLayout);
		}

		if (subtitleView != null) {
			groupLayout.addView(subtitleView);
		}

		TableRow.LayoutParams grlp = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);

		ViewIdMapper.setCommandViewId(tileRow, id);

		// finalize
		tileRow.addView(groupLayout, grlp);
		addView(tileRow);
	}

	/**
	 * Divides the screen height, minus a scaled label height, into 4 rows in landscape or 6
	 * otherwise, then subtracts scaled padding. Example: a portrait height of 1920, with a scaled
	 * label of 70 and scaled padding of 16, gives 1850 / 6 = 308, and 308 - 16 = 292.
	 */
	public void computeSizes(DisplayMetrics metrics) {
		rowHeight = 0;
		int rows;
		int labelHeight = 35;

		rows = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? 4 : 6;

		rowHeight = (metrics.heightPixels - LayoutHelper
				.scaleSize(labelHeight)) / rows
				- LayoutHelper.scaleSize(basePadding);

		imageSize = rowHeight;

		boolean useDefault = false;

		// The image side is clamped to the range 30..96, so 292 becomes 96. rowHeight follows the
		// clamp only when it is raised to 30.
		if (imageSize < 30) {
			useDefault = true;
			imageSize = 30;
		} else if (imageSize > 96) {
			imageSize = 96;
		}

		if (useDefault)
			rowHeight = imageSize;
	}

	@Override
	public int getCommandId() {
		return commandId;
	}

}
