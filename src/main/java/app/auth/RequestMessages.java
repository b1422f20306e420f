/*
 * Checks pending transactions received for signing and builds the server requests of the signing
 * flow. validateMessages sends each PendingTransaction down one of two paths, chosen by the
 * screen's isValidated(). One path checks a secure channel message with checkSecureChannelMessage.
 * The other checks indexed data fields with checkDataFields, against the entry of the active
 * instance that the screen's list index selects. The three build methods take a request template
 * from the screen and fill its placeholders from the active instance held by StorageManager and
 * from the card selected in AbstractFlowManager, so both must be set before they are called.
 */
package app.auth;

import activation3.SecureMessageUtils;
import activation3.TransactionFlowController;
import app.fad.FadDocument;
import app.fad.RandomBytes;
import app.fad.StringUtil;
import app.response.SyncResponse;
import app.screens.TransactionSigningScreen;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import message.parse.DisplayOptions;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import app.net.request.ServerRequest;
import parser.MessageParser;
import transaction.PendingTransaction;
import transaction.TransactionField;

public final class RequestMessages
{
    /**
     * Requires the map to be non-empty and to hold exactly the keys 1 to n for n entries. It may
     * hold no more entries than getChecksum() of the selected entry, and each value's length must
     * lie between getRawBytes()[i-1] and getHashBytes()[i-1] for index i. For example, indexes {1,
     * 3} give size 2, key 2 is missing, and TDSInvalidDataFields is thrown.
     */
    private static void checkDataFields(TransactionSigningScreen message, Hashtable<Integer, String> nextEvent) throws ControllerException {
        // Also empty when every field of a transaction had a negative dtfIndex, since
        // validateMessages leaves those out.
        if (nextEvent.isEmpty()) {
            throw new ControllerException("TDSInvalidDataFieldsNumber", message.getError("TDSInvalidDataFieldsNumber").getText());
        }
        final SyncResponse.ResponseInfo responseInfo = StorageManager.getActiveInstanceInfo().findEntryById(message.getListIndex());
        final Enumeration<Integer> keys = nextEvent.keys();
        while (keys.hasMoreElements()) {
            if (keys.nextElement() == 0) {
                throw new ControllerException("TDSInvalidDataFields", message.getError("TDSInvalidDataFields").getText());
            }
        }
        // Data field indexes must run from 1 upwards without gaps
        for (int i = 1; i <= nextEvent.size(); ++i) {
            if (!nextEvent.containsKey(new Integer(i))) {
                throw new ControllerException("TDSInvalidDataFields", message.getError("TDSInvalidDataFields").getText());
            }
        }
        // Done before the length loop, so 3 fields against a limit of 2 throw
        // TDSInvalidDataFieldsNumber here, and the arrays are never read at position 2.
        if (nextEvent.size() > responseInfo.getChecksum()) {
            throw new ControllerException("TDSInvalidDataFieldsNumber", message.getError("TDSInvalidDataFieldsNumber").getText());
        }
        // Each value has to fit the length bounds of its field
        for (int i = 1; i <= nextEvent.size(); ++i) {
            final String s = nextEvent.get(new Integer(i));
            // Both bounds are inclusive: with a minimum of 2 and a maximum of 4, lengths 2 to 4
            // pass, while 1 or 5 fail.
            if (s.length() > responseInfo.getHashBytes()[i - 1] || s.length() < responseInfo.getRawBytes()[i - 1]) {
                throw new ControllerException("TDSInvalidDataFields", message.getError("TDSInvalidDataFields").getText());
            }
        }
    }
    
    /**
     * Accepts the message only when all three checks pass. The serial number it carries must equal
     * the active instance's label, and its display options must be both signed and encrypted. The
     * entry whose id is the options' getKeyLength() must pass RandomBytes.hasValidLayout. Each
     * failure throws a fixed integration message rather than a screen error text.
     */
    private static void checkSecureChannelMessage(TransactionSigningScreen message, String s) throws ControllerException {
        final ActivationData activationData = MessageParser.parse(s).getActivationData();
        final DisplayOptions displayOptions = SecureMessageUtils.parseRequest(activationData, message);
        final FadDocument activeInstanceInfo = StorageManager.getActiveInstanceInfo();
        if (!activationData.serialNumber.equals(activeInstanceInfo.getLabel())) {
            throw new ControllerException("Integration issue: Serial number inside the message is not coherent with current instance");
        }
        if (!displayOptions.isSigned() || !displayOptions.isEncrypted()) {
            throw new ControllerException("Integration issue: show mac and show data must be true");
        }
        if (!RandomBytes.hasValidLayout(activeInstanceInfo.findEntryById(displayOptions.getKeyLength())))
        {
        	throw new ControllerException("Integration issue: crypto application is not a secure channel application");
        }
        
    }

