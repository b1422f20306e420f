package transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction waiting on the transaction server for the user's signature: its identifier, the
 * name listed, and either its data fields or the secure channel message to sign.
 */
public class PendingTransaction {

	private String identifier;
	private String name;
	/** The secure channel message of a validated transaction, or null */
	private String secureChannelMessage;
	/**
	 * Starts as an empty list; getFields returns it itself, so callers can add to it.
	 */
	private List<TransactionField> fields = new ArrayList<TransactionField>();

	public String getIdentifier() {
		return this.identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSecureChannelMessage() {
		return this.secureChannelMessage;
	}

	public void setSecureChannelMessage(String secureChannelMessage) {
		this.secureChannelMessage = secureChannelMessage;
	}

	public List<TransactionField> getFields() {
		return this.fields;
	}

	/**
	 * Stores the given list as is, null included; getFields then returns it.
	 */
	public void setFields(List<TransactionField> fields) {
		this.fields = fields;
	}
}
