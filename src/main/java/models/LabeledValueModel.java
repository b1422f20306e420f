package models;

import app.style.StyleSet;
import app.style.TextElement;
import display.DisplayItem;

/**
 * A row of an information screen: a label under its key, then a value under its own key, shown in
 * the style of the screen's dynamic.
 */
public class LabeledValueModel implements DisplayItem {

	private String labelId;
	private TextElement label;
	private String valueId;
	private StyleSet valueStyle;
	private String value;

	/**
	 * Only the value takes valueStyle; the label is drawn from its own TextElement.
	 */
	public LabeledValueModel(String p_labelId, TextElement p_label, String p_valueId, StyleSet p_valueStyle, String p_value) {
		this.labelId = p_labelId;
		this.label = p_label;
		this.valueId = p_valueId;
		this.valueStyle = p_valueStyle;
		this.value = p_value;
	}

	public String getLabelId() {
		return this.labelId;
	}

	public TextElement getLabel() {
		return this.label;
	}

	public String getValueId() {
		return this.valueId;
	}

	public StyleSet getValueStyle() {
		return this.valueStyle;
	}

	public String getValue() {
		return this.value;
	}
}
