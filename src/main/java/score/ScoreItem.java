package score;

/**
 * One rule of the client score: whether it passed and the confidence (0 to 1) it adds to its set
 * when it did.
 */
public class ScoreItem {

    private final boolean passed;
    /**
     * Counts only when passed is true; the range 0 to 1 is not checked.
     */
    private final float confidence;

    public ScoreItem(boolean passed, float confidence) {
        this.passed = passed;
        this.confidence = confidence;
    }

    public boolean isPassed() {
        return passed;
    }

    public float getConfidence() {
        return confidence;
    }
}
