/*
 * Template for changing the local password. It has fields for the old, new and confirmation
 * values, and error texts for each validation outcome: empty, too short, wrong, weak or mismatched
 * input, plus character-class rules for both passwords.
 */
package screens;

import app.style.ActivationTemplate;

public class ChangePasswordScreen extends ActivationTemplate {

    public ChangePasswordScreen() {
        super("Change password", "Change password");

        this.addField("OldPassword", "Old password", "Please enter your current OBNEZA® local password.");
        this.addField("NewPassword", "New password", "Please enter your new OBNEZA® local password.");
        this.addField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");

        this.addError("OldPasswordEmpty", "You must enter the old local password.");
        // The %_MinLength_% token stays literal in the text; both too-short messages carry it
        // instead of a number.
        this.addError("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
        this.addError("PasswordWrong", "The validation of the old local password failed.");
        this.addError("NewPasswordCharactersNotAlphanumeric", "The new password must be alphanumerical.");
        this.addError("NewPasswordCharactersNotNumeric", "The new password must be numerical.");
        this.addError("OldPasswordCharactersNotAlphanumeric", "The old password must be alphanumerical.");
        this.addError("OldPasswordCharactersNotNumeric", "The old password must be numerical.");
        this.addError("NewPasswordEmpty", "You must enter a new local password.");
        this.addError("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
        this.addError("PasswordWeak", "The new local password is weak.");
        this.addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
    }
}
