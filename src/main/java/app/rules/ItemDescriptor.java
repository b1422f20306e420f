package app.rules;

import app.style.AlphaColor;
import app.style.ColorModel;
import app.style.TextStyle;

import display.DisplayCommand;
import display.DisplayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Define the a foundation descriptor for the display items.
 */
public class ItemDescriptor {
	
	/** The title of the element */
	private String title;
	/** The subtitle of the element */
	private String subtitle;
	/** The message to display */
	private String message;
	/** The text color of the message */
	private ColorModel textColor;
	/** The color of the element */
	private ColorModel color;
	/** The image to display */
	private AlphaColor image;
	/** The longer description text */
	private String description;
	/** The style of the first action */
	private TextStyle primaryAction;
	/** The style of the second action */
	private TextStyle secondaryAction;
	/** The style of the third action */
	private TextStyle tertiaryAction;
	/** The style of the optional fourth action */
	private TextStyle quaternaryAction;
	/** The commands associated with the element, at most two */
	private List<DisplayCommand> commands;
	/** The specific items to display if the element is a container */
	private List<DisplayItem> items;
	/** The optional duration */
	private int duration;
	/** The position of the element in the list */
	private int index;
	/** Is the element checked */
	private boolean checked;
	/** Is the element visible */
	private boolean visible;
	/**Is the element cancelable */
	private boolean cancelable;
	
	/**
	 * The command list is created on first use, so getCommands returns null until a command has
	 * been added.
	 */
	public void addCommand(DisplayCommand p_cmd) {
		if (commands == null)
			commands = new ArrayList<DisplayCommand>();
		// Caps the list at two commands; adding a third throws IllegalStateException and leaves
		// the list unchanged.
		if (commands.size() == 2)
			throw new IllegalStateException("too many command added inside descriptor");
		commands.add(p_cmd);
	}
	
	/**
	 * Has no size limit, unlike commands. getItems stays null until the first item is added.
	 */
	public void addItem(DisplayItem p_item) {
		if (items == null)
			items = new ArrayList<DisplayItem>();
		items.add(p_item);
	}
	
	/**
	 * The fourth action is optional and stays null unless set here.
	 */
	public void setQuaternaryAction(TextStyle p_style) {
		this.quaternaryAction = p_style;
	}
	
	public TextStyle getQuaternaryAction() {
		return this.quaternaryAction;
	}
	
	/**
	 * The duration is stored without any check, and it stays 0 when never set.
	 */
	public void setDuration(int p_duration) {
		this.duration = p_duration;
	}
	
	public void setChecked(boolean p_check) {
		this.checked = p_check;
	}
	
	public void setMessage(String p_message) {
		this.message = p_message;
	}
	
	public void setTitle(String p_title) {
		this.title = p_title;
	}
	
	public void setImage(AlphaColor p_image) {
		this.image = p_image;
	}
	
	public void setColor(ColorModel p_color) {
		this.color = p_color;
	}
	
	public void setPrimaryAction(TextStyle p_action) {
		this.primaryAction = p_action;
	}
	
	/**
	 * The index is not checked against any list bounds; it defaults to 0.
	 */
	public void setIndex(int p_index) {
		this.index = p_index;
	}
	
	public boolean isChecked() {
		return this.checked;
	}
	
	public String getSubtitle() {
		return this.subtitle;
	}
	
	public ColorModel getTextColor() {
		return this.textColor;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public TextStyle getTertiaryAction() {
		return this.tertiaryAction;
	}
	
	public List<DisplayCommand> getCommands() {
		return this.commands;
	}
	
	public List<DisplayItem> getItems() {
		return this.items;
	}
	
	public TextStyle getSecondaryAction() {
		return this.secondaryAction;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public AlphaColor getImage() {
		return this.image;
	}
	
	public ColorModel getColor() {
		return this.color;
	}
	
	public TextStyle getPrimaryAction() {
		return this.primaryAction;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * Defaults to false until setCancelable is called.
	 */
	public boolean isCancelable() {
		return this.cancelable;
	}
	
	/**
	 * Defaults to false, so a new descriptor is hidden until setVisible(true) is called.
	 */
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setCancelable(boolean p_cancelable) {
		this.cancelable = p_cancelable;
	}
	
	public void setSubtitle(String p_subtitle) {
		this.subtitle = p_subtitle;
	}
	
	public void setTextColor(ColorModel p_color) {
		this.textColor = p_color;
	}
	
	public void setDescription(String p_description) {
		this.description = p_description;
	}
	
	public void setTertiaryAction(TextStyle p_action) {
		this.tertiaryAction = p_action;
	}
	
	public void setVisible(boolean p_visible) {
		this.visible = p_visible;
	}
	
	public void setSecondaryAction(TextStyle p_action) {
		this.secondaryAction = p_action;
	}
	
}
