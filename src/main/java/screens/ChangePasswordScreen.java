package screens;

import templates.ActivationTemplate;

/**
 * Fields and error messages for changing the local password. Error keys are looked up by name, so
 * they must keep their exact spelling.
 */
public class ChangePasswordScreen extends ActivationTemplate {

    public ChangePasswordScreen() {
        super("Change password", "Change password");

        this.addInputField("OldPassword", "Old password", "Please enter your current OBNEZA® local password.");
        this.addInputField("NewPassword", "New password", "Please enter your new OBNEZA® local password.");
        this.addInputField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");

        this.addErrorMessage("OldPasswordEmpty", "You must enter the old local password.");
        // %_MinLength_% is a placeholder for the minimum length, filled in where the message is
        // shown.
        this.addErrorMessage("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
        this.addErrorMessage("PasswordWrong", "The validation of the old local password failed.");
        this.addErrorMessage("NewPasswordCharactersNotAlphanumeric", "The new password must be alphanumerical.");
        this.addErrorMessage("NewPasswordCharactersNotNumeric", "The new password must be numerical.");
        this.addErrorMessage("OldPasswordCharactersNotAlphanumeric", "The old password must be alphanumerical.");
        this.addErrorMessage("OldPasswordCharactersNotNumeric", "The old password must be numerical.");
        this.addErrorMessage("NewPasswordEmpty", "You must enter a new local password.");
        // Uses the same %_MinLength_% placeholder as the old-password message.
        this.addErrorMessage("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
        this.addErrorMessage("PasswordWeak", "The new local password is weak.");
        this.addErrorMessage("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
    }
}
