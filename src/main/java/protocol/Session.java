package protocol;

import app.rules.ItemDescriptor;

import display.DisplayMessage;
import display.ErrorWrapper;

/**
 * Interface that defines the behavior of the protocols.
 */
public interface Session
{
    /**
     * Maps a numeric status to display text.
     */
    String getStatusText(final int status);

    void reset();

    void setHandler(final ErrorWrapper listener);

    void setDeviceId(final String id);

    void process(final DisplayMessage message);

    void close();

    void setKeyStore(final ItemDescriptor keyStore);

    void setState(final int state);

    /**
     * Returns the value last given to setState.
     */
    int getState();
}
