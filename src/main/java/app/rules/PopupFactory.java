package app.rules;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import app.activation2.MultiDeviceLicenseActivation;
import app.fad.StringUtil;
import app.screens.ApplicationListScreen;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;

import app.style.ActivationTemplate;

import display.DisplayMessage;
import display.ErrorWrapper;

/**
 * Gathers popup windows which can be reused at different places in the different flows
 */
public final class PopupFactory {	
	
	/**
	 * Create a popup to ask the user if he wants to activate his device biometric sensor.
	 * 
	 * @param p_useAlternate true if the biometric sensor type is Alternate
	 */
	public static DisplayMessage createBiometricActivationPopup(boolean p_useAlternate) {
		ActivationTemplate template;
		String text;
		
		if (p_useAlternate) {
			// The alternate and default branches differ only in the template they read; the text
			// key and buttons come from whichever template was chosen.
			template = AbstractCustomizationManager.getActiveProfile().getSettings().getFingerprintScreen();
			text = template.getLabel("ActivationMessage").getText();
		} else {
			template = AbstractCustomizationManager.getActiveProfile().getSettings().getFaceScreen();
			text = template.getLabel("ActivationMessage").getText();
		}

		// The popup id is fixed per builder, so activation and deactivation prompts stay
		// distinguishable by id even when they come from the same template.
		DisplayMessage popup = new DisplayMessage("popup_biometricSensorActivation", text);
		// The button values are action codes, not positions: every confirm button in this class
		// uses 17 and every refuse button uses 0, so callers can branch on those two codes alike
		// for all yes/no popups.
		popup.addButton(template.getButton("Yes").getText(), 17);
		popup.addButton(template.getButton("No").getText(), 0);
		return popup;
	}
	
	/**
	 * Create a popup to ask the user if he wants to deactivate his device biometric sensor.
	 * @param p_useAlternate true if the biometric sensor type is alternate
	 */
	public static DisplayMessage createBiometricDeactivationPopup(boolean p_useAlternate) {
		ActivationTemplate template;
		String text;

		if (p_useAlternate) {
			// Reads the same template as the activation popup, but under the "DeactivationMessage"
			// key.
			template = AbstractCustomizationManager.getActiveProfile().getSettings().getFingerprintScreen();
			text = template.getLabel("DeactivationMessage").getText();
		} else {
			template = AbstractCustomizationManager.getActiveProfile().getSettings().getFaceScreen();
			text = template.getLabel("DeactivationMessage").getText();
		}

		DisplayMessage popup = new DisplayMessage("popup_biometricSensorDeactivation", text);
		popup.addButton(template.getButton("Yes").getText(), 17);
		popup.addButton(template.getButton("No").getText(), 0);
		return popup;
	}	
	
	/**
	 * Create a popup showing the DP+ enable message.
	 * 
	 * @return the generated popup
	 */
	public static DisplayMessage createDpPlusEnablePopup() {
		ActivationTemplate template = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getEnableMessages();
		DisplayMessage popup = new DisplayMessage("popup_dpplusEnable",
				template.getLabel("EnableMessage").getText());
		popup.addButton(template.getButton("OK").getText(),
				17);
		popup.addButton(template.getButton("Cancel").getText(), 0);
		return popup;
	}

	/**
	 * Create a popup to warn the user he will delete the selected instance if he
	 * accepts it.
	 * 
	 * @param p_screen the container screen
	 * @return the generated popup
	 */
	public static DisplayMessage createDeactivationPopup(SecureTransactionScreen p_screen) {
		// The message is taken from the calling screen, not from the active profile, so each
		// screen may word the confirmation itself.
		String template = p_screen.getLabel("DeleteInstanceConfirmationMessage").getText();
		// Every occurrence of the placeholder is replaced with the selected card's name, so a card
		// must already be selected before this is called.
		String text = StringUtil.replaceAll(template, "%_InstanceName_%", 
				AbstractFlowManager.getInstance().getSelectedCard().getName());
		
		DisplayMessage popup = new DisplayMessage("popup_deactivation", text);
		popup.addButton(p_screen.getButton("Yes").getText(), 17);
		popup.addButton(p_screen.getButton("No").getText(), 0);
		return popup;
	}
	
