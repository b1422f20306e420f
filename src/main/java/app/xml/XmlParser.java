package app.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The pull parser the customization profile and the server responses are read with. It hands on
 * to Android's own pull parser; a malformed document is reported as an IOException carrying the
 * parser's message, so that the readers only deal with one checked exception.
 */
public class XmlParser {

	private final XmlPullParser parser;

	public XmlParser() {
		this.parser = Xml.newPullParser();
	}

	/**
	 * Per the XmlPullParser contract, a null encoding lets the parser detect it from the document.
	 */
	public void setInput(InputStream stream, String encoding) throws IOException {
		try {
			parser.setInput(stream, encoding);
		}
		catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Moves to the next event and returns its type (XmlPullParser.START_TAG, END_TAG, TEXT, ...).
	 */
	public int next() throws IOException {
		try {
			return parser.next();
		}
		catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Moves to the next start or end tag, skipping white space, and returns its type.
	 */
	public int nextTag() throws IOException {
		try {
			// Text other than white space, or any event other than a tag, is a parse error,
			// reported here as an IOException.
			return parser.nextTag();
		}
		catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * On a start tag, reads the text of the element and stops on its end tag.
	 */
	public String nextText() throws IOException {
		try {
			// An element with no text gives an empty string; a child element inside it is a parse
			// error.
			return parser.nextText();
		}
		catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	public int getEventType() throws IOException {
		try {
			return parser.getEventType();
		}
		catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * On a start tag, whether the element is written self-closed ("&lt;Tag/&gt;").
	 */
	public boolean isEmptyElement() throws IOException {
		try {
			// Called anywhere but on a start tag, the parser raises an error, which comes out as
			// an IOException.
			return parser.isEmptyElementTag();
		}
		catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * The name of the current start or end tag, or null on other events.
	 */
	public String getName() {
		return parser.getName();
	}

	public int getAttributeCount() {
		// -1 when the current event is not a start tag.
		return parser.getAttributeCount();
	}

	public String getAttributeName(int index) {
		// Indexes run from 0 to getAttributeCount() - 1; others make the parser throw
		// IndexOutOfBoundsException.
		return parser.getAttributeName(index);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	/**
	 * The value of the named attribute of the current start tag, or null when it has none.
	 */
	public String getAttributeValue(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	private static IOException wrap(XmlPullParserException e) {
		// The parser's exception stays the cause, so its details are not lost in the wrapping.
		return new IOException(e.getMessage(), e);
	}
}
