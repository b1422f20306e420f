/*
 * Parses hex text into PageRange, DisplayOptions and ActivationCredentials objects, reporting
 * failures as SecureMessagingSDKException with negative codes. Each public parser rethrows its own
 * coded exceptions unchanged and wraps other failures in -4800 with the cause attached.
 * parseDetails decodes a three-byte bit-field header, an optional length-prefixed byte block, then
 * an ampersand-separated body. parseEnvelope reads a two-digit index and four length-prefixed
 * segments through parseSegment.
 */
package message.parse;

import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.io.UnsupportedEncodingException;

import codec.ModeCodes;
import codec.StringCodec;
import crypto.StringUtils;
import lombok.SneakyThrows;
import app.message.MessagePair;
import app.message.MessagePart;
import app.message.MessageSequence;

public class CredentialParser {

    @SneakyThrows
    public static PageRange parseRange(String content) {
        PageRange range = new PageRange();
        if (StringUtils.isEmpty(content)) {
            throw new SecureMessagingSDKException(-4842);
        }
        // Exactly four hex characters are needed: a first value that must be 0 and a last value
        // from 1 to 99. "0010" gives 0 to 16, while "0064" (100) fails with -4841.
        if (content.length() != 4) {
            throw new SecureMessagingSDKException(-4841);
        }
        if (!StringUtils.isHex(content)) {
            throw new SecureMessagingSDKException(-4843);
        }
        try {
            int start = Integer.parseInt(content.substring(0, 2), 16);
            if (start != 0) {
                throw new SecureMessagingSDKException(-4841);
            }
            range.setFirst(start);
            int end = Integer.parseInt(content.substring(2, 4), 16);
            if ((end <= 0) || (end > 99)) {
                throw new SecureMessagingSDKException(-4841);
            }
            range.setLast(end);
            return range;
        } catch (SecureMessagingSDKException ex) {
            throw ex;
        } catch (NumberFormatException ex) {
            throw new SecureMessagingSDKException(-4841);
        } catch (StringIndexOutOfBoundsException ex) {
            throw new SecureMessagingSDKException(-4841);
        } catch (Throwable ex) {
            throw new SecureMessagingSDKException(-4800, ex);
        }
    }

    @SneakyThrows
    public static DisplayOptions parseDetails(String content) {
        DisplayOptions options = new DisplayOptions();
        try {
            if (StringUtils.isEmpty(content)) {
                throw new SecureMessagingSDKException(-4842);
            }
            if (!StringUtils.isHex(content)) {
                throw new SecureMessagingSDKException(-4843);
            }
            if (content.length() % 2 != 0) {
                throw new SecureMessagingSDKException(-4844);
            }
            // These checks run in a fixed order: empty input gives -4842, then non-hex -4843, odd
            // length -4844, and fewer than three bytes -4845.
            if (content.length() < 6) {
                throw new SecureMessagingSDKException(-4845);
            }
            // The first three bytes hold the header bit fields
            int flags = Integer.parseInt(content.substring(0, 6), 16);
            // topBits is the first header byte: bits 7-6 give the version, bits 5-3 the kind, and
            // bits 2-0 plus one the key length. 0x4B gives version 1, kind 1 and key length 4.
            int topBits = flags >> 16;
            options.setVersion((topBits & 0xC0) >> 6);
            options.setKind((byte) ((topBits & 0x38) >> 3));
            options.setKeyLength((byte) ((topBits & 0x7) + 1));
            // midBits still holds the first byte above bit 7, but the masks read only the second
            // byte: its high nibble is the padding and its low two bits the unused-bit count.
            int midBits = flags >> 8;
            options.setPadding((byte) ((midBits & 0xF0) >> 4));
            options.setUnusedBits((byte) (midBits & 3));
            // The third byte carries six one-bit flags from bit 7 down to bit 2. Its low two bits
            // go to ModeCodes.fromCode and become the count used by every later parse except the
            // secondary part.
            options.setEncrypted((byte) ((flags & 0x80) >> 7) == 1);
            options.setSigned((byte) ((flags & 0x40) >> 6) == 1);
            options.setCompressed((byte) ((flags & 0x20) >> 5) == 1);
            options.setExtended((byte) ((flags & 0x10) >> 4) == 1);
            options.setCritical((byte) ((flags & 0x8) >> 3) == 1);
            options.setPrefixed((byte) ((flags & 0x4) >> 2) == 1);
            options.setCount(ModeCodes.fromCode((byte) (flags & 0x3)));
            content = content.substring(6);
            int skip = 0;
            if (options.isPrefixed()) {
                if (content.length() < 2) {
                    throw new SecureMessagingSDKException(-4841);
                }
                // The length byte counts bytes, so skip covers two hex characters per byte plus
                // the two length digits: "02ABCD" gives skip 6 and prefix bytes AB, CD. Unprefixed
                // input keeps skip 0.
                skip = Integer.parseInt(content.substring(0, 2), 16) * 2 + 2;
                options.setPrefixBytes(StringUtils.hexToBytes(content.substring(2, skip)));
            }
            int count = options.getCount();
            content = content.substring(skip);
            content = StringCodec.unescape(content);
            content = content.replaceAll("\\s+$", "");
            options.setContent(content);
            String[] params = StringCodec.split(content, "&");
            // A single parameter sets mode 2 and fills either the encoded sequence or the primary
            // part. Several parameters fill the subject from the first, then pick mode 0 or 1.
            if (params.length == 1) {
                options.setMode(2);
                String paramBody = params[0];
                if (MessageSequence.hasMultipleParts(paramBody)) {
                    options.setEncoded(MessageSequence.parse(paramBody, count));
                } else {
                    options.setPrimary(MessagePart.parse(paramBody, count));
                }
            } else if (params.length > 1) {
                options.setSubject(MessagePart.parse(params[0], count));
                String extra = content.substring(content.indexOf('&') + 1);
                // Any '=' after the first '&' selects pair mode 0. Otherwise the whole remainder,
                // ampersands included, becomes the secondary part in mode 1, parsed with the
                // default code.
                if (extra.indexOf("=") != -1) {
                    MessagePair[] pairs = new MessagePair[params.length - 1];
                    options.setMode(0);
                    for (int i = 1; i < params.length; i++) {
                        String[] pairParts = StringCodec.split(params[i], "=");
                        if (pairParts.length != 0) {
                            MessagePart key = MessagePart.parse(pairParts[0], count);
                            MessagePart value = new MessagePart();
                            // Unless splitting yields exactly two parts, the value stays an empty
                            // MessagePart.
                            if (pairParts.length == 2) {
                                value = MessagePart.parse(pairParts[1], count);
                            }
                            pairs[(i - 1)] = new MessagePair(key, value);
                        }
                    }
                    options.setPairs(pairs);
                } else {
                    options.setMode(1);
                    options.setSecondary(MessagePart.parse(extra, ModeCodes.defaultCode()));
                }
            }
            return options;
        } catch (SecureMessagingSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureMessagingSDKException(-4800, ex);
        }
    }

