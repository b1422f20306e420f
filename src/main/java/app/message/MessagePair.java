package app.message;

/**
 * A pair of message parts.
 */
public class MessagePair {

  /**
   * The first message part
   */
  private MessagePart first;

  /**
   * The second message part
   */
  private MessagePart second;

  /**
   * Marker interface for message items.
   */
  public static interface MessageItem {
  }

  /**
   * Builds a pair of message parts.
   *
   * @param first  the first part
   * @param second the second part
   */
  public MessagePair(MessagePart first, MessagePart second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Returns the flat string representation of this message pair.
   *
   * @return the flat encoded message pair
   */
  @Override
  public String toString() {
    String res = (first != null ? first.toString() : "");
    // second.toString() is called twice; both calls must return the same text for the length check
    // to match what is appended.
    res += (second != null ? second.toString() : "").length() != 0 ? '='
        + (second != null ? second.toString() : "")
        : "";
    return res;
  }

  /**
   * Returns the first message part.
   *
   * @return the first part
   */
  public MessagePart getFirst() {
    return first;
  }

  /**
   * Returns the second message part.
   *
   * @return the second part
   */
  public MessagePart getSecond() {
    return second;
  }

}
