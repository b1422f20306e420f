/*
 * Holds the enable-prompt texts (one label and two button captions), built with
 * ActivationTemplate's two-argument constructor, both arguments null.
 */
package app.activation;

import app.style.ActivationTemplate;

public class EnableMessages extends ActivationTemplate {

    public EnableMessages() {
        super(null, null);
        addLabel("EnableMessage", "Do you want to enable your OBNEZA+ application?");
        addButton("OK", "Yes");
        addButton("Cancel", "No");
    }
}
