/*
 * Shows a PIN entry dialog on the current activity and blocks the calling thread until the user
 * answers, then returns an action code paired with the entered text. resolvePinFallback builds the
 * dialog, resets the shared lock, condition and answer flag, shows the dialog and waits. The
 * dialog's OK button, Enter key, Cancel button or a pause call complete or cancel, which store the
 * result and signal the waiter. Code 0 carries the typed text, 2 means cancelled, and 1 is
 * returned if the wait is interrupted first. The caller has to be off the main thread, because the
 * dialog's callbacks run there while this thread waits.
 */
package device;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.auth.AbstractPinFallbackManager;
import app.rules.TransactionRules;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PIN fallback prompt on the platform side.
 */
public class FallbackPromptHandler extends AbstractPinFallbackManager
{
	private Condition condition;
	private Lock lock;
	/**
	 * Set under the lock by complete. The wait loop re-checks it, so an answer that arrives before
	 * await, or a spurious wakeup, is still handled.
	 */
	private boolean answered;
	/**
	 * Pair handed back to the caller: key 0 means confirmed with text, 2 means cancelled, and 1 is
	 * the default.
	 */
	private Map.Entry<Integer, String> result;

	private void complete(int actionId, String data)
	{
		result = new AbstractMap.SimpleEntry<>(actionId, data);
		lock.lock();
		answered = true;
		condition.signal();
		lock.unlock();
	}

	@Override
	public Map.Entry<Integer, String> resolvePinFallback(String title,
														 String cancelButtonText,
														 String okButtonText,
														 int pinLength)
	{
		boolean secret;

		try
		{
			// When true, the dialog uses a numeric password field. Any runtime failure during the
			// check falls back to the masked text field.
			secret = TransactionRules.isLevelThree();
		}
		catch (RuntimeException e)
		{
			secret = false;
		}

		FallbackInputDialog inputDialog =
				new FallbackInputDialog(title, cancelButtonText, okButtonText, secret, pinLength, this);

		// Set up before the dialog shows, so that a callback which comes first finds this prompt's
		// lock and its answer is not reset. An interrupt ends the wait and returns whatever result
		// holds, which is (1, null) unless complete has already run.
		result = new AbstractMap.SimpleEntry<>(1, null);

		answered = false;
		lock = new ReentrantLock();
		condition = lock.newCondition();

		// show only commits a fragment transaction, so the answering callbacks run later on the
		// activity's thread.
		inputDialog.show(DPMobileApplication.getCurrentActivity().getFragmentManager(), "fallbackFragment");

		// Block until the request is satisfied
		try
		{
			lock.lock();

			// A loop rather than a single await, so spurious wakeups are absorbed and no wait
			// happens if an answer already arrived.
			while (!answered)
				condition.await();
		}
		catch (InterruptedException e)
		{
			// Ignored
		}
		finally
		{
			lock.unlock();
		}

		// The waiting thread dismisses the dialog itself once it wakes, whichever path produced
		// the answer.
		inputDialog.dismiss();

		return result;
	}

	private void cancel()
	{
		// Code 2 with no text marks cancellation, and the dialog's onPause also lands here.
		complete(2, null);
	}

	public static void install()
	{
		// Makes this handler the process-wide fallback manager used through the abstract base.
		AbstractPinFallbackManager.instance = new FallbackPromptHandler();
	}

	/**
	 * Dialog built entirely in code: the message on top, the input field in the middle, and OK and
	 * Cancel right-aligned at the bottom. Every answer goes back through owner.
	 */
	public static class FallbackInputDialog extends DialogFragment
	{
		private String message;
		private String cancelText;
		private String okText;
		private boolean secret;
		private int maxLength;
		private FallbackPromptHandler owner;

		/**
		 * Suppresses the lint rule that fragments should have only a no-argument constructor,
		 * since this one takes its settings directly.
		 */
		@SuppressLint("ValidFragment")
		public FallbackInputDialog(String message,
								   String cancelText,
								   String okText,
								   boolean secret,
								   int maxLength,
								   FallbackPromptHandler owner)
		{
			this.message = message;
			this.cancelText = cancelText;
			this.okText = okText;
			this.secret = secret;
			this.maxLength = maxLength;
			this.owner = owner;
		}

