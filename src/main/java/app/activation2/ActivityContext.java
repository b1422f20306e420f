/*
 * Passes the fixed title "Standard Activation" to ActivationSection and holds one
 * StandardActivation per instance.
 */
package app.activation2;

public class ActivityContext extends ActivationSection {
    public ActivityContext() {
        super("Standard Activation");
    }

    private StandardActivation parameters = new StandardActivation();

    public StandardActivation getParameters() {
        return parameters;
    }
}
