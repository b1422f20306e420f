package display;

/**
 * An item of a screen descriptor (a field, a menu tile, a text, a button pair, ...). The view
 * draws each item by its type, in the order the descriptor holds them.
 */
public interface DisplayItem {
}
