package obneza.codec;

/**
 * The policy of an application: the four flag bytes of its entry (tag 23) and the flags and
 * fields MessageCodec.parseFlags reads from them, named after what the calculator does with them.
 */
public final class AppPolicy {

    /** The four flag bytes as read; their value names the algorithm. */
    public byte[] algorithm = new byte[4];

    /** Bit 31. */
    public boolean customAlgorithm;

    /** Bit 30: the client score takes part in the code. */
    public boolean clientScore;

    /** Bit 28: the two halves of the result are folded together. */
    public boolean foldResult;

    /** Bit 27. */
    public boolean needsTimeSync;

    /** Bit 26. */
    public boolean finalEncrypt;

    /** Bit 25. */
    public boolean useMac;

    /** Bit 23. */
    public boolean hexMode;

    /** Bit 8: the event counter takes part in the code. */
    public boolean useCounter;

    /** Bit 24. */
    public boolean wrapRounds;

    /** Bit 22. */
    public boolean asciiMode;

    /** Bits 20 and 21. */
    public long encoding;

    /** Bits 18 and 19. */
    public long startTimeAppData;

    /** Bit 17: a challenge goes into bytes 4 to 7 of the block. */
    public boolean useKeyB;

    /** Bit 16: a challenge goes into bytes 0 to 3 of the block. */
    public boolean useKeyA;

    /** Bits 16 to 19. */
    public long padHighNibble;

    /** Bit 15. */
    public boolean padLeft;

    /** Bit 15 again. */
    public boolean numericAlt;

    /** Bit 14. */
    public boolean reversed;

    /** Bit 13. */
    public boolean repeatLastByte;

    /** Bit 12. */
    public boolean includeData;

    /** Bit 11. */
    public boolean includeDate;

    /** Bit 10: the time takes part in the code. */
    public boolean useTime;

    /** Bit 9. */
    public boolean tripleDes;

    /** Bits 4 to 7. */
    public long padNibble;

    /** Bits 0 to 3: the time step index. */
    public long timeStep;

    /** Bits 22 and 26 without bit 9. */
    public boolean derivable;

    /** Bits 24 and 10. */
    public boolean responseOnly;

    /** Bits 26 and 9 together, which are then cleared. */
    public boolean useHmac;

    /** Bits 25 and 23 together, which are then cleared. */
    public boolean derivationExcluded;
}
