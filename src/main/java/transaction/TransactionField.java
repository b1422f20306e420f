package transaction;

/**
 * A data field of a pending transaction, as the transaction server lists it: its value, the data
 * field of the signature it fills (dtfIndex, negative for none), and how it is shown.
 */
public class TransactionField {

	private String value;
	/**
	 * -1 until set: the field fills no data field of the signature.
	 */
	private int dtfIndex = -1;
	/** A hidden field is signed but not shown */
	private boolean hidden;
	/** The alignment code of the text style (1 center, 4 left, 8 right), 0 when unset */
	private int alignment;
	/**
	 * Independent style flags; both may be set together.
	 */
	private boolean bold;
	private boolean italic;

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getDtfIndex() {
		return this.dtfIndex;
	}

	public void setDtfIndex(int dtfIndex) {
		this.dtfIndex = dtfIndex;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getAlignment() {
		return this.alignment;
	}

	/**
	 * Stored as given; values other than 0, 1, 4 and 8 are not refused.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public boolean isBold() {
		return this.bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return this.italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}
}
