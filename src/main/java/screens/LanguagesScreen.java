/*
 * Template with a single dynamic entry for the language list.
 */
package screens;

import app.style.ActivationTemplate;

public class LanguagesScreen extends ActivationTemplate {
    public LanguagesScreen() {
        super("Languages", "Change language");

        this.addDynamic("LanguageList");
    }
}
