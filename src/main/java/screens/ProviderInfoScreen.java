/*
 * Template with a single label holding fixed multi-line provider text, version and contact
 * details.
 */
package screens;

import app.style.ActivationTemplate;

public class ProviderInfoScreen extends ActivationTemplate {
    public ProviderInfoScreen() {
        super("Provider information", "Provider information");
        this.addLabel("ProviderInfo", "\nOBNEZA® v4.0\n\nACME OBNEZA® for Mobile\n\nCopyright (c) since 1999. ACME CORPORATION. All rights reserved.\n\nWeb: http://www.acme.example\nE-Mail: support@acme.example");
    }
}
