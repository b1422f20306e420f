/*
 * Validates three score sets, reduces each to a pass bit, and packs the three bits into one byte.
 * calculateScore validates all three sets before it evaluates any of them, so one bad set stops
 * the call before any bit is computed. Each set has its own block of five error codes, so the
 * failing set and check can be told apart. Any other exception during the run is wrapped with the
 * general code -5050.
 */
package com.cyvevex.obneza.sdk.utils.clientscore;

import score.ScoreItem;
import score.ScoreSet;

import java.util.Vector;

public class ClientScoreCalculator {

    /**
     * Same checks as validateSetOne, reporting codes -5061 to -5065 for the third set.
     */
    private static void validateSetThree(ScoreSet set) throws ClientScoreSDKException {
        if (set == null) {
            throw new ClientScoreSDKException(-5061);
        }

        Vector itemSet3 = null;
        itemSet3 = set.getItems();
        if (itemSet3 == null) {
            throw new ClientScoreSDKException(-5062);
        }

        float threshold3 = set.getThreshold();
        if (threshold3 < 0.0 || threshold3 > 1.0) {
            throw new ClientScoreSDKException(-5063);
        }

        for (int i = 0; i < itemSet3.size(); i++) {
            ScoreItem item = (ScoreItem) itemSet3.elementAt(i);
            if (item == null) {
                throw new ClientScoreSDKException(-5064);
            }

            float confidence = item.getConfidence();
            if (confidence < 0.0 || confidence > 1.0) {
                throw new ClientScoreSDKException(-5065);
            }
        }
    }

    /**
     * Rejects a null set, a null item vector, a threshold outside [0, 1], a null item, or an item
     * confidence outside [0, 1], in that order, and the first failure ends the check. An empty
     * item vector passes.
     */
    private static void validateSetOne(ScoreSet set) throws ClientScoreSDKException {
        if (set == null) {
            throw new ClientScoreSDKException(-5051);
        }

        Vector itemSet1 = null;
        itemSet1 = set.getItems();
        if (itemSet1 == null) {
            throw new ClientScoreSDKException(-5052);
        }

        float threshold1 = set.getThreshold();
        if (threshold1 < 0.0 || threshold1 > 1.0) {
            throw new ClientScoreSDKException(-5053);
        }

        for (int i = 0; i < itemSet1.size(); i++) {
            // An element that is not a ScoreItem throws ClassCastException here, which
            // calculateScore wraps as -5050.
            ScoreItem item = (ScoreItem) itemSet1.elementAt(i);
            if (item == null) {
                throw new ClientScoreSDKException(-5054);
            }

            float confidence = item.getConfidence();
            if (confidence < 0.0 || confidence > 1.0) {
                throw new ClientScoreSDKException(-5055);
            }
        }
    }

    /**
     * Same checks as validateSetOne, using codes -5056 to -5060.
     */
    private static void validateSetTwo(ScoreSet set) throws ClientScoreSDKException {
        if (set == null) {
            throw new ClientScoreSDKException(-5056);
        }

        Vector itemSet2 = null;
        itemSet2 = set.getItems();
        if (itemSet2 == null) {
            throw new ClientScoreSDKException(-5057);
        }

        float threshold2 = set.getThreshold();
        if (threshold2 < 0.0 || threshold2 > 1.0) {
            throw new ClientScoreSDKException(-5058);
        }

        for (int i = 0; i < itemSet2.size(); i++) {
            ScoreItem item = (ScoreItem) itemSet2.elementAt(i);
            if (item == null) {
                throw new ClientScoreSDKException(-5059);
            }

            float confidence = item.getConfidence();
            if (confidence < 0.0 || confidence > 1.0) {
                throw new ClientScoreSDKException(-5060);
            }
        }
    }

    /**
     * Sums the confidences of passed items only and returns 1 when the sum is strictly above the
     * threshold. Example: passed items 0.5 and 0.25 with threshold 0.75 give 0.75 > 0.75, so the
     * result is 0. An empty set gives 0 because a sum of 0 can't exceed a threshold of at least 0.
     * Null items are not checked here, so the set must already be validated.
     */
    private static byte evaluateSet(ScoreSet set) {
        Vector itemsSet = null;
        itemsSet = set.getItems();

        float totalTrueConfidence = 0;
        for (int i = 0; i < itemsSet.size(); i++) {
            ScoreItem item = (ScoreItem) itemsSet.elementAt(i);
            if (item.isPassed()) {
                totalTrueConfidence += item.getConfidence();
            }
        }

        float threshold = set.getThreshold();
        return (totalTrueConfidence > threshold) ? (byte) 1 : (byte) 0;
    }

    public static byte calculateScore(ScoreSet set1, ScoreSet set2, ScoreSet set3) throws ClientScoreSDKException {

        byte score = 0;
        byte result3 = 0;
        byte result2 = 0;
        byte result1 = 0;
        try {

            validateSetOne(set1);
            validateSetTwo(set2);
            validateSetThree(set3);

            result1 = evaluateSet(set1);
            result2 = evaluateSet(set2);
            result3 = evaluateSet(set3);

        } catch (ClientScoreSDKException e) {
            throw throwUnchecked(e);
        } catch (Exception ex) {
            throw throwUnchecked(new ClientScoreSDKException(-5050, ex));
        }

        // Set one becomes bit 2, set two bit 1 and set three bit 0, so the score ranges from 0 to
        // 7; results 1, 0, 1 give 4 + 0 + 1 = 5.
        score = (byte) (result1 << 2);
        score += (byte) (result2 << 1);
        score += result3;

        return score;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception object is thrown unchanged;
        // callers write throw throwUnchecked(...) only so the compiler sees the statement end.
        throw (T) thrown;
    }

}
