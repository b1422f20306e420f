/*
 * Builds Android views in code: a scrollable content area over a background image or solid color,
 * styled progress bars, asset images and density-based sizes. Every view is created with the
 * application's current activity, so these helpers need an activity to be current.
 * buildScrollContent and addProgressBar attach what they build to the layout passed in. loadImage,
 * dpiToSize and scaleSize only decode or compute values for callers.
 */
package app.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.expersoft_amone_authenticator.R;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import crypto.StringUtils;
import layout.LayoutConstants;
import app.style.ColorModel;
import models.ProgressInfo;
import app.ui.BackgroundDrawable;
import app.ui.Spacing;
import app.ui.ViewFactory;

/**
 * Static helpers that build views for the activity returned by DPMobileApplication.getCurrentActivity().
 */
public class LayoutHelper implements LayoutConstants {

	/**
	 * Each channel becomes lowercase hex padded to two digits, so (255, 8, 0) gives "#ff0800".
	 * Channels need to stay in 0 to 255 to get six digits: a larger value yields three or more
	 * digits and a negative one yields eight.
	 */
	public static String toHexColor(int red, int green, int blue) {
		String hexRed = Integer.toHexString(red);
		String hexGreen = Integer.toHexString(green);
		String hexBlue = Integer.toHexString(blue);

		String shexRed = (hexRed.length() == 1) ? "0"+hexRed : hexRed;
		String shexGreen = (hexGreen.length() == 1) ? "0"+hexGreen : hexGreen;
		String shexBlue = (hexBlue.length() == 1) ? "0"+hexBlue : hexBlue;

		return "#"+shexRed+shexGreen+shexBlue;
	}

	/**
	 * This method adds a ScrollView widget to the root container and returns the inner layout within
	 * the scroll view.
	 */
	@SuppressLint("NewApi")
	public static LinearLayout buildScrollContent(ViewGroup rootLayout, String imageFile, ColorModel colorModel, String backgroundStyle, 
			boolean isConfiguredVertically, boolean isFillVertically) throws ControllerException {

		// This activity is the context for every view built below.
		Activity context = DPMobileApplication.getCurrentActivity();
		ScrollView scrollView = new ScrollView(context);
		// Without fill, the scroll view keeps its default layout params.
		if (isFillVertically) {
			scrollView.setLayoutParams(FILL_LAYOUT_PARAMS);
		}
		// This layout survives only when there is no image and no color model. In that case
		// nothing is attached to rootLayout and this unattached layout is returned.
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(FILL_LAYOUT_PARAMS);

		// With an image the nesting is rootLayout, then bgImageLayout, then backgroundLayout with
		// the image drawable as its background, then the transparent scroll view, and finally the
		// content layout returned to the caller.
		if (imageFile != null) {
			BitmapDrawable img = loadImage(imageFile);

			LinearLayout backgroundLayout = new LinearLayout(context);
			backgroundLayout.setOrientation(LinearLayout.VERTICAL);
			backgroundLayout.setLayoutParams(FILL_LAYOUT_PARAMS);

			if (isConfiguredVertically) {
				backgroundLayout.setGravity(Gravity.CENTER_VERTICAL);
				// The second setGravity replaces the first, so filling wins over centering when
				// both flags are set.
				if (isFillVertically) {
					backgroundLayout.setGravity(Gravity.FILL_VERTICAL);
				}
			}

			LinearLayout bgImageLayout = new LinearLayout(context);
			bgImageLayout.setOrientation(LinearLayout.VERTICAL);
			bgImageLayout.setLayoutParams(FILL_LAYOUT_PARAMS);
			// The drawable receives backgroundLayout as well as the image and style string, and it
			// becomes that layout's background further down.
			BackgroundDrawable drawableImg = new BackgroundDrawable(backgroundLayout , img, backgroundStyle);

			// draw a solid color in this bottom area if the style is logo
			if ("logo".equals(backgroundStyle)) {
				// colorModel must be non-null when the style is logo; the image branch reads it
				// for no other style.
				int bgColor = Color.rgb(colorModel.getRed(), colorModel.getGreen(), colorModel.getBlue());
				bgImageLayout.setBackgroundColor(bgColor);	
			}

			backgroundLayout.setBackground(drawableImg);

			scrollView.setBackgroundColor(Color.TRANSPARENT);
			scrollView.setScrollbarFadingEnabled(true);
			backgroundLayout.addView(scrollView);
			bgImageLayout.addView(backgroundLayout);

			// A fresh padded layout replaces the one built above, so settings made on the earlier
			// one do not carry over.
			contentLayout = createLayout(context);
			contentLayout.setBackgroundColor(Color.TRANSPARENT);
			scrollView.addView(contentLayout);
			rootLayout.addView(bgImageLayout);
		} else {
			// On the color path the scroll view and the content layout both get the color, and the
			// scrollbars stay visible because fading is turned off.
			if (colorModel != null) {
				int bgColor = Color.rgb(colorModel.getRed(), colorModel.getGreen(), colorModel.getBlue());
				scrollView.setBackgroundColor(bgColor);
				scrollView.setScrollbarFadingEnabled(false);

				contentLayout = createLayout(context);
				scrollView.addView(contentLayout);
				applyBackgroundColor(colorModel, contentLayout);
				rootLayout.addView(scrollView);
			}	
		}

		// Runs after either branch so the gravity lands on the layout actually returned; filling
		// again replaces centering when both flags hold.
		if (isConfiguredVertically) {
			contentLayout.setGravity(Gravity.CENTER_VERTICAL);
			if (isFillVertically) {
				contentLayout.setGravity(Gravity.FILL_VERTICAL);
			}
		}

		return contentLayout;
	}

