/*
 * Holds an ordered, non-empty list of message parts that share one format and table, and converts
 * between that list and a wire string. parse delegates to MessageParser. toString writes the
 * format code once and then each part's wire string, so when the output is parsed back, the
 * leading format code joins the first part's codes in one run.
 */
package app.message;

import com.cyvevex.message.exception.SecureMessagingSDKException;
import crypto.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class MessageSequence implements MessagePair.MessageItem {
    private final List<MessagePart> parts = new ArrayList<MessagePart>();
    private static final List<Character> formatCodes = Arrays.asList('L', 'C', 'D');

    public MessageSequence(List<MessagePart> pParts, char format, int table) throws SecureMessagingSDKException {
      if (pParts == null || pParts.isEmpty()) {
        throw new SecureMessagingSDKException(-4864);
      }
      for (MessagePart pPart : pParts) {
        if (StringUtils.isEmpty(pPart.getText())) {
          throw new SecureMessagingSDKException(-4865);
        }
        // Each part is rebuilt with the sequence format and table, which re-encodes its text, so
        // every stored part has the same format and getFormat can read it from the first part.
        MessagePart paramPart = new MessagePart(pPart.getText(), pPart.isSigned(), pPart.isIdentified(),
            pPart.isAuthenticated(), pPart.getMode(), format, table);
        this.parts.add(paramPart);
      }
    }

    public static boolean hasMultipleParts(String pMessage) {
      int counter = 0;
      Matcher matcher = MessageParser.matcher(pMessage);
      // Counts code runs, not single codes, so "%%N%%SABC" counts once and returns false.
      while (matcher.find()) {
        counter++;
      }
      return counter > 1;
    }
    /**
     * Returns the string representation of the sequence of message.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        char format = this.getFormat();
        if (formatCodes.contains(format)) {
            builder.append("%%").append(format);
        }
        for (MessagePart p : parts) {
            builder.append(p.toWireString());
        }
        return builder.toString();
    }

    /**
     * Parses a wire string to build a message sequence.
     */
    public static MessageSequence parse(String wireString, int table) throws SecureMessagingSDKException {
        return MessageParser.parse(wireString, table);
    }

    /**
     * Returns the format of the message sequence.
     *
     * @return the format
     */
    public char getFormat() {
        return parts.get(0).getFormat();
    }
}
