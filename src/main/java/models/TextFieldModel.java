package models;

import app.style.FieldLabel;
import display.DisplayItem;

/**
 * An input field: the id its value is read under, its label and hint, its maximum length and how
 * it takes and shows its input.
 */
public class TextFieldModel implements DisplayItem {

	private int id;
	private FieldLabel label;
	/** The maximum length of the input, -1 for none */
	private int maxLength;
	/** Does the field take digits only */
	private boolean numeric;
	/** Is the input masked */
	private boolean password;
	/** Does a numeric password stay readable */
	private boolean showDigits;
	/** Is the value shown without being editable */
	private boolean readOnly;
	/** The initial value, or null */
	private String value;

	public TextFieldModel(int p_id, FieldLabel p_label, int p_maxLength, boolean p_numeric, boolean p_password) {
		// showDigits defaults to false, so a numeric password stays masked.
		this(p_id, p_label, p_maxLength, p_numeric, p_password, false);
	}

	public TextFieldModel(int p_id, FieldLabel p_label, int p_maxLength, boolean p_numeric, boolean p_password, boolean p_showDigits) {
		this.id = p_id;
		this.label = p_label;
		// Any other value is a limit: 8 caps the input at 8 characters.
		this.maxLength = p_maxLength;
		this.numeric = p_numeric;
		this.password = p_password;
		this.showDigits = p_showDigits;
	}

	/**
	 * A field holding a value; a read-only field shows the value without letting it change.
	 */
	public TextFieldModel(int p_id, FieldLabel p_label, int p_maxLength, boolean p_numeric, boolean p_password, boolean p_readOnly, String p_value) {
		// This form always passes showDigits false; readOnly and value are set only here, so the
		// other forms leave them false and null.
		this(p_id, p_label, p_maxLength, p_numeric, p_password, false);
		this.readOnly = p_readOnly;
		this.value = p_value;
	}

	public int getId() {
		return this.id;
	}

	public FieldLabel getLabel() {
		return this.label;
	}

	public int getMaxLength() {
		return this.maxLength;
	}

	public boolean isNumeric() {
		return this.numeric;
	}

	public boolean isPassword() {
		return this.password;
	}

	public boolean isShowDigits() {
		return this.showDigits;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public String getValue() {
		return this.value;
	}
}
