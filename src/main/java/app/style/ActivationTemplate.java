package app.style;

import app.activation.ActivationSettings;

import java.util.Hashtable;

/**
 * The texts of a screen of the customization profile, registered by key: buttons, labels
 * (messages), errors, input fields and dynamics (places filled at run time), with the screen's
 * title, background, menu entry and free texts.
 * <p>
 * The subclasses register their default texts in their constructors; a View of the profile
 * replaces them or adds others. A key that the template does not hold is looked up in its parent
 * (the list the template belongs to in the profile), then in the general templates of the profile
 * (applySettings), so the texts shared by every screen ("OK", "Back", "NetworkNotReachable", ...)
 * are written once.
 */
public class ActivationTemplate {

	private String title;
	private String background;
	private MenuItemStyle menuItemStyle;
	/**
	 * Created with the template, so getTextList never returns null.
	 */
	private TextList textList = new TextList();

	/**
	 * Hashtable takes no null key, so adding or looking up a null key throws NullPointerException.
	 * Values are never null, as each add wraps the text.
	 */
	private Hashtable<String, TextElement> buttons = new Hashtable<String, TextElement>();
	private Hashtable<String, ClipboardText> labels = new Hashtable<String, ClipboardText>();
	private Hashtable<String, TextElement> errors = new Hashtable<String, TextElement>();
	private Hashtable<String, FieldLabel> fields = new Hashtable<String, FieldLabel>();
	private Hashtable<String, StyleSet> dynamics = new Hashtable<String, StyleSet>();

	/** The list this template belongs to in the profile, or null. */
	private ActivationTemplate parent;
	/** The general templates of the profile, or null until applied. */
	private ActivationSettings settings;

	public ActivationTemplate() {
		this(null, null);
	}

	/**
	 * The title is also the text of the template's menu entry.
	 */
	public ActivationTemplate(String title) {
		this(title, title);
	}

	public ActivationTemplate(String title, String menuItem) {
		this.title = title;
		// Built even for a null title, so getMenuItemStyle never returns null.
		this.menuItemStyle = new MenuItemStyle(menuItem);
	}

	public void addButton(String key, String value) {
		buttons.put(key, new TextElement(value));
	}

	public void addLabel(String key, String value) {
		labels.put(key, new ClipboardText(value));
	}

	public void addError(String key, String value) {
		errors.put(key, new TextElement(value));
	}

	public void addField(String key, String name, String comment) {
		fields.put(key, new FieldLabel(name, comment));
	}

	public void addDynamic(String key) {
		// Each dynamic gets its own default style, not one shared with other dynamics.
		dynamics.put(key, new StyleSet(new TextStyle()));
	}

	/**
	 * Registers a dynamic whose style starts as a copy of the given one.
	 */
	public void addDynamic(String key, TextStyle style) {
		// The style must not be null.
		dynamics.put(key, new StyleSet(style.copy()));
	}

	public TextElement getButton(String key) {
		// Order: own table, then the parent chain (where each parent also tries its own settings),
		// then this template's settings. The parent chain must not loop back on itself, or the
		// lookup recurses without end.
		TextElement found = buttons.get(key);
		if (found == null && parent != null) {
			found = parent.getButton(key);
		}
		if (found == null && settings != null) {
			found = settings.getButton(key);
		}
		// Null when no level holds the key.
		return found;
	}

	public ClipboardText getLabel(String key) {
		ClipboardText found = labels.get(key);
		if (found == null && parent != null) {
			found = parent.getLabel(key);
		}
		if (found == null && settings != null) {
			found = settings.getLabel(key);
		}
		return found;
	}

	public TextElement getError(String key) {
		TextElement found = errors.get(key);
		if (found == null && parent != null) {
			found = parent.getError(key);
		}
		if (found == null && settings != null) {
			found = settings.getError(key);
		}
		return found;
	}

	public FieldLabel getField(String key) {
		FieldLabel found = fields.get(key);
		if (found == null && parent != null) {
			found = parent.getField(key);
		}
		if (found == null && settings != null) {
			found = settings.getField(key);
		}
		return found;
	}

	public StyleSet getDynamic(String key) {
		StyleSet found = dynamics.get(key);
		if (found == null && parent != null) {
			found = parent.getDynamic(key);
		}
		if (found == null && settings != null) {
			found = settings.getDynamic(key);
		}
		return found;
	}

	/**
	 * Makes the general templates of the profile the last place where a key is looked up.
	 */
	public void applySettings(ActivationSettings settings) {
		// Only the last call counts; null turns the general fallback off again.
		this.settings = settings;
	}

	public ActivationTemplate getParent() {
		return parent;
	}

	public void setParent(ActivationTemplate parent) {
		this.parent = parent;
	}

	/**
	 * The title of the screen. (Named apart from the getTitle of the subclasses, several of which
	 * hold a value of their own under that name.)
	 */
	public String getViewTitle() {
		return title;
	}

	public void setViewTitle(String title) {
		this.title = title;
	}

	/**
	 * The background image of the screen (an asset name), or null.
	 */
	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public MenuItemStyle getMenuItemStyle() {
		return menuItemStyle;
	}

	public TextList getTextList() {
		return textList;
	}
}
