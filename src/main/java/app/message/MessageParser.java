/*
 * Splits a wire string into message parts at each run of "%%" codes, parses every piece with
 * MessagePart.parse and wraps the parts in a MessageSequence whose format comes from the first
 * part. parse drives the flow: it collects the start offset of each code run, hands those offsets
 * to splitParts, and rejects input that yields no parts.
 */
package app.message;

import com.cyvevex.message.exception.SecureMessagingSDKException;
import crypto.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MessageParser {

    private static final Pattern PATTERN = Pattern.compile("(%%[N|R|G|B|K|L|C|D|S|I|A])+"); // regex - matches a run of %% codes
    /**
     * Each piece runs from one run start to the next, and the last one runs to the end of the
     * string; any text before the first run is left out.
     */
    private static List<MessagePart> splitParts(String pWireString, int pTable, List<Integer> pIndexes) throws SecureMessagingSDKException {
        int size = pIndexes.size();
        List<MessagePart> parts = new LinkedList<MessagePart>();
        for (int i = 0; i < size; i++) {
            String substring = (i == size - 1) ?
                pWireString.substring(pIndexes.get(i)) :
                pWireString.substring(pIndexes.get(i), pIndexes.get(i + 1));
            MessagePart part = MessagePart.parse(substring, pTable);
            parts.add(part)	;
        }
        return parts;
    }

    static MessageSequence parse(String pWireString, int pTable) throws SecureMessagingSDKException {
        if (StringUtils.isEmpty(pWireString)) {
            throw new SecureMessagingSDKException(-4841);
        }
        Matcher m = PATTERN.matcher(pWireString); //creates a new pattern match for the given string
        List<Integer> indexes = new LinkedList<Integer>();
        // Adjacent codes form a single match, so "%%L%%NABC%%SDEF" gives offsets 0 and 9 and the
        // pieces "%%L%%NABC" and "%%SDEF".
        while (m.find()) { // we search each occurrence of %%...
            indexes.add(m.start());
        }
        List<MessagePart> parts = MessageParser.splitParts(pWireString, pTable, indexes);
        // If no code run is found the list is empty and a SecureMessagingSDKException is thrown.
        if (parts.isEmpty()) {
            throw new SecureMessagingSDKException(-4841);
        }
        MessagePart first = parts.get(0);
        return new MessageSequence(parts, first.getFormat(), pTable);
    }

    static Matcher matcher(String pWireString) {
        return PATTERN.matcher(pWireString);
    }
}
