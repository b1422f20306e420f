/*
 * Tracks which application is chosen from a list; selectedIndex starts at -1 so that no entry
 * counts as picked until setSelectedIndex is called.
 */
package app.screens;

import app.style.ActivationTemplate;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListScreen extends ActivationTemplate {
    private String applicationName;
    private int selectedIndex;
    private List<Object> items;

    public ApplicationListScreen() {
        super("Applications");
        selectedIndex = -1;
        items = new ArrayList();
    }

    public List<Object> getItems() {
        return items;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setApplicationName(String applicationName1) {
        applicationName = applicationName1;
    }

    public void setSelectedIndex(int selectedIndex1) {
        selectedIndex = selectedIndex1;
    }

    /**
     * An action to launch at startup is set, so the flow advances to it without a choice.
     */
    public boolean isAutoAdvance() {
        // For example, null and "" give false, while any name of one or more characters, even a
        // single space, gives true.
        return applicationName != null && applicationName.length() > 0;
    }
}
