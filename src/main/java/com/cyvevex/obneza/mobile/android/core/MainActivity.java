package com.cyvevex.obneza.mobile.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchManager;
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.motion.LayoutHelper;
import app.motion.ViewIdMapper;
import app.rules.ItemDescriptor;
import app.style.ColorModel;
import app.style.TextStyle;
import app.ui.DateTimeView;
import app.ui.ViewFactory;
import display.DisplayCommand;
import display.DisplayItem;
import display.DisplayMessage;
import display.ErrorWrapper;
import models.ButtonPairModel;
import models.CopyableOtpModel;
import models.LabeledValueModel;
import models.LicenseTextModel;
import models.MenuButtonModel;
import models.OptionModel;
import models.ProgressInfo;
import models.SectionModel;
import models.TextFieldModel;
import models.TimestampModel;
import protocol.Session;

/**
 * The launcher Activity: the view every controller and the flow manager talk to. It renders each
 * screen described by an ItemDescriptor, returns the values typed in its fields, shows popups and
 * error dialogs, and hands clicks, popup results and Back to the flow manager. Controllers call it
 * from background tasks, so everything it shows is done on the UI thread.
 */
public class MainActivity extends Activity implements Session {

	/** Command that runs the start sequence from the splash screen. */
	private static final int START_COMMAND = 18;

	/** Command sent when the countdown of a response screen ends. */
	private static final int TIMER_FINISHED_COMMAND = 29;

	/** Command sent when the scanner returns an image's content. */
	private static final int SCANNED_COMMAND = 17;

	/** Request code of the scanner Activity. */
	private static final int SCAN_REQUEST = 1;

	/** Ids under which the scanned content and its image format are read. */
	private static final int SCAN_RESULT_FIELD = 12;

	private static final int SCAN_FORMAT_FIELD = 15;

	/** Asset shown on the splash screen. */
	private static final String SPLASH_IMAGE = "images/splash.png";

	/**
	 * Volatile because setKeyStore and setState write it from the controllers' background threads
	 * while the flow reads it from other threads.
	 */
	private volatile int screenId;

	/** The fields of the current screen, by id. */
	private final Map<Integer, EditText> fields = new HashMap<Integer, EditText>();

	/** What the scanner returned for the current screen, by field id. */
	private final Map<Integer, String> scanned = new HashMap<Integer, String>();

	private DateTimeView dateTimeView;

	/** The command the Back key stands for on the current screen, or -1 for the flow manager's Back. */
	private int backCommand = -1;

	private CountDownTimer countdown;

	private Dialog dialog;

	/** The theme's text classes for the field hints and the buttons of the current screen. */
	private TextStyle hintStyle;

	private TextStyle buttonStyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	@Override
	protected void onDestroy() {
		// Cancelled so a running countdown can't send the timer command after the Activity is
		// gone.
		stopCountdown();
		super.onDestroy();
	}

