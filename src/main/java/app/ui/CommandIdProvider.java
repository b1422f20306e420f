/*
 * Lets a view give back the integer command id it was built with.
 */
package app.ui;

public interface CommandIdProvider {
    int getCommandId();
}
