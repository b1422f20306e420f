package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import app.auth.AbstractNetworkManager;
import app.auth.RequestMessages;
import app.rules.ScreenFactory;
import app.screens.TransactionSigningScreen;
import protocol.Session;
import transaction.PendingTransaction;

import java.util.Hashtable;
import java.util.List;

/**
 * Gets the pending transactions from the transaction server, authenticated by a one-time
 * password, and shows them in the transaction list for the user to choose one.
 */
public class TransactionListTask extends BackgroundTask {

	private final TransactionSigningScreen screen;
	private final String otp;

	public TransactionListTask(TransactionSigningScreen screen, Session context, String otp) {
		super(context);
		this.screen = screen;
		this.otp = otp;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		// The one-time password travels in the request built from the screen.
		return AbstractNetworkManager.getInstance().sendRequest(RequestMessages.buildOtpRequest(screen, otp), screen);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSuccess(Object result) throws ControllerException {
		// A response without TRANSACTIONLIST gives null here. Validation runs before anything is
		// stored or shown, so a refused list changes neither.
		List<PendingTransaction> transactions = (List<PendingTransaction>) ((Hashtable<String, Object>) result).get("TRANSACTIONLIST");
		// An empty list is refused here, which also lets the flow go home when it finishes.
		RequestMessages.validateMessages(screen, true, transactions);

		// The old list is removed first, so only the fresh one is held.
		ContextDataManager.removeEntriesOfType(ContextDataManager.Type.TRANSACTION_LIST);
		ContextDataManager.addEntry(transactions, ContextDataManager.Type.TRANSACTION_LIST);
		context.showScreen(ScreenFactory.createTdsListScreen(screen, transactions));
	}
}
