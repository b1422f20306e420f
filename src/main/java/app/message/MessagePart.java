package app.message;

import com.cyvevex.message.exception.SecureMessagingSDKException;
import util.TranslationTable;

/**
 * A part holds the cleartext and its encoded form side by side; both are fixed at construction or
 * parse, and the wire forms always emit the stored encoded text, never a fresh encoding.
 */
public class MessagePart implements MessagePair.MessageItem {
  private String text;

  private boolean isSigned;

  private boolean isIdentified;

  private boolean isAuthenticated;

  private char mode;

  private char format;

  private String encoded;

  private int tableId;

  /**
   * Builds a message part with the default table.
   *
   * @param text            The text of this part
   * @param isSigned        true if the part must be signed
   * @param isIdentified    true if the part must be identified
   * @param isAuthenticated true if the part must be authenticated
   * @param mode            the mode of this part
   * @param format          the format of this message part
   * @throws SecureMessagingSDKException if <code>mode</code> or <code>format</code> is invalid
   */
  public MessagePart(String text, boolean isSigned, boolean isIdentified,
                     boolean isAuthenticated, char mode, char format) throws SecureMessagingSDKException {
    this(text, isSigned, isIdentified, isAuthenticated, mode, format, TranslationTable.defaultTableId());
  }

  /**
   * Builds a message part.
   *
   * @param text            The text of this part
   * @param isSigned        true if the part must be signed
   * @param isIdentified    true if the part must be identified
   * @param isAuthenticated true if the part must be authenticated
   * @param mode            the mode of this part
   * @param format          the format of this message part
   * @param tableId         the table id of this message
   * @throws SecureMessagingSDKException if <code>mode</code> or <code>format</code> is invalid
   */
  public MessagePart(String text, boolean isSigned, boolean isIdentified,
                     boolean isAuthenticated, char mode, char format, int tableId) throws SecureMessagingSDKException {
    this.isSigned = isSigned;
    this.isIdentified = isIdentified;
    this.isAuthenticated = isAuthenticated;
    setMode(mode);
    setFormat(format);
    this.text = text;

    // The table is looked up by id before the id is stored, so a failing lookup or encode leaves
    // no half-built part behind the exception.
    TranslationTable table = TranslationTable.get(tableId);
    this.encoded = table.encode(text);

    this.tableId = tableId;
  }

  /**
   * Builds a message part with the given text and mode.
   *
   * @param text the text of this part
   * @param mode the mode of this part
   * @throws SecureMessagingSDKException if <code>mode</code> is an invalid mode
   */
  public MessagePart(String text, char mode) throws SecureMessagingSDKException {
    this(text, false, false, false, mode, ' ');
  }

  /**
   * Builds a message part with an empty text body
   *
   * @throws SecureMessagingSDKException if the part cannot be built
   */
  public MessagePart() throws SecureMessagingSDKException {
    this("", ' ');
  }

  /**
   * Returns the text of this message part in cleartext.
   *
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * Returns the mode of this message part.
   *
   * @return the mode
   */
  public char getMode() {
    return mode;
  }

  /**
   * Returns the format of the message part.
   *
   * @return the format
   */
  public char getFormat() {
    return format;
  }

  /**
   * Returns true if this message part must be signed.
   *
   * @return true if the part must be signed
   */
  public boolean isSigned() {
    return isSigned;
  }

  /**
   * Returns true if this message part must be authenticated.
   *
   * @return true if the part must be authenticated
   */
  public boolean isAuthenticated() {
    return isAuthenticated;
  }

  /**
   * Returns true if this message part must be identified.
   *
   * @return true if the part must be identified
   */
  public boolean isIdentified() {
    return isIdentified;
  }

  /**
   * Sets the mode of this message part.
   *
   * @param mode the new mode
   * @throws SecureMessagingSDKException if <code>mode</code> is an invalid mode
   */
  private void setMode(char mode) throws SecureMessagingSDKException {
    // A blank mode is accepted but never written back out by appendFlags, so blank and absent mean
    // the same on the wire.
    switch (mode) {
      case 'B':
      case 'G':
      case 'K':
      case 'R':
      case ' ':
        this.mode = mode;
        break;
      default:
        throw new SecureMessagingSDKException(-4840);
    }
  }

