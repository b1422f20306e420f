/*
 * Template that adds nothing beyond its two title texts.
 */
package screens;

import app.style.ActivationTemplate;

public class AddInstanceScreen extends ActivationTemplate {
    public AddInstanceScreen() {
        super("Add a OBNEZA instance", "Add a OBNEZA instance");
    }
}
