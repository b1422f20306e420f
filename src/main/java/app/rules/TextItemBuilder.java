package app.rules;

import app.message.MessagePart;

import app.style.ColorModel;
import app.style.TextElement;
import app.style.TextStyle;
import app.style.StyleSet;

/**
 * Facility class for {@link TextElement} which eases its generation according to specific rules
 * on the {@link MessagePart} between the original data. 
 */
public class TextItemBuilder {

	/**
	 * Construct a {@link TextElement} object according to the values contains inside the signed
	 * object. The generated result must respect some rules in terms of text and color by default
	 * or according to the original format of the signed part. 
	 * @param p_part the signd part which contains original values
	 * @param p_source the {@link StyleSet} object in order to know the default interface theme
	 * and colors
	 * @return a label ready to display
	 */
	public static TextElement buildLabel(MessagePart p_part, StyleSet p_source) {
		// Shows the part's text. For an authenticated part the characters are reversed, e.g. "abc"
		// becomes "cba". The result is then styled from the part's format, colour and flags.
		String label;
		
		if (p_part.isAuthenticated()) {
			StringBuffer buffer = new StringBuffer();
			String value = p_part.getText();
			// Walks the string from its last character back to its first; an empty text yields an
			// empty label.
			for (int i = 0; i < value.length(); ++i)
				buffer.append(value.charAt((value.length()-1)-i));
			label = buffer.toString();
		} else {
			label = p_part.getText();
		}
		
		TextElement item = new TextElement(label);
		TextStyle style = new TextStyle();
		// The theme's default style is set first, so the format and colour rules below only
		// override it.
		style.applyStyle(p_source.getStyle());
			
		//Personnalize the character ...
		applyStyleFlags(style, p_part);
			
		//...and its color
		if (p_part.isSigned()) style.setBold(p_part.isSigned());
		applyColor(style, p_part);
			
		if (p_part.isIdentified()) style.setItalic(p_part.isIdentified());
		item.setStyle(style);

		return item;
	}

	/**
	 * Treat the format contains inside the message and turn it into a style rule
	 * inside the text item object.
	 * @param p_style the item to modify
	 * @param p_part the part which contains the format information
	 */
	private static void applyStyleFlags(TextStyle p_style, MessagePart p_part) {		
		// Format codes map to style flags C to 1, L to 4 and D to 8. Any other code leaves the
		// flags as the default style set them.
		switch (p_part.getFormat()) {
			case 'C':
				p_style.setAlign(1);
				break;
			case 'L':
				p_style.setAlign(4);
				break;
			case 'D':
				p_style.setAlign(8);
				break;
		}
	}
	
	/**
	 * Treat the color contains inside the message and turn it into a color rule
	 * inside the text item object.
	 * @param p_style the item to modify
	 * @param p_part the part which contains the color information
	 */
	private static void applyColor(TextStyle p_style, MessagePart p_part) {
		// Mode codes map to pure colours, R to red, G to green, B to blue and K to black. An
		// unknown mode keeps the default colour.
		switch(p_part.getMode()) {
			case 'R':
				p_style.setColor(new ColorModel(255, 0, 0));
				break;
			case 'G':
				p_style.setColor(new ColorModel(0, 255, 0));
				break;
			case 'B':
				p_style.setColor(new ColorModel(0, 0, 255));
				break;
			case 'K':
				p_style.setColor(new ColorModel(0, 0, 0));
				break;
		}
	} 

}
