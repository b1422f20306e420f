package markers;

/**
 * An entry of a menu that only marks the list (a separator line, a separator text) and offers no
 * function of its own.
 */
public interface ListMarker {
}
