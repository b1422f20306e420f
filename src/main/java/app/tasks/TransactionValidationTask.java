package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import activation3.TransactionFlowController;
import app.auth.AbstractNetworkManager;
import app.auth.RequestMessages;
import app.net.request.ServerRequest;
import app.screens.TransactionSigningScreen;
import protocol.Session;

import java.util.Hashtable;

/**
 * Sends the signature of a pending transaction to the transaction server, or its rejection.
 * The server may answer with the transactions still pending; the flow then finishes, showing
 * them again, or going home when none are left.
 */
public class TransactionValidationTask extends BackgroundTask {

	private final TransactionSigningScreen screen;
	// The signed response; null for a rejection.
	private final String signature;
	private final String messageId;

	/**
	 * Rejects the transaction with the given message id.
	 */
	public TransactionValidationTask(TransactionSigningScreen screen, Session context, String messageId) {
		this(screen, context, null, messageId);
	}

	/**
	 * Validates the transaction with the given message id with its signed response.
	 */
	public TransactionValidationTask(TransactionSigningScreen screen, Session context, String signature, String messageId) {
		super(context);
		this.screen = screen;
		this.signature = signature;
		this.messageId = messageId;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		// A null signature means a rejection, sent without any signed response; any other value
		// goes with the OTP request.
		ServerRequest request = signature == null
				? RequestMessages.buildTransactionRequest(screen, messageId)
				: RequestMessages.buildOtpTransactionRequest(screen, signature, messageId);
		return AbstractNetworkManager.getInstance().sendRequest(request, screen);
	}

	@Override
	protected void onSuccess(Object result) {
		// The result is read as a Hashtable; with no "TRANSACTIONLIST" key no transaction is
		// pending any more.
		Object transactions = ((Hashtable<?, ?>) result).get("TRANSACTIONLIST");
		// The stored list is always removed first, so at most one list entry stays, and none when
		// the server returned none.
		ContextDataManager.removeEntriesOfType(ContextDataManager.Type.TRANSACTION_LIST);
		if (transactions != null) {
			ContextDataManager.addEntry(transactions, ContextDataManager.Type.TRANSACTION_LIST);
		}
		// Raised before the flow finishes, so it is already set when the flow ends.
		TransactionFlowController.refreshRequested = true;
		AbstractFlowManager.getInstance().getCurrentFlow().finishFlow();
	}
}
