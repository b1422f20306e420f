/*
 * Builds Android views in code from deserialized screen models and adds them to LinearLayouts
 * supplied by the caller. It covers dialogs, button rows, edit fields, copyable value labels,
 * sections, menu tiles, separators and a splash screen. Tiles and command buttons send their
 * clicks to the AbstractFlowManager singleton, cast to View.OnClickListener. Several builders also
 * append their container to the caller's toolbarSquads list when toolbarManaged is true. Text
 * styling goes through applyTextStyle, which uses loadTypeface for a bundled font and applyGravity
 * for alignment. Density-dependent sizes come from the get...Dimens methods, which pick
 * LayoutConstants values by the application's density DPI.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.expersoft_amone_authenticator.R;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import crypto.StringUtils;
import app.config.ConfigParser;
import app.motion.LayoutHelper;
import app.motion.ViewIdMapper;

import app.style.AlphaColor;
import app.style.ColorModel;
import app.style.MenuItemStyle;
import app.style.TextStyle;

import models.ButtonModel;
import models.ButtonPairModel;
import models.CopyableOtpModel;
import display.DisplayMessage;
import models.MenuButtonModel;
import models.SectionModel;
import models.TextFieldModel;

import layout.LayoutConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used to instantiate Android views from hard-deserialized models
 * without having to use the associated inflaters.
 */
public class ViewFactory implements LayoutConstants {

	/**
	 * Percentage of the display width given to each separator; on a 1080 px wide display
	 * addSeparator computes 1080 * 85 / 100 = 918 px.
	 */
	private static int defaultCapacity = 85;
	/**
	 * Corner radius handed to PaintDrawable.setCornerRadius in applyBackground, which takes it in
	 * pixels.
	 */
	private static int cornerRadius = 4;

	/**
	 * Returns a builder rather than a dialog so the caller can add buttons before creating it. The
	 * title is a plain TextView of size 20 with 10 px padding. Making it non-cancelable means back
	 * presses and outside taps do not dismiss the dialog.
	 */
	public static AlertDialog.Builder createTitleDialog(Context context, DisplayMessage displayMessage) {
		AlertDialog.Builder confirmQuitBuilder = new AlertDialog.Builder(context);
		TextView title = new TextView(context);
		title.setTextSize(20);
		title.setText(displayMessage.getText());
		title.setPadding(10, 10, 10, 10);
		confirmQuitBuilder.setCustomTitle(title);
		confirmQuitBuilder.setCancelable(false);
		return confirmQuitBuilder;
	}

	/**
	 * Places two CommandButtons side by side. Each has width 0 and weight 0.5, so against the
	 * weight sum of 1 each takes half the row. Clicks go to the flow manager singleton, which must
	 * implement View.OnClickListener or the cast throws ClassCastException. toolbarManaged and
	 * toolbarSquads are not read here.
	 */
	public static void addButtonPair(Context context, ButtonPairModel buttonPair, LinearLayout parent, boolean toolbarManaged, ArrayList<View> toolbarSquads, TextStyle buttonStyle) {
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setBackgroundColor(Color.TRANSPARENT);
		horizontalLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Spacing.applyPadding(horizontalLayout,ROW_PADDING);
		horizontalLayout.setWeightSum(1f);
		horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// One params object serves both buttons because they need the same width, weight and
		// height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);
		CommandButton buttonClick1 = createButton(context, buttonPair.getFirstId(), buttonPair.getFirstButton().getText(), layoutParams,buttonStyle);
		CommandButton buttonClick2 = createButton(context, buttonPair.getSecondId(), buttonPair.getSecondButton().getText(), layoutParams,buttonStyle);

		horizontalLayout.addView(buttonClick1);
		buttonClick1.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

		horizontalLayout.addView(buttonClick2);
		buttonClick2.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

		parent.addView(horizontalLayout);

	}