  /**
   * Sets the format of this message part.
   *
   * @param format the new format
   * @throws SecureMessagingSDKException if <code>format</code> is an invalid format
   */
  private void setFormat(char format) throws SecureMessagingSDKException {
    switch (format) {
      case ' ':
      case 'C':
      case 'D':
      case 'L':
        this.format = format;
        break;
      default:
        throw new SecureMessagingSDKException(-4839);
    }
  }

  /**
   * Parses a message part from its wire string.
   *
   * @param pmsg  the wire string of the part
   * @param table the table id used to decode the text
   * @return the parsed message part
   * @throws SecureMessagingSDKException if <code>pmsg</code> is not valid
   */
  public static MessagePart parse(String pmsg, int table)
      throws SecureMessagingSDKException {
    // A null wire string is treated as empty, which parses to a part with no flags and an empty
    // body.
    if (pmsg == null) {
      pmsg = "";
    }

    // Is this string made only of allowed characters ?
    String goodChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
    boolean clearFlag = true;
    for (int i = 0; i < pmsg.length(); i++) {
      char c = pmsg.charAt(i);
      if (goodChars.indexOf(c) == -1) {
        clearFlag = false;
        break;
      }
    }
    if (!clearFlag) {
      throw new SecureMessagingSDKException(-4841);
    }
    MessagePart msgPart = new MessagePart();

    // decode properties
    for (int pos = pmsg.indexOf("%%"); pos != -1; pos = pmsg.indexOf("%%")) {
      // Length below 3 means a bare "%%" with no code letter, which cannot be decoded.
      if ((pos != 0) || pmsg.length() < 3) {
        throw new SecureMessagingSDKException(-4841);
      }
      switch (pmsg.charAt(2)) {
        case 'A':
          msgPart.isAuthenticated = true;
          break;
        case 'I':
          msgPart.isIdentified = true;
          break;
        case 'S':
          msgPart.isSigned = true;
          break;
        case 'B':
        case 'G':
        case 'K':
        case 'R':
          try {
            msgPart.setMode(pmsg.charAt(2));
          } catch (SecureMessagingSDKException sdkEx) {
            throw new SecureMessagingSDKException(-4841);
          }
          break;
        case 'C':
        case 'D':
        case 'L':
          try {
            msgPart.setFormat(pmsg.charAt(2));
          } catch (SecureMessagingSDKException sdkEx) {
            throw new SecureMessagingSDKException(-4841);
          }
          break;
        // 'N' marks an unsigned part in toWireString, so it must be accepted here for sequences to
        // round-trip.
        case 'N':
          // accepted, changes nothing
          break;
        default:
          throw new SecureMessagingSDKException(-4841);
      }
      pmsg = pmsg.substring(3);

    }

    // The remainder after the code run is stored as-is as the encoded text; decoding happens only
    // after tableId is set.
    msgPart.encoded = pmsg;
    msgPart.tableId = table;

    // decode
    TranslationTable translationTable = TranslationTable.get(table);
    String result = translationTable.decode(pmsg);
    msgPart.text = result;

    return msgPart;
  }

  /**
   * Appends the flag and mode codes of this part to the buffer.
   */
  private void appendFlags(StringBuffer buff) {
    if (isSigned) {
      buff.append("%%S");
    }
    if (isIdentified) {
      buff.append("%%I");
    }
    if (isAuthenticated) {
      buff.append("%%A");
    }
    if (mode == 'B' || mode == 'G' || mode == 'K' || mode == 'R') {
      buff.append("%%").append(mode);
    }
  }

  /**
   * Returns the string of this message part as used inside a sequence,
   * without the format code.
   */
  final String toWireString() {
    StringBuffer buff = new StringBuffer();
    if (!isSigned)
      buff.append("%%N");
    appendFlags(buff);
    return buff.append(encoded).toString();
  }

  /**
   * Returns the flag codes, the format code and the encoded text of this
   * message part.
   */
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    appendFlags(buff);
    // Format is written after the flags, so for a signed 'B' part in 'L' format the result is
    // "%%S%%B%%L" followed by the encoded text.
    if (format == 'C' || format == 'D' || format == 'L') {
      buff.append("%%").append(format);
    }
    return buff.append(encoded).toString();
  }

}
