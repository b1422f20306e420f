/*
 * Preloads the template with the entries for the user identifier and local password steps: five
 * fields, then errors for a mismatched confirmation and an empty identifier. Password and
 * CreatePassword share one hint text but remain separate keys.
 */
package app.activation2;

import app.style.ActivationTemplate;

public class ExtraActivationData extends ActivationTemplate {

	public ExtraActivationData() {
		super("Extra Activation Data");

		addField("UserIdentifier", "User identifier", "Enter your user identifier.");
		addField("Password", "Local password", "Create your OBNEZA\u00AE local password.");
		addField("CreatePassword", "Create local password", "Create your OBNEZA\u00AE local password.");
		addField("CreatePasswordConfirmation", "Confirmation password", "Enter your confirmation password.");
		addField("VerifyPassword", "Local password", "Enter your OBNEZA\u00AE local password.");
		addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
		addError("UserIdentifierEmpty", "You must enter a user identifier.");

	}
}