	/**
	 * The command id is recorded through ViewIdMapper as well as given to the button, so a click
	 * can be mapped back to its command. A null style keeps the platform's button look.
	 */
	public static CommandButton createButton(Context context, int buttonId, String text, LinearLayout.LayoutParams params, TextStyle buttonStyle) {
		CommandButton button = new CommandButton(context, buttonId);
		ViewIdMapper.setCommandViewId(button, buttonId);
		button.setText(text);
		button.setLayoutParams(params);
		
		if(buttonStyle != null) {
			// Null padding leaves the button's own padding in place.
			applyTextStyle(context, button, buttonStyle,null);
		}

		return button;
	}

	
	/**
	 * Builds the input used by addEditField. The field is multi-line while unfocused, so a long
	 * hint can wrap, and single-line while focused. Numeric fields take digits only and are masked
	 * when isPassword is true, unless showDigits is also true. Text fields are masked whenever
	 * isPassword is true. A textId or maxLength of -1 means no explicit id or no length limit.
	 */
	private static EditText createEditText(Context context, int textId,String value,String label,boolean numeric,int maxLength, boolean isPassword, boolean isReadonly,boolean showDigits, TextStyle style) {			
		
		final EditText editText = new EditText(context) {
			@Override
            protected void onTextChanged(CharSequence text, int start, int before, int after) {
				// Every text change calls AbstractFlowManager.releaseManager before normal
				// handling. This includes the setText below when a value is given.
				AbstractFlowManager.releaseManager();
				super.onTextChanged(text, start, before, after);
			}
		};

		// Drops touches delivered while another window covers this one, so input cannot be driven
		// through an overlay.
		editText.setFilterTouchesWhenObscured(true);

		// Keeps the keyboard from replacing the screen with its full-screen extract editor, for
		// example in landscape.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setHorizontallyScrolling(false);

		ViewIdMapper.setFieldViewId(editText, textId);
		if (textId != -1)
			editText.setId(textId);

		if (numeric) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);

			if (isPassword && !showDigits)
				editText.setTransformationMethod(new PasswordTransformationMethod());

