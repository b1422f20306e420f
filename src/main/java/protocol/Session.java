package protocol;

import app.rules.ItemDescriptor;

import display.DisplayMessage;
import display.ErrorWrapper;

/**
 * Interface that defines the behavior of the protocols.
 * <p>
 * The view every controller and the flow manager talk to; the launcher Activity implements the
 * abstract methods, and the default methods are the other names the callers use for them.
 */
public interface Session
{
    /**
     * Maps a numeric status to display text.
     * <p>
     * Returns the value typed or chosen in the field with the given id on the current screen, or
     * null when the screen has no such field.
     */
    String getStatusText(final int status);

    /**
     * Starts the view again from its start: the session of the flow manager is dropped and the
     * splash (screen 0) runs the start sequence anew.
     */
    void reset();

    /**
     * Shows an error or message dialog over the current screen; closing it hands no result back.
     */
    void setHandler(final ErrorWrapper listener);

    /**
     * Shows a popup; the code of the chosen button goes back to the flow manager's handleAction(int).
     */
    void process(final DisplayMessage message);

    /**
     * Closes the view: the application leaves the screen.
     */
    void close();

    /**
     * Renders the screen described, and takes its index as the current screen id.
     */
    void setKeyStore(final ItemDescriptor keyStore);

    /**
     * Sets the current screen id without showing another screen.
     */
    void setState(final int state);

    /**
     * Returns the value last given to setState.
     * <p>
     * That is the id of the current screen: the index of the screen last shown, or the value last
     * set.
     */
    int getState();

    default String getFieldValue(final int id) { return getStatusText(id); }

    default void refresh() { reset(); }

    default void showError(final ErrorWrapper error) { setHandler(error); }

    default void onResult(final ErrorWrapper error) { setHandler(error); }

    default void showPopup(final DisplayMessage message) { process(message); }

    default void showScreen(final ItemDescriptor screen) { setKeyStore(screen); }

    default void setScreenId(final int id) { setState(id); }

    default int getScreenId() { return getState(); }

    default int getOperation() { return getState(); }
}
