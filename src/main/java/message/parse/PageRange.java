/*
 * Holds the bounds from parseRange, where first is 0 and last is 1 to 99.
 */
package message.parse;

public class PageRange {
    private int first;
    private int last;

    public int getLast() {
        return this.last;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public void setLast(int last) {
        this.last = last;
    }
}