			// The two false flags make the listener reject a sign and a decimal point, so only the
			// digits 0-9 are accepted.
			editText.setKeyListener(new DigitsKeyListener(false, false));
		} else {
			if (isPassword)
				editText.setTransformationMethod(new PasswordTransformationMethod());

			// The visible-password variation and no-suggestions flag ask the keyboard not to offer
			// suggestions; the multi-line flag lets the unfocused field wrap.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		
		editText.setSingleLine(false); // Multi-line until the field gains the focus
		
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
            public void onFocusChange(View view, boolean hasFocus) {
				// The input method service is looked up on each focus change from the context
				// captured at creation.
				InputMethodManager inputMethodManager =  (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// If we gain the focus, we display the soft-input keyboard, and set the field in single-line mode
				// If we lose the focus, we remove the soft-input keyboard, and set the field in multi-line mode
				if (hasFocus) {
					inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					editText.setSingleLine(true);
				} else {
					inputMethodManager.hideSoftInputFromInputMethod(editText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
					// If there is no text, the hint is displayed, so we set the field in multi-line mode
					if (editText.getText().length() == 0) editText.setSingleLine(false);
				}
				
				// Re-apply the password transformation
				if (isPassword && !(numeric && showDigits))
				      editText.setTransformationMethod(new PasswordTransformationMethod());
			}
		});
		
		editText.setEllipsize(TextUtils.TruncateAt.END);

		// Without a style the label becomes a plain hint. With a style it becomes a StyledString
		// in the style's typeface, with the size scaled by scaledDensity. For example, size 14 at
		// scaledDensity 3.0 gives 42 px.
		if (label != null) {
			if(style == null){
				editText.setHint(label);

			} else{
				Typeface typeface = loadTypeface(context,style);
				float textSize = style.getSize() * context.getResources().getDisplayMetrics().scaledDensity;

				StyledString styledString = new StyledString(typeface,label,null ,textSize);
				// The style's alignment is applied to the whole field, so typed text follows it as
				// well as the hint.
				applyGravity(style, editText);
				editText.setHint(styledString);
			}
		}
		
		if (maxLength != -1) {
			// setFilters replaces any earlier filters, so this length filter ends up the only one.
			InputFilter ifs = new InputFilter.LengthFilter(maxLength);
			InputFilter[] ifArray = { ifs };
			editText.setFilters(ifArray);
		}
		
		// The value is set after the filter, so a value longer than maxLength is cut to maxLength
		// characters.
		if(value != null)
			editText.setText(value);

		// Read-only fields are disabled as well as unfocusable. They never gain focus, so the
		// focus listener never switches them to single-line and the hint can still wrap.
		if (isReadonly){
			editText.setClickable(false);
			editText.setFocusable(false);
			editText.setEnabled(false);
		}

		return editText;
	}


	/**
	 * Stacks the label above the edit field in a vertical container and returns the field so the
	 * caller can read its input. Both views are built with the current activity from the
	 * application class; the passed context is used only for the container. The label model's
	 * comment becomes the field's hint, and both views are registered under the field's id.
	 */
	public static EditText addEditField(Context context, TextFieldModel textField, final LinearLayout parent, boolean toolbarManaged, ArrayList<View> toolbarSquads, TextStyle style) {
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setOrientation(LinearLayout.VERTICAL);
		horizontalLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Spacing.applyPadding(horizontalLayout,ROW_PADDING);
		horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		TextView label = createTextView(DPMobileApplication.getCurrentActivity(), textField.getLabel().getName(), textField.getLabel().getStyle(),null);
		EditText editText = createEditText(DPMobileApplication.getCurrentActivity(),textField.getId(),textField.getValue(), textField.getLabel().getComment() ,textField.isNumeric() ,textField.getMaxLength(),textField.isPassword(),textField.isReadOnly(),textField.isShowDigits(),style);
		ViewIdMapper.setTitleFieldViewId(label, textField.getId());
		ViewIdMapper.setFieldViewId(editText, textField.getId());
		
		horizontalLayout.addView(label);
		horizontalLayout.addView(editText);
		parent.addView(horizontalLayout);
		
		// Only the container goes into toolbarSquads, not the edit field itself.
		if (toolbarManaged)
			toolbarSquads.add(horizontalLayout);
		
		return editText;
}
	/**
	 * Shows the two model buttons as styled TextViews in half-width columns. No click listener is
	 * set, so this row only displays text. toolbarManaged and toolbarSquads are not read here.
	 */
	public static void addButtonRow(Context context, ButtonModel buttonRow, final LinearLayout parent, boolean toolbarManaged, ArrayList<View> toolbarSquads) {
		
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setBackgroundColor(Color.TRANSPARENT);
		horizontalLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Spacing.applyPadding(horizontalLayout,ROW_PADDING);
		horizontalLayout.setWeightSum(1f);
		horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


		TextView buttonClick1 = createTextView(context, buttonRow.getFirstButton().getText(), buttonRow.getFirstButton().getStyle(), null);
		buttonClick1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));
				
		TextView buttonClick2 = createTextView(context, buttonRow.getSecondButton().getText(), buttonRow.getSecondButton().getStyle(),null);
		buttonClick2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));


		horizontalLayout.addView(buttonClick1);
		horizontalLayout.addView(buttonClick2);
		parent.addView(horizontalLayout);
	}

	
	/**
	 * Builds the label for a value model. When the model is copyable, a long press puts the text
	 * on the clipboard under the label "OTP" and shows the model's toast message near the top. The
	 * label is also registered for the current activity's context menu. Because it relies on the
	 * current activity, it must run while one is current.
	 */
	public static TextView createCopyableOtp(final CopyableOtpModel otp) {
		
		TextView textValue = new TextView(DPMobileApplication.getCurrentActivity());
		textValue = createTextView(DPMobileApplication.getCurrentActivity(), otp.getValue().getText(), otp.getValue().getStyle(),null);

		if (otp.isCopyable()) {
			DPMobileApplication.getCurrentActivity().registerForContextMenu(textValue);
			textValue.setOnLongClickListener(new OnLongClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) DPMobileApplication.getCurrentActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// The text is read from the model at press time, so a value changed in the
					// model after creation is what gets copied.
					ClipData clip = ClipData.newPlainText("OTP", otp.getValue().getText());
					clipboard.setPrimaryClip(clip);
					Toast toast =  Toast.makeText(DPMobileApplication.getCurrentActivity(), otp.getToastMessage(), 3);
					// The vertical offset grows with density, for example 60 px at high density.
					toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, getToastOffset());
					toast.show();
					return true;
				}
			});
		}
		ViewIdMapper.setLabelViewId(textValue, otp.getId());
		textValue.setFilterTouchesWhenObscured(true);
		return textValue;
	}

	/**
	 * Uses the full-width, full-height params from LayoutConstants and centres children
	 * horizontally at the top.
	 */
	public static LinearLayout createHorizontalLayout(Context context) {
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setLayoutParams(LayoutConstants.FULL_WIDTH_FULL_HEIGHT);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		horizontalLayout.setBackgroundColor(Color.TRANSPARENT);
		Spacing.applyPadding(horizontalLayout, HORIZONTAL_LAYOUT_PADDING);
		return horizontalLayout;
	}



	/**
	 * Creates a CommandTile for the model's command. The tile takes its icon, label and style from
	 * the item style, and its sizes from the small, icon and button dimens for the current
	 * density. Clicks go to the flow manager singleton. With noCancel, a long press sends action
	 * code 20 to it instead. moduleId is not read.
	 */
	public static void addMenuButton(final MenuButtonModel menuButton,LinearLayout menuButtonsContainer, int moduleId, DisplayMetrics metrics, boolean noCancel, boolean toolbarManaged, ArrayList<View> toolbarSquads) {
				
		MenuItemStyle itemStyle =  menuButton.getStyle();
		CommandTile menuItem = new CommandTile(menuButtonsContainer.getContext(),
				menuButton.getCommandId(), 
				itemStyle.getIcon(),
				itemStyle.getValue(), 
				itemStyle.getStyle(), 
				getSmallDimens(), 
				getIconDimens(), 
				getButtonDimens(), 
				DPMobileApplication.getAssetManager(), 
				null, 
				null, 
				menuButton.getBackground(), 
				menuButton.getBorderColor(),
				metrics);
		
		// The accessibility description is the menu_button_desc format string filled with the tile
		// label and the generic button_desc word.
		menuItem.setContentDescription(menuButtonsContainer.getContext().getString(R.string.menu_button_desc, itemStyle.getValue(), menuButtonsContainer.getContext().getResources().getString(R.string.button_desc)));
		menuButtonsContainer.addView(menuItem);
		menuItem.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
				
		if(noCancel) {
			menuItem.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AbstractFlowManager.getInstance().onAction(20);
					return true;
				}

			});
		}
		if(toolbarManaged)
			toolbarSquads.add(menuItem);
	}



	/**
	 * Underlining happens only when a style is given and the text is non-null; the span covers the
	 * whole string. A null value leaves the view empty. The style is applied after the text is set
	 * because applyTextStyle prefixes italic text with spaces taken from the current text.
	 */
	public static TextView createTextView(Context context, String value, TextStyle style, Spacing padding) {
		TextView textView = new TextView(context);

		if(style != null) {
			if (style.isUnderline() && value != null) {
				SpannableString content = new SpannableString(value);

				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				textView.setText(content);
			} else {
				if(value != null) {
					textView.setText(value);
				}
			}
		} else {
			if(value != null) {
				textView.setText(value);
			}
		}
		if(style != null) {
			applyTextStyle(context, textView, style, padding);
		}
		textView.setFilterTouchesWhenObscured(true);
		return textView;
	}

	/**
	 * Builds a section: a header from createCopyableOtp, so it can be copied when the model
	 * allows, followed by each button row in list order. An empty list gives a header alone, and a
	 * null list throws. The container is both returned and added to parent.
	 */
	public static ViewGroup addTextSection(Context context, SectionModel section, final LinearLayout parent, boolean toolbarManaged, ArrayList<View> toolbarSquads) {

		LinearLayout verticalLayout = new LinearLayout(context);
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Spacing.applyPadding(verticalLayout,ROW_PADDING);
		verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView sectionHeader = createCopyableOtp(section.getHeader());
		// Keeps the header's existing padding and adds 5 scaled units only at the bottom to
		// separate it from the rows.
		sectionHeader.setPadding(sectionHeader.getPaddingLeft(), sectionHeader.getPaddingTop(), sectionHeader.getPaddingRight(),sectionHeader.getPaddingBottom() + LayoutHelper.scaleSize(5));

		verticalLayout.addView(sectionHeader);
				
		List<ButtonModel> buttonRows = section.getButtons();

		for(int i = 0; i<buttonRows.size();i++){
			addButtonRow(context, buttonRows.get(i) , verticalLayout, toolbarManaged, toolbarSquads);
		}

		parent.addView(verticalLayout);

		if (toolbarManaged)
			toolbarSquads.add(verticalLayout);

		return verticalLayout;
	}
	

	/* Utilities */
	// Alignment codes: 1 = center, 8 = right, anything else = left
	private static void applyGravity(TextStyle textStyle, TextView textView){
		// Right alignment also replaces all padding with a right inset of 2 scaled units. In
		// applyTextStyle gravity runs before explicit padding, so a given padding overrides this
		// inset.
		if(textStyle.getAlign() == 1){
			textView.setGravity(Gravity.CENTER);
		} else if(textStyle.getAlign() == 8) {
			textView.setPadding(0 , 0, LayoutHelper.scaleSize(2), 0);
			textView.setGravity(Gravity.RIGHT);
		} else {
			textView.setGravity(Gravity.LEFT);

		}

	}
	/**
	 * Unlike tiles, the click sends the menu button's command id directly to onAction rather than
	 * going through the singleton's onClick.
	 */
	public static void setImageButton(final ImageButton imageButton, final MenuButtonModel menuButton, BitmapDrawable bitmapDrawable) {
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbstractFlowManager.getInstance().onAction(menuButton.getCommandId());
			}
		});

		imageButton.setImageDrawable(bitmapDrawable);
	}
	
	/**
	 * Paint.setColor with an RGB colour sets alpha to 255, so setAlpha must come after it for the
	 * model's alpha to take effect. A new drawable is made per call, so views never share one.
	 */
	@SuppressLint("NewApi")
	public static void applyBackground(View target, AlphaColor backgroundStyle){
		
		PaintDrawable background = new PaintDrawable();
		background.getPaint().setColor(Color.rgb(backgroundStyle.getRed(), backgroundStyle.getGreen(), backgroundStyle.getBlue()));
		background.getPaint().setAlpha(backgroundStyle.getAlpha());
		background.setCornerRadius(cornerRadius);

		target.setBackground(background);
		
	}
	
	/**
	 * Adds the inflated separator layout at 85 percent of the display width and the parent's
	 * height, with vertical margins of 10 scaled units. Its background comes from applyBackground.
	 * With noCancel, a long press sends action code 20 to the flow manager. moduleId is not read.
	 */
	@SuppressLint("NewApi")
	public static void addSeparator(final AlphaColor background, LinearLayout menuButtonsContainer,int moduleId, boolean noCancel, boolean toolbarManaged, ArrayList<View> toolbarSquads){
		
		int margin = LayoutHelper.scaleSize(10);
		// Display.getSize gives the size available to the app, which can leave out system
		// decoration areas.
		Display display = ((WindowManager) DPMobileApplication.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = (size.x * defaultCapacity)/(100);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, margin, 0, margin);
		
		LayoutInflater inflater = LayoutInflater.from(DPMobileApplication.getCurrentActivity());
		View layout = inflater.inflate(R.layout.separator, null, false);
		layout.setLayoutParams(params);
		menuButtonsContainer.addView(layout);
		applyBackground(layout, background);
		if(noCancel) {
			layout.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AbstractFlowManager.getInstance().onAction(20);
					return true;
				}

			});
		}
		if(toolbarManaged)
			toolbarSquads.add(layout);
	}
	
	
	/**
	 * Displays a splash-screen.
	 * 
	 * @param context the context of the view.
	 * @param itemParent the parent item of the splash screen item inflated from the layout.
	 * @param path the path of the splash-screen image.
	 * @throws ControllerException if the splash-screen image cannot be read.
	 */
	public static void showSplashScreen(Context context, ViewGroup itemParent, String path) throws ControllerException {
		InputStream inputStream = null;

		try {
			// A null or empty path returns without inflating anything and without error.
			if (path != null && !path.equals("")) {
				// Create the root view of the splash-screen and load the layout
				LinearLayout rootView = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.splash_screen, (ViewGroup) itemParent);
				
				// Add the image.
				ImageView splashScreenImage = (ImageView) rootView.findViewById(R.id.splash_screen_image);
				// The image is read from the application's asset manager by the given path, not
				// through the passed context.
				inputStream = (InputStream) DPMobileApplication.getAssetManager().open(path);
				// The stream is decoded through a BitmapDrawable, and Bitmap.createBitmap then
				// makes the bitmap handed to the image view.
				splashScreenImage.setImageBitmap(Bitmap.createBitmap(new BitmapDrawable(context.getResources(), inputStream).getBitmap()));
				
				// Add the background color style.
				String color = AbstractStaticProperties.getProperty("splashscreenBackgroundColor");
				ColorModel bg = new ColorModel();
				ConfigParser.parseColor(color, bg);
				rootView.setBackgroundColor(Color.rgb(bg.getRed(), bg.getGreen(), bg.getBlue()));


			}
		} catch (IOException e) {
			// Only an IOException, for example a missing asset, is wrapped in ControllerException;
			// other exceptions propagate unchanged.
			e.printStackTrace();
			throw new ControllerException("Unable to draw the splashscreen.", e);
		}
	}
	

	/**
	 * Maps a style to a font file in assets/fonts. Whitespace is removed from the name, then
	 * "-Bold", "-Italic" or "-BoldItalic" is appended. For example, "Open Sans" bold and italic
	 * becomes "OpenSans-BoldItalic", tried as .ttf first and then .otf. It returns null for an
	 * empty name, no matching file or a failed listing, and applyTextStyle then falls back to a
	 * system family.
	 */
	public static Typeface loadTypeface(Context context,TextStyle textStyle){
		Typeface typeface = null;
		String fontName = textStyle.getFont();
		if (!StringUtils.isEmpty(fontName)) {
			boolean isBold = textStyle.isBold();
			boolean isItalic = textStyle.isItalic();
			Typeface tf = null;
			boolean isAssetsAvailble = false;

			String ssfontName = fontName.replaceAll("\\s+","");//replacing all(space and tab) with no white space

			if (isBold || isItalic) {
				ssfontName += "-";
			}

			if (isBold) {
				ssfontName += "Bold";
			}

			if (isItalic) {
				ssfontName += "Italic";
			}

			try {
				AssetManager am = context.getAssets();
				// The fonts folder is listed again on every call; nothing is cached.
				List<String> fontsList = Arrays.asList(am.list("fonts"));
				if (fontsList.contains(ssfontName + ".ttf")) {
					isAssetsAvailble = true;
					tf = Typeface.createFromAsset(am, "fonts/" + ssfontName + ".ttf");
				} else if (fontsList.contains(ssfontName + ".otf")) {
					isAssetsAvailble = true;
					tf = Typeface.createFromAsset(am, "fonts/" + ssfontName + ".otf");
				}
			} catch (IOException e1) {
			}


			if (isAssetsAvailble) {
				typeface =tf;
			}



		}
		return typeface;

	}

	/**
	 * Picks the title dimensions for the current density; densities not listed fall back to
	 * medium.
	 */
	public static Spacing getTitleDimens() {
		switch(DPMobileApplication.getDensityDpi()) {
			case DisplayMetrics.DENSITY_LOW:
				return TITLE_DIMENS_LDPI;
			case DisplayMetrics.DENSITY_MEDIUM:
				return TITLE_DIMENS_MDPI;
			case DisplayMetrics.DENSITY_TV:
				return TITLE_DIMENS_TVDPI;
			case DisplayMetrics.DENSITY_HIGH:
				return TITLE_DIMENS_HDPI;
			case DisplayMetrics.DENSITY_XHIGH:
				return TITLE_DIMENS_XHDPI;
			case DisplayMetrics.DENSITY_XXHIGH:
				return TITLE_DIMENS_XXHDPI;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return TITLE_DIMENS_XXXHDPI;
			default:
				return TITLE_DIMENS_MDPI;
		}
	}

	/**
	 * Same density switch as the title; densities not listed fall back to high.
	 */
	public static Spacing getButtonDimens() {
		switch(DPMobileApplication.getDensityDpi()) {
			case DisplayMetrics.DENSITY_LOW:
				return BUTTON_DIMENS_LDPI;
			case DisplayMetrics.DENSITY_MEDIUM:
				return BUTTON_DIMENS_MDPI;
			case DisplayMetrics.DENSITY_TV:
				return BUTTON_DIMENS_TVDPI;
			case DisplayMetrics.DENSITY_HIGH:
				return BUTTON_DIMENS_HDPI;
			case DisplayMetrics.DENSITY_XHIGH:
				return BUTTON_DIMENS_XHDPI;
			case DisplayMetrics.DENSITY_XXHIGH:
				return BUTTON_DIMENS_XXHDPI;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return BUTTON_DIMENS_XXXHDPI;
			default:
				return BUTTON_DIMENS_HDPI;
		}
	}

	/**
	 * Densities not listed fall back to the high-density small dimensions.
	 */
	public static Spacing getSmallDimens() {
		switch(DPMobileApplication.getDensityDpi()) {
			case DisplayMetrics.DENSITY_LOW:
				return SMALL_DIMENS_LDPI;
			case DisplayMetrics.DENSITY_MEDIUM:
				return SMALL_DIMENS_MDPI;
			case DisplayMetrics.DENSITY_TV:
				return SMALL_DIMENS_TVDPI;
			case DisplayMetrics.DENSITY_HIGH:
				return SMALL_DIMENS_HDPI;
			case DisplayMetrics.DENSITY_XHIGH:
				return SMALL_DIMENS_XHDPI;
			case DisplayMetrics.DENSITY_XXHIGH:
				return SMALL_DIMENS_XXHDPI;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return SMALL_DIMENS_XXXHDPI;
			default:
				return SMALL_DIMENS_HDPI;
		}
	}

	/**
	 * Densities not listed fall back to the high-density icon dimensions.
	 */
	public static Spacing getIconDimens() {
		switch(DPMobileApplication.getDensityDpi()) {
			case DisplayMetrics.DENSITY_LOW:
				return ICON_DIMENS_LDPI;
			case DisplayMetrics.DENSITY_MEDIUM:
				return ICON_DIMENS_MDPI;
			case DisplayMetrics.DENSITY_TV:
				return BUTTON_DIMENS_TVDPI;
			case DisplayMetrics.DENSITY_HIGH:
				return ICON_DIMENS_HDPI;
			case DisplayMetrics.DENSITY_XHIGH:
				return ICON_DIMENS_XHDPI;
			case DisplayMetrics.DENSITY_XXHIGH:
				return ICON_DIMENS_XXHDPI;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return ICON_DIMENS_XXXHDPI;
			default:
				return ICON_DIMENS_HDPI;
		}
	}

	/**
	 * Densities not listed fall back to medium, as for titles.
	 */
	public static Spacing getLargeDimens() {
		switch(DPMobileApplication.getDensityDpi()) {
			case DisplayMetrics.DENSITY_LOW:
				return LARGE_DIMENS_LDPI;
			case DisplayMetrics.DENSITY_MEDIUM:
				return LARGE_DIMENS_MDPI;
			case DisplayMetrics.DENSITY_TV:
				return LARGE_DIMENS_TVDPI;
			case DisplayMetrics.DENSITY_HIGH:
				return LARGE_DIMENS_HDPI;
			case DisplayMetrics.DENSITY_XHIGH:
				return LARGE_DIMENS_XHDPI;
			case DisplayMetrics.DENSITY_XXHIGH:
				return LARGE_DIMENS_XXHDPI;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return LARGE_DIMENS_XXXHDPI;
			default:
				return LARGE_DIMENS_MDPI;
		}
	}

	/**
	 * Maps the italic and bold flags to the matching Typeface style constant, NORMAL when neither
	 * is set.
	 */
	public static int getTextStyle(TextStyle textStyle){

		int result ;

		if(textStyle.isItalic() && textStyle.isBold())
            result = Typeface.BOLD_ITALIC;
        else if(textStyle.isItalic() && !textStyle.isBold())
            result = Typeface.ITALIC;

        else if(!textStyle.isItalic() && textStyle.isBold())
            result = Typeface.BOLD;
        else
            result = Typeface.NORMAL;

		return result;
	}



	
	 /**
	  * Runs in a fixed order: font lookup, gravity, explicit padding, italic prefix, typeface,
	  * colour and size. It must run after the text is set, because the italic prefix is built from
	  * the current text. If no asset font is found, Typeface.create builds the system family of
	  * that name in the derived style. Colour uses RGB only. Size is in dip, so 14 becomes 42 px
	  * at density 3.
	  */
	 public static void applyTextStyle(Context context,TextView textView,TextStyle textStyle, Spacing padding){

         Typeface typeface = loadTypeface(context,textStyle);

         applyGravity(textStyle, textView);


         if(padding != null) {
             textView.setPadding(padding.getLeft(),padding.getTop(),padding.getRight(),padding.getBottom());
         }



         if (textStyle.isItalic()) {
             // Italic text gets two leading spaces. Each call adds them again, so style a view
             // only once per text.
             textView.setText("  " + textView.getText());
         }

         int textStyleAPI = getTextStyle(textStyle);

         if (typeface != null)
             textView.setTypeface(typeface, textStyleAPI);
         else {
             textView.setTypeface(Typeface.create(textStyle.getFont(), textStyleAPI), textStyleAPI);
         }


         ColorModel textColor = textStyle.getColor();
         textView.setTextColor(Color.rgb(textColor.getRed(), textColor.getGreen(), textColor.getBlue()));
         
         textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textStyle.getSize());

     }

	/**
	 * Vertical toast offset in pixels, chosen by density; TV density and any density not listed
	 * use 60.
	 */
	public static int getToastOffset(){
		switch(DPMobileApplication.getDensityDpi()) {
			case DisplayMetrics.DENSITY_LOW:
				return 20;
			case DisplayMetrics.DENSITY_MEDIUM:
				return 40;
			case DisplayMetrics.DENSITY_HIGH:
				return 60;
			case DisplayMetrics.DENSITY_XHIGH:
				return 70;
			case DisplayMetrics.DENSITY_XXHIGH:
				return 80;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return 90;
			default:
				return 60;
		}
	}

	
}