	/**
	 * Create a popup to warn the user he will delete the selected instance if he
	 * accepts it.
	 * @return the generated popup
	 */
	public static DisplayMessage createDeleteInstancePopup() {
		ActivationTemplate template = AbstractCustomizationManager.getActiveProfile().getSettings().getDeleteScreen();
		// Same placeholder rule as the screen-based version, but the wording comes from the
		// profile's delete-instance template, and the buttons are OK and Cancel rather than Yes
		// and No.
		String text = StringUtil.replaceAll(template.getLabel("ConfirmationMessage").getText(), "%_InstanceName_%", 
				AbstractFlowManager.getInstance().getSelectedCard().getName());
		
		DisplayMessage popup = new DisplayMessage("popup_deleteInstance", text);
		popup.addButton(template.getButton("OK").getText(), 17);
		popup.addButton(template.getButton("Cancel").getText(), 0);
		
		return popup;
				
	}
	
	/**
	 * Create a dedicated dialog box style for an error wrapper container for exception display.
	 * @param p_ex the raised exception
	 * @param p_showCode true to display the error code
	 * @return an error wrapper instance
	 */
	public static ErrorWrapper createExceptionDialog(ControllerException p_ex, boolean p_showCode) {		
		ErrorWrapper error = new ErrorWrapper(p_ex);
		error.setShowCode(p_showCode);
		
		return error;
	}
	
	/**
	 * Create a dialog box, without titles that contains a simple message.
	 * @param p_text the message to display
	 * @return an error wrapper instance
	 */
	public static ErrorWrapper createMessageDialog(String p_text) {
		// An empty second argument gives a dialog that carries only the given text and shows no
		// title.
		return new ErrorWrapper(p_text,"");
	}
	
	/**
	 * Create a dialog box, with titles that contains a simple message.
	 * @param p_title the title to display
	 * @param p_message the message description
	 * @return an error wrapper instance
	 */
	public static ErrorWrapper createTitledMessageDialog(String p_title, String p_message) {
		ErrorWrapper error = new ErrorWrapper(p_title, p_message);
		// Titles are off unless enabled, so this call is what makes the title visible.
		error.setShowTitle(true);
		
		return error;
	}
	
	/**
	 * Create a dialog box to replace the existing instance.
	 * @param p_screen the container screen
	 * @return the generated popup
	 */
	public static DisplayMessage createReplaceInstancePopup(MultiDeviceLicenseActivation p_screen) {
		DisplayMessage popup = new DisplayMessage("popup_replaceInstance", 
			p_screen.getLabel("ReplaceInstanceConfirmationMessage").getText());
		
		popup.addButton(p_screen.getButton("Yes").getText(), 17);
		popup.addButton(p_screen.getButton("No").getText(), 0);
		
		return popup;
	}
	
	/**
	 * Create a dialog box that asks the user his intention about TDS and how far the setting
	 * should carry.
	 * @return the generated popup
	 */
	public static DisplayMessage createTdsChoicePopup() {
		ApplicationListScreen screen = AbstractCustomizationManager.getActiveProfile().getApplications();
		// The cast assumes the currently selected application item is a transaction signing
		// screen; any other item type fails with a ClassCastException.
		TransactionSigningScreen template = (TransactionSigningScreen) screen.getItems().get(screen.getSelectedIndex());
		
		DisplayMessage popup = new DisplayMessage("popup_tdsChoice",
				template.getLabel("TDSChoiceMessage").getText());
		
		// The three choices use their own codes 5, 6 and 7 instead of the 17 and 0 pair. The
		// labels are read through getText, not getButton.
		popup.addButton(template.getLabel("TDSChoiceLater").getText(), 5);
		popup.addButton(template.getLabel("TDSChoiceAlways").getText(), 6);
		popup.addButton(template.getLabel("TDSChoiceNever").getText(), 7);

		return popup;
	}
	
	/**
	 * Create an exception dialog without the error code.
	 * @param p_ex the raised exception
	 * @return an error wrapper instance
	 */
	public static ErrorWrapper createExceptionDialog(ControllerException p_ex) {
		// The error code is hidden by default.
		return createExceptionDialog(p_ex, false);
	}
	
	/**
	 * Create a dialogue to ask if the user wants to update the app.
	 * @return the generated popup
	 */
	public static DisplayMessage createUpdatePopup() {
		ActivationTemplate template = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getUpdateMessages();
		// Despite the variable name, this value is used only as the popup's message text.
		String updaterURL = template.getLabel("UpdateAvailable").getText();
		DisplayMessage popup = new DisplayMessage("popup_update",
				updaterURL);
		popup.addButton(template.getButton("Yes").getText(),
				17);
		popup.addButton(template.getButton("No").getText(), 0);

		return popup;
	}
}