    private static String parseSegment(String content)
            throws SecureMessagingSDKException {
        try {
            // The length prefix is read as a decimal count of hex characters, not bytes: "04"
            // takes the next four hex characters. An overrun, a bad prefix or short input all give
            // -4836.
            int len = Integer.parseInt(content.substring(0, 2)) + 2;
            if (len > content.length()) {
                throw new SecureMessagingSDKException(-4836);
            }
            try {
                return StringCodec.bytesToString(StringUtils.hexToBytes(content.substring(2, len)));
            } catch (UnsupportedEncodingException ex) {
                throw new SecureMessagingSDKException(-4836);
            }
        } catch (NumberFormatException ex) {
            throw new SecureMessagingSDKException(-4836);
        } catch (IndexOutOfBoundsException ex) {
            throw new SecureMessagingSDKException(-4836);
        }
    }

    @SneakyThrows
    public static ActivationCredentials parseEnvelope(String content) throws SecureMessagingSDKException {
        try {
            if (StringUtils.isEmpty(content)) {
                throw new SecureMessagingSDKException(-4835);
            }
            if (content.length() % 2 != 0) {
                throw new SecureMessagingSDKException(-4836);
            }
            // The two-character index is read as decimal, not hex.
            int index = Integer.parseInt(content.substring(0, 2));
            String current = content.substring(2);
            
            String serviceId = parseSegment(current);
            // Each step skips the two prefix digits plus two hex characters per decoded character,
            // so a two-character service id advances current by 6. The segment order is fixed, and
            // leftovers after the fourth are rejected.
            current = current.substring(serviceId.length() * 2 + 2);
            
            String serviceTag = parseSegment(current);
            current = current.substring(serviceTag.length() * 2 + 2);
            
            String userCode = parseSegment(current);
            current = current.substring(userCode.length() * 2 + 2);
            
            String secret = parseSegment(current);
            current = current.substring(secret.length() * 2 + 2);
            
            if (current.length() != 0) {
                throw new SecureMessagingSDKException(-4836);
            }
            return new ActivationCredentials(index, serviceId, serviceTag, userCode, secret);
        } catch (NumberFormatException ex) {
            throw new SecureMessagingSDKException(-4836);
        } catch (IndexOutOfBoundsException ex) {
            throw new SecureMessagingSDKException(-4836);
        } catch (SecureMessagingSDKException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new SecureMessagingSDKException(-4800, ex);
        }
    }
}
