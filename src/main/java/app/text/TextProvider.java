/*
 * Single-method contract for objects that supply text through getText.
 */
package app.text;

public interface TextProvider {
    String getText();
}
