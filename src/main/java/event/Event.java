/*
 * Generic holder of a class token and a typed payload, with a toString that prints both.
 */
package event;

public class Event<T> {
    private Class<T> type;
    private T payload;

    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", this.type, this.payload);
    }

    public T getPayload() {
        return this.payload;
    }

    public Class<T> getType() {
        return this.type;
    }
}