	/**
	 * Each call returns a new vertical, transparent layout with the shared content padding and
	 * params. Its top-centered gravity is overwritten when buildScrollContent applies the vertical
	 * flags.
	 */
	private static LinearLayout createLayout(Context context) {
		LinearLayout contentLayout;
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		contentLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Spacing.applyPadding(contentLayout, CONTENT_PADDING);

		contentLayout.setLayoutParams(CONTENT_LAYOUT_PARAMS);
		contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		return contentLayout;
	}

	/**
	 * colorModel must not be null, and the result is fully opaque because Color.rgb sets alpha to
	 * 255.
	 */
	public static void applyBackgroundColor(ColorModel colorModel, ViewGroup bgLayout) {
		int bgColor = Color.rgb(colorModel.getRed(), colorModel.getGreen(), colorModel.getBlue());
		bgLayout.setBackgroundColor(bgColor);
	}

	@SuppressLint("NewApi")
	public static void addProgressBar(ProgressBar progressBar, ProgressInfo progressInfo, 
			LinearLayout parentLayout, int maxSize, boolean collectView, ArrayList<View> collectedViews) {

		// The bar and its optional label share this vertical wrapper, which is the only view added
		// to parentLayout and collected.
		LinearLayout tempLayout = new LinearLayout(DPMobileApplication.getCurrentActivity());
		tempLayout.setOrientation(LinearLayout.VERTICAL);
		tempLayout.setLayoutParams(FILL_LAYOUT_PARAMS);

		// maxSize sets the range, so a progress of maxSize / 2 fills half the bar.
		progressBar.setMax(maxSize);
		String progressBarColor = LayoutHelper.toHexColor(progressInfo.getColor().getRed(), progressInfo.getColor().getGreen(), 
				progressInfo.getColor().getBlue());
		// Eight values, an x and a y radius for each corner, round every corner by 5 pixels.
		final float[] radii ={5,5,5,5,5,5,5,5};

		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii,null,null));
		shape.getPaint().setColor(Color.parseColor(progressBarColor));

		// Clipping from the left shows only the filled share of the colored shape, sized by the
		// bar's level.
		ClipDrawable progress = new ClipDrawable(shape,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(progress);
		// Below LOLLIPOP_MR1 the single-argument getDrawable is used; from there on, the overload
		// that takes a theme is called with null. Both load the platform horizontal progress
		// drawable as the track.
		Drawable prgHorizontal =  (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) 
				? 
				DPMobileApplication.getCurrentActivity().getResources().getDrawable(android.R.drawable.progress_horizontal)
				: 
					DPMobileApplication.getCurrentActivity().getResources().getDrawable(android.R.drawable.progress_horizontal, null);

				progressBar.setBackground(prgHorizontal);
				progressBar.setId(R.id.progress_bar);
				tempLayout.addView(progressBar);

				// The label is added only for non-empty text, and its id is mapped through
				// ViewIdMapper after it is placed in the wrapper.
				if (!StringUtils.isEmpty(progressInfo.getLabel().getText())) {
					TextView progressText = new TextView(DPMobileApplication.getCurrentActivity());
					progressText = ViewFactory.createTextView(DPMobileApplication.getCurrentActivity(), progressInfo.getLabel().getText(), progressInfo.getLabel().getStyle(), null);
					tempLayout.addView(progressText);
					ViewIdMapper.setLabelViewId(progressText, progressInfo.getLabelId());
				}
				parentLayout.addView(tempLayout);
				// collectedViews is used only when collectView is true, so it may be null
				// otherwise.
				if (collectView) {
					collectedViews.add(tempLayout);	
				}
	}

	/**
	 * Opens the asset under the images folder and decodes it with the current activity's
	 * resources. The finally block closes the stream, and a close failure is also rethrown as
	 * ControllerException, replacing the decoded result.
	 */
	public static BitmapDrawable loadImage(String imageFile) throws ControllerException {
		InputStream in = null;
		try {
			in = DPMobileApplication.getAssetManager().open("images/"+imageFile);
			return new BitmapDrawable(DPMobileApplication.getCurrentActivity().getResources(), in);
		} catch (IOException e) {
			throw new ControllerException("The application was unable to get the image file: " + imageFile, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new ControllerException("Unable to finalize the image reading process.", e);
				}
			}
		}
	}

	/**
	 * Maps screen density to a size by upper bounds: 213 dpi falls under 240 and gives 100, and
	 * anything above 480 gives 600.
	 */
	public static int dpiToSize(DisplayMetrics metrics) {
		/*
		 * LDPI values: density 0.75, density dpi 120
		 * MDPI values: density 1, density dpi 160
		 * HDPI values: density 1.5, density dpi 240
		 * XHDPI values: density 2, density dpi 320
		 * XXHDPI values: density 3, density dpi 480
		 */
		int dpi = metrics.densityDpi;

		// The checks run from the smallest bound up, so each density takes the first bucket it
		// fits.
		if (dpi <= 120) {
			return 25;
		}
		if (dpi <= 160) {
			return 40;
		}
		if (dpi <= 240) {
			return 100;
		}

		if (dpi <= 320) {
			return 150;
		}

		if (dpi <= 480) {
			return 300;
		}

		return 600;
	}

	/**
	 * For defaultSize 40 and a factor of 150 this computes 40 * 1.5 + 0.5 = 60.5, which the cast
	 * truncates to 60. Adding 0.5 before the cast rounds correctly only for non-negative results.
	 */
	public static int scaleSize(int defaultSize) {
		// scale by the application's percentage factor, rounded to the nearest integer
		return (int)(defaultSize * (DPMobileApplication.getDensityDpi() / 100.0) + 0.5);
	}
}