    /**
     * With listRequired set, a null or empty list is an error; without it, a null list passes.
     * When isValidated() is true, each transaction needs a secure channel message and no fields;
     * otherwise it needs no secure channel message and at least one field. The first failing
     * transaction ends the walk with its exception.
     */
    public static void validateMessages(TransactionSigningScreen transactionSigningScreen, boolean listRequired, List<PendingTransaction> list) throws ControllerException {
        if (listRequired && (list == null || list.isEmpty())) {
            // Set only on this empty-list path, and before the throw, so it is already set when
            // the exception reaches the caller.
            TransactionFlowController.cancelOnResume = true;
            throw new ControllerException("TDSListEmpty", transactionSigningScreen.getError("TDSListEmpty").getText());
        }
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                final PendingTransaction pendingTransaction = list.get(i);
                if (transactionSigningScreen.isValidated()) {
                    if (pendingTransaction.getSecureChannelMessage() == null || pendingTransaction.getFields().size() > 0) {
                        throw new ControllerException("Integration issue: secure channel message empty or TDS datafields not empty");
                    }
                    checkSecureChannelMessage(transactionSigningScreen, pendingTransaction.getSecureChannelMessage());
                } else {
                    if (pendingTransaction.getSecureChannelMessage() != null || pendingTransaction.getFields().size() == 0) {
                        throw new ControllerException("Integration issue: secure channel message not empty or TDS datafields  empty");
                    }
                    final Hashtable<Integer, String> nextEvent = new Hashtable<Integer, String>();
                    for (int j = 0; j < pendingTransaction.getFields().size(); ++j) {
                        final TransactionField transactionField = (TransactionField)pendingTransaction.getFields().get(j);
                        final int dtfIndex = transactionField.getDtfIndex();
                        // Fields with a negative dtfIndex are skipped. Two fields with the same
                        // index keep only the later value and count once.
                        if (dtfIndex >= 0) {
                            nextEvent.put(new Integer(dtfIndex), transactionField.getValue());
                        }
                    }
                    checkDataFields(transactionSigningScreen, nextEvent);
                }
            }
        }
    }

    public static ServerRequest buildTransactionRequest(TransactionSigningScreen transactionSigningScreen, String s) {
        final ServerRequest request = transactionSigningScreen.getDetailData().copy();
        StringUtil.replaceInFields(request, "%_SerialNumber_%", StorageManager.getActiveInstanceInfo().getLabel());
        // getKind() is written as a decimal string, so 12 becomes "12".
        StringUtil.replaceInFields(request, "%_SequenceNumber_%", Integer.toString(StorageManager.getActiveInstanceInfo().getKind()));
        final String userIdentifier = AbstractFlowManager.getInstance().getSelectedCard().getUserIdentifier();
        // When the selected card has no user identifier, the %_UserIdentifier_% placeholder is
        // left in the request as it is.
        if (!StringUtils.isNullOrEmpty(userIdentifier)) {
            StringUtil.replaceInFields(request, "%_UserIdentifier_%", userIdentifier);
        }
        StringUtil.replaceInFields(request, "%_TransactionIdentifier_%", s);
        return request;
    }

    /**
     * Applies the same substitutions as buildTransactionRequest to the template from
     * getSettings().getTextResources(), and also puts the OTP s. Here s2 is the transaction
     * identifier.
     */
    public static ServerRequest buildOtpTransactionRequest(TransactionSigningScreen transactionSigningScreen, String s, String s2) {
        final ServerRequest request = transactionSigningScreen.getSettings().getTextResources().copy();
        StringUtil.replaceInFields(request, "%_SerialNumber_%", StorageManager.getActiveInstanceInfo().getLabel());
        StringUtil.replaceInFields(request, "%_SequenceNumber_%", Integer.toString(StorageManager.getActiveInstanceInfo().getKind()));
        StringUtil.replaceInFields(request, "%_OTP_%", s);
        final String userIdentifier = AbstractFlowManager.getInstance().getSelectedCard().getUserIdentifier();
        if (!StringUtils.isNullOrEmpty(userIdentifier)) {
            StringUtil.replaceInFields(request, "%_UserIdentifier_%", userIdentifier);
        }
        StringUtil.replaceInFields(request, "%_TransactionIdentifier_%", s2);
        return request;
    }

    /**
     * Uses the template from getListData(), filled with the serial number, sequence number, OTP s
     * and optional user identifier, but no transaction identifier.
     */
    public static ServerRequest buildOtpRequest(TransactionSigningScreen transactionSigningScreen, String s) {
        final ServerRequest request = transactionSigningScreen.getListData().copy();
        StringUtil.replaceInFields(request, "%_SerialNumber_%", StorageManager.getActiveInstanceInfo().getLabel());
        StringUtil.replaceInFields(request, "%_SequenceNumber_%", Integer.toString(StorageManager.getActiveInstanceInfo().getKind()));
        StringUtil.replaceInFields(request, "%_OTP_%", s);
        final String userIdentifier = AbstractFlowManager.getInstance().getSelectedCard().getUserIdentifier();
        if (!StringUtils.isNullOrEmpty(userIdentifier)) {
            StringUtil.replaceInFields(request, "%_UserIdentifier_%", userIdentifier);
        }
        // Runs after every substitution, so nothing that appendPostd adds is searched for
        // placeholders here.
        PostdHelper.appendPostd(request);
        return request;
    }
}
