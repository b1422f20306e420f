/*
 * A plain holder for one data field's settings, with no checks between its values. value starts at
 * 0 and enabled at false, while minLength, maxLength and position start at -1, below any length or
 * index a caller could set.
 */
package app.screens;

public class DataFieldConfig {
    private int value;
    private int minLength;
    private boolean enabled;
    private int maxLength;
    private int position;

    public DataFieldConfig() {
        value = 0;
        minLength = -1;
        enabled = false;
        maxLength = -1;
        position = -1;
    }

    public int getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled1) {
        enabled = enabled1;
    }

    public void setValue(int value1) {
        value = value1;
    }

    public void setPosition(int position1) {
        position = position1;
    }

    public void setMaxLength(int maxLength1) {
        maxLength = maxLength1;
    }

    public void setMinLength(int minLength1) {
        minLength = minLength1;
    }
}
