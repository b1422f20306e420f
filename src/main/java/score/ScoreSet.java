package score;

import java.util.Vector;

/**
 * A set of client score rules and the threshold (0 to 1) the confidence of its passed rules must
 * exceed.
 */
public class ScoreSet {

    private final Vector<ScoreItem> items;
    /**
     * Equal to the threshold is not enough; the confidence must be strictly greater.
     */
    private final float threshold;

    public ScoreSet(Vector<ScoreItem> items, float threshold) {
        this.items = items;
        this.threshold = threshold;
    }

    public Vector<ScoreItem> getItems() {
        return items;
    }

    public float getThreshold() {
        return threshold;
    }
}
