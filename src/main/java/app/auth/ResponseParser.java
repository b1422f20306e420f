/*
 * Turns server response XML and scanned QR or image content into Hashtables with fixed upper-case
 * keys for the activation and signing flows. parseResponse picks a reader by the root element. A
 * DP4Mobile root goes to parseDp4MobileResponse, which reads the root's attributes and one child
 * element. A registration or activation root goes to parseRegistrationElements, which reads the
 * texts of its child elements. parseQrCode, also reached through parse and parseImageData, accepts
 * either plain text or a QRCode XML document. Names that are not listed are skipped, and any parse
 * failure becomes a ControllerException carrying the profile's or template's error text.
 */
package app.auth;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import crypto.StringUtils;
import app.fad.StringUtil;
import app.style.ActivationTemplate;
import transaction.PendingTransaction;
import transaction.TransactionField;
import app.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ResponseParser
{
    /**
     * Only a ControllerException leaves this method. Those thrown inside pass through unchanged.
     * Any other exception is wrapped under CouldNotParseHTTPResponse with the original as its
     * cause, for example a NumberFormatException from a non-numeric dtfIndex.
     */
    public static Hashtable<String, Object> parseResponse(String s) throws ControllerException {
        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
        ByteArrayInputStream stream = null;
        try {
            final XmlParser parser = new XmlParser();
            stream = new ByteArrayInputStream(s.getBytes());
            parser.setInput(stream, "UTF-8");
            // Moves to the first tag, the root element, whose name chooses the reader.
            parser.nextTag();
            final String name = parser.getName();
            // Root names are compared case-sensitively, so a root named dp4mobile or status is
            // rejected with CouldNotParseHTTPResponse.
            if (name.equals("DP4Mobile")) {
                hashtable = parseDp4MobileResponse(parser);
            }
            else {
                if (!name.equals("registration") && !name.equals("activation")) {
                    throw new ControllerException("CouldNotParseHTTPResponse", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("CouldNotParseHTTPResponse").getText());
                }
                hashtable = parseRegistrationElements(parser);
            }
        }
        catch (ControllerException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new ControllerException("CouldNotParseHTTPResponse", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("CouldNotParseHTTPResponse").getText(), ex2);
        }
        finally {
            // The stream is closed on every exit path, and a failure to close is ignored so that
            // it cannot replace the result or the original exception.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex3) {}
            }
        }
        return hashtable;
    }
    
    /**
     * Stores the text of each listed child element under its key; for example, <code>0</code> puts
     * RETCODE="0". The loop stops at the first tag named registration or activation, which after
     * the root start tag is the root's end tag.
     */
    private static Hashtable<String, Object> parseRegistrationElements(XmlParser parser) throws IOException {
        final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
        String name = "";
        while (!name.equals("registration") && !name.equals("activation")) {
            parser.nextTag();
            name = parser.getName();
            // event type 2 is a start tag
            if (parser.getEventType() == 2) {
                // The text is read for every start tag, so unlisted elements are consumed as well
                // and the walk continues past them.
                final String value = parser.nextText();
                if ("code".equals(name)) {
                    hashtable.put("RETCODE", value);
                }
                else if ("message".equals(name)) {
                    hashtable.put("MESSAGE", value);
                }
                else if ("challenge".equals(name)) {
                    hashtable.put("CHALLENGE", value);
                }
                else if ("xfad".equals(name)) {
                    hashtable.put("XFAD", value);
                }
                else if ("xerc".equals(name)) {
                    hashtable.put("XERC", value);
                }
                else if ("servertime".equals(name)) {
                    hashtable.put("SERVERTIME", value);
                }
                else if ("serverpublickey".equals(name)) {
                    hashtable.put("SERVER_PUBLIC_KEY", value);
                }
                else if ("nonces".equals(name)) {
                    hashtable.put("NONCE", value);
                }
                else {
                    // An unlisted element name stores nothing; continue only returns to the loop
                    // test.
                    if (!"initial_vector".equals(name)) {
                        continue;
                    }
                    hashtable.put("INITIAL_VECTOR", value);
                }
            }
        }
        return hashtable;
    }
    
    /**
     * Called with the parser on the DP4Mobile start tag. The root attributes give RETCODE,
     * MESSAGE, SERVERTIME, CONFIRMATIONCODE and UPDATE_APPLICATION. After that only the next tag
     * is examined: a start tag's name selects one block of attributes to read, and if the next tag
     * is not a start tag, only the root attributes are returned. A child with a name not handled
     * below throws CouldNotParseHTTPResponse.
     */
    private static Hashtable<String, Object> parseDp4MobileResponse(XmlParser parser) throws ControllerException, IOException {
        final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);
            if ("retCode".equals(attributeName)) {
                hashtable.put("RETCODE", attributeValue);
            }
            else if ("message".equals(attributeName)) {
                hashtable.put("MESSAGE", attributeValue);
            }
            else if ("serverTime".equals(attributeName)) {
                hashtable.put("SERVERTIME", attributeValue);
            }
            else if ("confirmationCode".equals(attributeName)) {
                hashtable.put("CONFIRMATIONCODE", attributeValue);
            }
            else {
                if (!"updateApplication".equals(attributeName)) {
                    continue;
                }
                hashtable.put("UPDATE_APPLICATION", attributeValue);
            }
        }
        // Moves to the first child; only this one child is read, and any siblings after it are not
        // examined.
        parser.nextTag();
        if (parser.getEventType() == 2) {
            final String name = parser.getName();
            // LicenseActivation, InstanceActivation, Activation and IVRParameters keep all their
            // data in attributes, so reading them needs no further parser movement.
            if (name.equals("LicenseActivation")) {
                for (int j = 0; j < parser.getAttributeCount(); ++j) {
                    final String attributeName2 = parser.getAttributeName(j);
                    final String attributeValue2 = parser.getAttributeValue(j);
                    if ("encryptedLicenseActivationMessage".equals(attributeName2)) {
                        hashtable.put("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE", attributeValue2);
                    }
                    else if ("licenseActivationMessageIV".equals(attributeName2)) {
                        hashtable.put("LICENSE_ACTIVATION_MESSAGE_IV", attributeValue2);
                    }
                    else if ("encryptedServerPublicKey".equals(attributeName2)) {
                        hashtable.put("ENCRYPTED_SERVER_PUBLIC_KEY", attributeValue2);
                    }
                    else if ("encryptedNonces".equals(attributeName2)) {
                        hashtable.put("ENCRYPTED_NONCES", attributeValue2);
                    }
                    else if ("generateSessionKeyIV".equals(attributeName2)) {
                        hashtable.put("GENERATE_SESSION_KEY_IV", attributeValue2);
                    }
                    else if ("userId".equals(attributeName2)) {
                        hashtable.put("USERID", attributeValue2);
                    }
                    else {
                        if (!"domain".equals(attributeName2)) {
                            continue;
                        }
                        hashtable.put("DOMAIN", attributeValue2);
                    }
                }
            }
            else if (name.equals("InstanceActivation")) {
                for (int k = 0; k < parser.getAttributeCount(); ++k) {
                    final String attributeName3 = parser.getAttributeName(k);
                    final String attributeValue3 = parser.getAttributeValue(k);
                    if ("instanceActivationMessage".equals(attributeName3)) {
                        hashtable.put("INSTANCE_ACTIVATION_MESSAGE", attributeValue3);
                    }
                    else if ("challenge".equals(attributeName3)) {
                        hashtable.put("CHALLENGE", attributeValue3);
                    }
                    else {
                        if (!"userId".equals(attributeName3)) {
                            continue;
                        }
                        hashtable.put("USERID", attributeValue3);
                    }
                }
            }
            else if (name.equals("Activation")) {
                for (int l = 0; l < parser.getAttributeCount(); ++l) {
                    final String attributeName4 = parser.getAttributeName(l);
                    final String attributeValue4 = parser.getAttributeValue(l);
                    if ("xfad".equals(attributeName4)) {
                        hashtable.put("XFAD", attributeValue4);
                    }
                    else if ("xerc".equals(attributeName4)) {
                        hashtable.put("XERC", attributeValue4);
                    }
                    else if ("challenge".equals(attributeName4)) {
                        hashtable.put("CHALLENGE", attributeValue4);
                    }
                    else if ("userId".equals(attributeName4)) {
                        hashtable.put("USERID", attributeValue4);
                    }
                    else if ("serverPublicKey".equals(attributeName4)) {
                        hashtable.put("SERVER_PUBLIC_KEY", attributeValue4);
                    }
                    else if ("nonces".equals(attributeName4)) {
                        hashtable.put("NONCE", attributeValue4);
                    }
                    else {
                        if (!"initialVector".equals(attributeName4)) {
                            continue;
                        }
                        hashtable.put("INITIAL_VECTOR", attributeValue4);
                    }
                }
            }
            else if (name.equals("IVRParameters")) {
                for (int n = 0; n < parser.getAttributeCount(); ++n) {
                    final String attributeName5 = parser.getAttributeName(n);
                    final String attributeValue5 = parser.getAttributeValue(n);
                    if ("postd".equals(attributeName5)) {
                        hashtable.put("IVRPOSTD", attributeValue5);
                    }
                    else if ("pause".equals(attributeName5)) {
                        hashtable.put("IVRPAUSE", attributeValue5);
                    }
                    else {
                        if (!"enabled".equals(attributeName5)) {
                            continue;
                        }
                        hashtable.put("IVRENABLED", attributeValue5);
                    }
                }
            }
            else {
                if (!name.equals("PendingTransactions")) {
                    throw new ControllerException("CouldNotParseHTTPResponse", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("CouldNotParseHTTPResponse").getText());
                }
                // Walks the children of PendingTransactions until its end tag. Every start tag at
                // this level becomes one PendingTransaction whatever its name, and its own child
                // start tags become its fields in document order.
                final List<PendingTransaction> list = new ArrayList<PendingTransaction>();
                String s = "";
                while (!s.equals("PendingTransactions")) {
                    parser.nextTag();
                    s = parser.getName();
                    if (parser.getEventType() == 2) {
                        final PendingTransaction pendingTransaction = new PendingTransaction();
                        for (int attributeCount = parser.getAttributeCount(), m = 0; m < attributeCount; ++m) {
                            final String attributeName6 = parser.getAttributeName(m);
                            final String attributeValue6 = parser.getAttributeValue(m);
                            if ("identifier".equals(attributeName6)) {
                                pendingTransaction.setIdentifier(attributeValue6);
                            }
                            else if ("name".equals(attributeName6)) {
                                // The name and the secure channel message are URL-decoded, while
                                // the identifier is stored as received.
                                pendingTransaction.setName(StringUtil.urlDecode(attributeValue6));
                            }
                            else if ("secureChannelMessage".equals(attributeName6)) {
                                pendingTransaction.setSecureChannelMessage(StringUtil.urlDecode(attributeValue6));
                            }
                        }
                        final List<TransactionField> list2 = new ArrayList<TransactionField>();
                        String s2 = "";
                        // Stops at the next tag named Transaction, which is the end tag of the
                        // current transaction element when that element is named Transaction.
                        while (!s2.equals("Transaction")) {
                            parser.nextTag();
                            s2 = parser.getName();
                            if (parser.getEventType() == 2) {
                                final TransactionField transactionField = new TransactionField();
                                for (int attributeCount2 = parser.getAttributeCount(), index = 0; index < attributeCount2; ++index) {
                                    final String attributeName7 = parser.getAttributeName(index);
                                    final String attributeValue7 = parser.getAttributeValue(index);
                                    // Any value other than exactly "true", such as "TRUE" or "1",
                                    // counts as false for hidden, bold and italic.
                                    final boolean isTrue = "true".equals(attributeValue7);
                                    if ("value".equals(attributeName7)) {
                                        transactionField.setValue(StringUtil.urlDecode(attributeValue7));
                                    }
                                    else if ("dtfIndex".equals(attributeName7)) {
                                        // A non-numeric dtfIndex throws NumberFormatException,
                                        // which parseResponse turns into
                                        // CouldNotParseHTTPResponse.
                                        transactionField.setDtfIndex(Integer.parseInt(attributeValue7));
                                    }
                                    else if ("hidden".equals(attributeName7)) {
                                        transactionField.setHidden(isTrue);
                                    }
                                    else if ("align".equals(attributeName7)) {
                                        // left, right and center map to 4, 8 and 1; any other
                                        // align value leaves the field's alignment untouched.
                                        if ("left".equals(attributeValue7)) {
                                            transactionField.setAlignment(4);
                                        }
                                        else if ("right".equals(attributeValue7)) {
                                            transactionField.setAlignment(8);
                                        }
                                        else {
                                            if (!"center".equals(attributeValue7)) {
                                                continue;
                                            }
                                            transactionField.setAlignment(1);
                                        }
                                    }
                                    else if ("bold".equals(attributeName7)) {
                                        transactionField.setBold(isTrue);
                                    }
                                    else {
                                        if (!"italic".equals(attributeName7)) {
                                            continue;
                                        }
                                        transactionField.setItalic(isTrue);
                                    }
                                }
                                // Each field start tag adds a field, even one that has no known
                                // attributes.
                                list2.add(transactionField);
                            }
                        }
                        pendingTransaction.setFields(list2);
                        list.add(pendingTransaction);
                    }
                }
                // The list is the only value this method stores that is not a String, which is why
                // the map is typed to hold Object.
                hashtable.put("TRANSACTIONLIST", list);
            }
        }
        return hashtable;
    }
    
    /**
     * When encoding is 1, the input is first run through StringUtils.decode and made into a
     * String; any other value uses s as it is. Text that does not start with "<" is rejected when
     * xmlRequired is set, and otherwise returned as DTF1, so an empty string yields DTF1="". XML
     * input needs a QRCode root, and the trimmed texts of its SN, AC, ERC, USERID, CHALLENGE and
     * DTF1 to DTF8 children are stored. Every failure becomes ImageInvalid.
     */
    public static Hashtable<String, String> parseQrCode(String s, final int encoding, final ActivationTemplate activationTemplate, final boolean xmlRequired) throws ControllerException {
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        InputStream inputStream = null;
        try {
            // Checked inside the try, so this ControllerException reaches the caller through the
            // rethrow below unchanged.
            if (s == null) {
                throw new ControllerException("ImageInvalid", activationTemplate.getError("ImageInvalid").getText());
            }
            String s2;
            if (encoding == 1) {
                s2 = new String(StringUtils.decode(s));
            }
            else {
                s2 = s;
            }
            // Only the first character decides, so " <QRCode>" with a leading space is taken as
            // plain text.
            if (!s2.startsWith("<")) {
                if (xmlRequired) {
                    throw new ControllerException("ImageInvalid", activationTemplate.getError("ImageInvalid").getText());
                }
                // Content that is not XML is taken as the first data field
                hashtable.put("DTF1", s2);
            }
            else {
                inputStream = new ByteArrayInputStream(s2.getBytes());
                final XmlParser parser = new XmlParser();
                parser.setInput(inputStream, "UTF-8");
                parser.nextTag();
                if (!parser.getName().equals("QRCode")) {
                    throw new ControllerException("ImageInvalid", activationTemplate.getError("ImageInvalid").getText());
                }
                String name = "";
                // Stops at the QRCode end tag; unknown child elements are read and dropped.
                while (!name.equals("QRCode")) {
                    parser.nextTag();
                    name = parser.getName();
                    if (parser.getEventType() == 2) {
                        // Surrounding whitespace is removed, so " 1234 " is stored as "1234".
                        final String value = parser.nextText().trim();
                        if ("SN".equals(name)) {
                            hashtable.put("SN", value);
                        }
                        else if ("AC".equals(name)) {
                            hashtable.put("AC", value);
                        }
                        else if ("ERC".equals(name)) {
                            hashtable.put("ERC", value);
                        }
                        else if ("USERID".equals(name)) {
                            hashtable.put("USERID", value);
                        }
                        else if ("CHALLENGE".equals(name)) {
                            hashtable.put("CHALLENGE", value);
                        }
                        else if ("DTF1".equals(name)) {
                            hashtable.put("DTF1", value);
                        }
                        else if ("DTF2".equals(name)) {
                            hashtable.put("DTF2", value);
                        }
                        else if ("DTF3".equals(name)) {
                            hashtable.put("DTF3", value);
                        }
                        else if ("DTF4".equals(name)) {
                            hashtable.put("DTF4", value);
                        }
                        else if ("DTF5".equals(name)) {
                            hashtable.put("DTF5", value);
                        }
                        else if ("DTF6".equals(name)) {
                            hashtable.put("DTF6", value);
                        }
                        else if ("DTF7".equals(name)) {
                            hashtable.put("DTF7", value);
                        }
                        else if ("DTF8".equals(name)) {
                            hashtable.put("DTF8", value);
                        }
                    }
                }
            }
        }
        catch (ControllerException ex) {
            throw ex;
        }
        catch (Exception ex3) {
            // Decode and parser failures are wrapped with the original exception as the cause.
            throw new ControllerException("ImageInvalid", activationTemplate.getError("ImageInvalid").getText(), ex3);
        }
        finally {
            // inputStream is set only on the XML path, so plain-text input has nothing to close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex4) {}
            }
        }
        return hashtable;
    }

    // The names the activation and authentication steps use for parseQrCode.

    public static Hashtable<String, String> parse(String s, final int encoding, final ActivationTemplate activationTemplate, final boolean xmlRequired) throws ControllerException {
        return parseQrCode(s, encoding, activationTemplate, xmlRequired);
    }

    /**
     * Takes the same arguments and gives the same result as parse; both pass straight through to
     * parseQrCode.
     */
    public static Hashtable<String, String> parseImageData(String s, final int encoding, final ActivationTemplate activationTemplate, final boolean xmlRequired) throws ControllerException {
        return parseQrCode(s, encoding, activationTemplate, xmlRequired);
    }
}