	/**
	 * Shows the splash (screen 0) and sends the start command, which runs the security checks and
	 * the main flow.
	 */
	private void start() {
		// The view is registered before the start command or a deep link is handed to the flow
		// manager.
		AbstractFlowManager.getInstance().setView(this);
		screenId = 0;
		backCommand = -1;
		fields.clear();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);
		try {
			ViewFactory.showSplashScreen(this, root, SPLASH_IMAGE);
		} catch (ControllerException e) {
			// A splash failure is only shown in a dialog; the start command is still sent.
			setHandler(new ErrorWrapper(e));
		}
		// A deep link from another app is handed on once, in place of the start command.
		Uri link = getIntent().getData();
		// Cleared because reset() runs start() again on the same Intent.
		getIntent().setData(null);
		if (link != null) {
			AutoLaunchManager.handleUri(link.toString());
		} else {
			AbstractFlowManager.getInstance().onViewEvent(START_COMMAND);
		}
	}

	/**
	 * The scanner's result: the content and its format (the scanner's code type 1 QR or 2 Cronto,
	 * read as the profile's image format 0 or 1) go to the screen that asked for them with the
	 * scanned command; a cancelled or failed scan is the screen's Back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SCAN_REQUEST) {
			return;
		}
		if (resultCode == RESULT_OK && data != null) {
			scanned.put(SCAN_RESULT_FIELD, data.getStringExtra("output_result"));
			// A missing code type defaults to 1 and so is stored as format "0".
			scanned.put(SCAN_FORMAT_FIELD, String.valueOf(data.getIntExtra("output_code_type", 1) - 1));
			AbstractFlowManager.getInstance().onViewEvent(SCANNED_COMMAND);
		} else {
			// Any result other than RESULT_OK with data, such as a cancelled scan, counts as Back
			// on the scanning screen.
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (backCommand != -1) {
			AbstractFlowManager.getInstance().onViewEvent(backCommand);
		} else {
			// With no implicit command on the screen, Back is passed to the flow manager as
			// onError.
			AbstractFlowManager.getInstance().onError();
		}
	}

	//////////////////////
	// Session (view)   //
	//////////////////////

	@Override
	public String getStatusText(final int status) {
		// The timestamp field is returned as the long time value in decimal.
		if (status == TimestampModel.FIELD_ID && dateTimeView != null) {
			return String.valueOf(dateTimeView.getTimeLong());
		}
		// A scanned value wins over a text field with the same id.
		if (scanned.containsKey(status)) {
			return scanned.get(status);
		}
		EditText field = fields.get(status);
		// Null when the id is neither scanned nor a field of the current screen.
		return field == null ? null : field.getText().toString();
	}

	@Override
	public void reset() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The session is reset before start() shows the splash and sends the start command
				// again.
				AbstractFlowManager.getInstance().resetSession(false);
				start();
			}
		});
	}

	@Override
	public void setHandler(final ErrorWrapper listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = listener.getMessage();
				if (listener.getCode() != null) {
					// A coded error reads, for example, "message (42)".
					message = message + " (" + listener.getCode() + ")";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(listener.getTitle());
				builder.setMessage(message);
				// The OK button has no listener, so it only closes the dialog and sends nothing to
				// the flow manager.
				builder.setPositiveButton(android.R.string.ok, null);
				// Dismissing the dialog with Back is the flow manager's Back.
				builder.setOnCancelListener((DialogInterface.OnCancelListener) AbstractFlowManager.getInstance());
				show(builder.create());
			}
		});
	}

	@Override
	public void process(final DisplayMessage message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = ViewFactory.createTitleDialog(MainActivity.this, message);
				LinearLayout buttons = new LinearLayout(MainActivity.this);
				buttons.setOrientation(LinearLayout.VERTICAL);
				ViewIdMapper.setPopupViewId(buttons, message.getId());
				builder.setView(buttons);
				// Created before its buttons so each click listener can dismiss it.
				final AlertDialog popup = builder.create();
				for (final DisplayCommand command : message.getButtons()) {
					View button = ViewFactory.createButton(MainActivity.this, command.getCommandId(), command.getLabel().getText(),
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), command.getLabel().getStyle());
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popup.dismiss();
							// The popup is closed before the flow manager handles the chosen
							// command.
							AbstractFlowManager.getInstance().handleAction(command.getCommandId());
						}
					});
					buttons.addView(button);
				}
				// show() closes any dialog already showing, so at most one dialog is on screen.
				show(popup);
			}
		});
	}

	@Override
	public void close() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void setKeyStore(final ItemDescriptor keyStore) {
		// The screen id is the new one straight away, as the flow reads it before the screen shows.
		screenId = keyStore.getIndex();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				render(keyStore);
			}
		});
	}

	@Override
	public void setState(final int state) {
		// Changes only the id; nothing is rendered again.
		screenId = state;
	}

	@Override
	public int getState() {
		return screenId;
	}

	//////////////////////
	// Rendering        //
	//////////////////////

	private void show(Dialog next) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = next;
		next.show();
	}

	private void stopCountdown() {
		if (countdown != null) {
			// Set to null so later calls, including onDestroy, do nothing.
			countdown.cancel();
			countdown = null;
		}
	}

	/**
	 * Builds the views of a screen: its title, then each item in order, then its buttons.
	 */
	private void render(ItemDescriptor screen) {
		stopCountdown();
		// All per-screen state is cleared, so getStatusText never returns values from the previous
		// screen.
		fields.clear();
		scanned.clear();
		dateTimeView = null;
		backCommand = -1;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ArrayList<View> views = new ArrayList<View>();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// The theme's text classes: title, field hint and button.
		TextStyle titleStyle = screen.getPrimaryAction() != null ? screen.getPrimaryAction() : new TextStyle();
		hintStyle = screen.getSecondaryAction();
		buttonStyle = screen.getTertiaryAction();
		if (screen.getTitle() != null) {
			TextView title = ViewFactory.createTextView(this, screen.getTitle(), titleStyle, ViewFactory.getTitleDimens());
			if (screen.getImage() != null) {
				ViewFactory.applyBackground(title, screen.getImage());
			}
			root.addView(title);
		}

		LinearLayout content;
		try {
			ColorModel background = screen.getColor() != null ? screen.getColor() : new ColorModel();
			content = LayoutHelper.buildScrollContent(root, null, background, null, false, false);
		} catch (ControllerException e) {
			// Without the scrolling layout the items still show, in a plain vertical layout with
			// no background color.
			content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			root.addView(content);
		}

		if (screen.getItems() != null) {
			for (DisplayItem item : screen.getItems()) {
				addItem(item, content, metrics, views);
			}
		}

		if (screen.getCommands() != null) {
			for (DisplayCommand command : screen.getCommands()) {
				if (command.isImplicit()) {
					// A command with no button of its own is what the Back key does on this screen.
					if (backCommand == -1) {
						backCommand = command.getCommandId();
					}
					continue;
				}
				View button = ViewFactory.createButton(this, command.getCommandId(), command.getLabel().getText(),
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), buttonStyle);
				// The cast requires the flow manager to be a View.OnClickListener, or a
				// ClassCastException is thrown here.
				button.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
				content.addView(button);
			}
		}
		// The screen is shown before the scanner starts on top of it.
		setContentView(root);

		// A scanning screen (marked checked, its duration the profile's image format: 0 QR, 1
		// Cronto, 2 both) has the scanner read the image; its code types are 1 QR, 2 Cronto, 3 both.
		if (screen.isChecked()) {
			Intent scan = new Intent(this, QRCodeScannerSDKActivity.class);
			scan.putExtra("extra_code_type", screen.getDuration() + 1);
			startActivityForResult(scan, SCAN_REQUEST);
		}
	}

	private void addItem(DisplayItem item, LinearLayout content, DisplayMetrics metrics, ArrayList<View> views) {
		if (item instanceof TextFieldModel) {
			TextFieldModel field = (TextFieldModel) item;
			// Kept by id so getStatusText can return the text typed in the field.
			fields.put(field.getId(), ViewFactory.addEditField(this, field, content, false, views, hintStyle));
		} else if (item instanceof MenuButtonModel) {
			MenuButtonModel tile = (MenuButtonModel) item;
			ViewFactory.addMenuButton(tile, content, 0, metrics, tile.isLongPress(), false, views);
		} else if (item instanceof ButtonPairModel) {
			ViewFactory.addButtonPair(this, (ButtonPairModel) item, content, false, views, buttonStyle);
		} else if (item instanceof CopyableOtpModel) {
			content.addView(ViewFactory.createCopyableOtp((CopyableOtpModel) item));
		} else if (item instanceof SectionModel) {
			ViewFactory.addTextSection(this, (SectionModel) item, content, false, views);
		} else if (item instanceof LicenseTextModel) {
			LicenseTextModel licence = (LicenseTextModel) item;
			content.addView(ViewFactory.createTextView(this, readAsset(licence.getFileName()), licence.getStyle(), null));
		} else if (item instanceof LabeledValueModel) {
			LabeledValueModel value = (LabeledValueModel) item;
			TextView label = ViewFactory.createTextView(this, value.getLabel().getText(), value.getLabel().getStyle(), null);
			ViewIdMapper.setLabelViewId(label, value.getLabelId());
			content.addView(label);
			TextView text = ViewFactory.createTextView(this, value.getValue(), value.getValueStyle() != null ? value.getValueStyle().getStyle() : null, null);
			ViewIdMapper.setDynamicViewId(text, value.getValueId());
			content.addView(text);
		} else if (item instanceof OptionModel) {
			ViewFactory.addSeparator(((OptionModel) item).getColor(), content, 0, false, false, views);
		} else if (item instanceof TimestampModel) {
			// Only the last timestamp item of a screen is read by getStatusText.
			dateTimeView = DateTimeView.inflate((TimestampModel) item, null, content);
		} else if (item instanceof ProgressInfo) {
			addCountdown((ProgressInfo) item, content, views);
		}
	}

	/**
	 * The text of an asset file (the licence agreement), or an empty text when it can't be read.
	 */
	private String readAsset(String name) {
		try {
			InputStream in = getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096 bytes at a time until read returns no more.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * A bar that empties over the response's remaining seconds; at zero the timer command is sent.
	 */
	private void addCountdown(ProgressInfo progress, LinearLayout content, ArrayList<View> views) {
		final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		final int seconds = progress.getDuration();
		LayoutHelper.addProgressBar(bar, progress, content, seconds, false, views);
		bar.setProgress(seconds);
		// The duration is multiplied as a long, so it can't overflow int; 30 seconds gives 30,000
		// ms with a tick every 1,000 ms.
		countdown = new CountDownTimer(seconds * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds, truncated: 29,400 ms left shows 29.
				bar.setProgress((int) (millisUntilFinished / 1000L));
			}

			@Override
			public void onFinish() {
				bar.setProgress(0);
				// Cleared before the event, so rendering the next screen doesn't cancel a timer
				// that has already ended.
				countdown = null;
				AbstractFlowManager.getInstance().onViewEvent(TIMER_FINISHED_COMMAND);
			}
		};
		countdown.start();
	}
}
