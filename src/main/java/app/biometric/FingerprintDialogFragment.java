/*
 * Builds the fingerprint prompt dialog in code: a title row with an optional icon, a message line,
 * and a cancel button plus an optional fallback button, all coloured and labelled from a
 * DialogStyle. It drives the AuthenticationHandler it was given. The cancel button asks the
 * handler to dismiss the dialog, the fallback button selects fallback, and destroying the view
 * outside a configuration change cancels the session. The handler sends sensor feedback back
 * through showMessage, which shows the text and hides it after two quiet seconds. onResume closes
 * the dialog once the handler is no longer authenticating.
 */
package app.biometric;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biometricapi.DialogStyle;
import app.compat.view.ViewIdGenerator;

@Deprecated
public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Assigned only in onCreateView, so showMessage needs the view to exist first.
     */
    private TextView messageView;
    /**
     * Passed in through the constructor; setRetainInstance keeps this instance, and with it the
     * handler and style, across configuration changes.
     */
    private AuthenticationHandler authenticator;
    private DialogStyle style;
    /**
     * Time of the latest showMessage call; each delayed hide compares against it, so only the
     * newest message's timer hides the text.
     */
    private long lastShownTime = 0;

    public FingerprintDialogFragment(AuthenticationHandler authenticator, DialogStyle style) {
        this.authenticator = authenticator;
        this.style = style;
    }

    /**
     * Converts density-independent pixels to pixels for this display and truncates the result; for
     * example 24 dp at density 2.0 gives 48.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void showMessage(String message) {
        lastShownTime = System.currentTimeMillis();
        messageView.setText(message);
        messageView.setContentDescription(message);
        messageView.setVisibility(View.VISIBLE);
        // The focus event and the focus request 100 ms later let accessibility services announce
        // each new message.
        messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        messageView.setFocusable(true);
        messageView.setFocusableInTouchMode(true);
        messageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageView.requestFocus();
            }
        }, 100);
        messageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: messages at 0 and 1500 ms. The first timer fires at 2000 ms, sees only
                // 500 ms since the newest message and leaves it; the second fires at 3500 ms, sees
                // 2000 ms and hides it.
                if (System.currentTimeMillis() - lastShownTime >= 2000) {
                    messageView.setVisibility(View.INVISIBLE);
                }
            }
        }, 2000);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives rotation, so the constructor's fields, which are not
        // saved in any bundle, stay valid and onDestroyView can skip cancelling.
        setRetainInstance(true);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the content view is attached; turning off cancel on outside touch means
        // a tap beside the dialog does not close it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // Base Layout:
        final LinearLayout baseLayout = new LinearLayout(getActivity());

        baseLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setBackgroundColor(style.getBackgroundColor());

        final RelativeLayout topLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin24 = dpToPx(24);
        // The title row is inset 24 dp on both sides and 12 dp from the top.
        topParam.setMargins(margin24, dpToPx(12), margin24, 0);
        topLayout.setLayoutParams(topParam);

        // Base title icon
        ImageView iconView = new ImageView(getActivity());

        // The icon gets an id even when hidden, because the title is placed END_OF it.
        iconView.setId(View.generateViewId());
        if (style.isIconEnabled()) {
            // The drawable is looked up by the style's icon name at runtime in the host
            // application's package.
            iconView.setImageResource(getActivity().getResources().getIdentifier(style.getIconName(), "drawable", getActivity().getPackageName()));

            int px40 = dpToPx(40);

            // Caps the icon at 40 dp square; it sits in the top-start corner with 20 dp right and
            // bottom margins.
            iconView.setMaxHeight(px40);
            iconView.setMaxWidth(px40);

            iconView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams icLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int margin = dpToPx(20);
            icLayoutParams.setMargins(0, 0, margin, margin);
            icLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            icLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            iconView.setLayoutParams(icLayoutParams);
            topLayout.addView(iconView);
        } else
            iconView.setVisibility(View.GONE);

        //Base title
        TextView textView = new TextView(getActivity());
        textView.setTextColor(style.getTextColor());

        textView.setText(style.getTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the title after the icon; when the icon is disabled it is never added to the row.
        txtLayoutParams.addRule(RelativeLayout.END_OF, iconView.getId());

        textView.setLayoutParams(txtLayoutParams);
        topLayout.addView(textView);

        final RelativeLayout bottomLayout = new RelativeLayout(getActivity());

        ViewGroup.MarginLayoutParams bottomParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin12 = dpToPx(12);
        bottomParam.setMargins(margin12, 0, margin12, margin12);
        bottomLayout.setLayoutParams(bottomParam);
        bottomLayout.setGravity(Gravity.END);


        // Cancel button
        Button setupButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
        // The id lets the fallback button be placed START_OF this button.
        setupButton.setId(ViewIdGenerator.generateViewId());
        setupButton.setTextColor(style.getTextColor());
        setupButton.setGravity(Gravity.END);
        setupButton.setMaxWidth(dpToPx(120));
        setupButton.setText(style.getCancelButtonText());
        setupButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setupButton.setTypeface(null, Typeface.BOLD);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only asks the handler to dismiss the dialog; the session itself is cancelled
                // when the dismissed dialog's view is destroyed.
                authenticator.dismissDialog();
            }
        });


        final RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        bottomLayout.addView(setupButton, btnLayoutParams);


        // Fallback button (if enabled)
        if (style.isFallbackEnabled()) {
            Button backButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            backButton.setTextColor(style.getTextColor());
            // The 12 dp end padding keeps its label apart from the cancel button.
            backButton.setPaddingRelative(0, 0, margin12, 0);
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            backButton.setTypeface(null, Typeface.BOLD);
            backButton.setGravity(Gravity.END);
            backButton.setText(style.getFallbackButtonText());
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands control to the handler's fallback path, which also dismisses this
                    // dialog.
                    authenticator.selectFallback();
                }
            });

            RelativeLayout.LayoutParams backBtnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Anchored to the start edge and ending before the cancel button, so it fills the
            // space on that side.
            backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            backBtnLayoutParams.addRule(RelativeLayout.START_OF, setupButton.getId());
            btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            bottomLayout.addView(backButton, backBtnLayoutParams);
        }

        LinearLayout middleLayout = new LinearLayout(getActivity());
        LayoutTransition transition = new LayoutTransition();
        // The transition animates the visibility changes that showMessage makes to the message
        // line.
        middleLayout.setLayoutTransition(transition);

        middleLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        middleParams.setMargins(margin24, 0, margin24, 0);

        this.messageView = new TextView(getActivity());
        // INVISIBLE rather than GONE keeps the line's height reserved, so showing a message does
        // not resize the dialog.
        messageView.setVisibility(View.INVISIBLE);
        messageView.setTextColor(style.getMessageColor());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        middleLayout.addView(messageView);

        // Adding layout to base layout
        baseLayout.addView(topLayout);
        // Rows stack top to bottom as title, message, buttons; only the message row uses
        // middleParams, with 24 dp side margins.
        baseLayout.addView(middleLayout, middleParams);
        baseLayout.addView(bottomLayout);
        return baseLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any way the view is destroyed, other than a configuration change that recreates the
        // retained dialog, cancels the sensor session, so the sensor never keeps listening after
        // the dialog is gone.
        if (!getActivity().isChangingConfigurations()) {
            this.authenticator.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog resumed after its session has ended is closed instead of being left waiting for
        // a sensor result.
        if (!this.authenticator.isAuthenticating()) {
            this.authenticator.dismissDialog();
        }
    }

}