		private int dpToPx(int dp)
		{
			// Converts density-independent pixels to pixels for this display. For example, 24 dp
			// at density 2.0 gives 48 px.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					getResources().getDisplayMetrics());
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// A retained instance keeps these fields, including owner, across activity recreation,
			// because nothing is saved to a Bundle to rebuild them.
			setRetainInstance(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Must run before the view is returned, because a window feature can only be requested
			// before content is set.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// Touches outside the dialog do not close it, so the answer comes from the buttons,
			// Enter or a pause.
			getDialog().setCanceledOnTouchOutside(false);

			LinearLayout layout = new LinearLayout(getActivity());
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.WHITE);

			RelativeLayout relativeLayout = new RelativeLayout(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			final int padding = dpToPx(24);
			final int smallPadding = dpToPx(12);
			final int paddingBottom = dpToPx(6);
			layoutParams.setMargins(padding, smallPadding, padding, 0);
			relativeLayout.setLayoutParams(layoutParams);

			TextView textView = new TextView(getActivity());
			textView.setTextColor(Color.BLACK);
			textView.setText(message);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			relativeLayout.addView(textView);

			LinearLayout buttonsLayout = new LinearLayout(getActivity());
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(smallPadding, 0, smallPadding, smallPadding);
			buttonsLayout.setLayoutParams(layoutParams);
			buttonsLayout.setGravity(Gravity.END);

			Button okButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
			okButton.setTextColor(Color.BLACK);
			okButton.setPadding(smallPadding, 0, smallPadding * 2, 0);
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			okButton.setTypeface(null, Typeface.BOLD);
			okButton.setText(okText);
			buttonsLayout.addView(okButton);

			Button cancelButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
			cancelButton.setTextColor(Color.BLACK);
			cancelButton.setText(cancelText);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			cancelButton.setTypeface(null, Typeface.BOLD);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					owner.cancel();
				}
			});
			buttonsLayout.addView(cancelButton);

			LinearLayout panelLayout = new LinearLayout(getActivity());
			panelLayout.setLayoutTransition(new LayoutTransition());
			panelLayout.setGravity(Gravity.CENTER);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(padding, smallPadding, padding, paddingBottom);

			final EditText editText = new EditText(getActivity());
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			editText.setLayoutParams(layoutParams);
			editText.setMaxLines(1);
			// Uses a numeric password keyboard in the secret case; otherwise a masked text field
			// without suggestions.
			editText.setInputType(secret ? InputType.TYPE_CLASS_NUMBER |
					InputType.TYPE_NUMBER_VARIATION_PASSWORD :
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
					InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			InputFilter[] filterArray = new InputFilter[1];
			// Caps input at pinLength characters, and further typing is dropped.
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(filterArray);
			panelLayout.addView(editText);

			editText.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Enter submits the current text with code 0. Returning false still lets the
					// field handle the key itself.
					if (keyCode == KeyEvent.KEYCODE_ENTER)
						owner.complete(0, editText.getText().toString());

					return false;
				}
			});

			final InputMethodManager inputMethodManager =
					(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			editText.requestFocus();

			// The keyboard request is deferred by 100 ms and repeats the focus request, so it runs
			// after this method has returned the view.
			editText.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					editText.requestFocus();

					if (inputMethodManager != null)
						inputMethodManager.showSoftInput(editText, 0);
				}
			}, 100);

			okButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					owner.complete(0, editText.getText().toString());
				}
			});

			layout.addView(relativeLayout);
			// layoutParams here is the last set built, the same one given to the field, so the
			// panel gets the field's margins as well.
			layout.addView(panelLayout, layoutParams);
			layout.addView(buttonsLayout);

			return layout;
		}

		@Override
		public void onPause()
		{
			super.onPause();

			// Leaving the activity while the prompt is open cancels it with code 2, so the blocked
			// caller is released instead of waiting forever.
			owner.cancel();
		}
	}
}
