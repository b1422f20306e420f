/*
 * Immutable trio of title, value and description strings; the constructor takes them in title,
 * value, description order, which differs from the field declaration order.
 */
package app.model;

public class DisplayText {
    private String description;
    private String value;
    private String title;

    public DisplayText(String title, String value, String description) {
        this.value = value;
        this.description = description;
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
