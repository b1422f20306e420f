package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableSetB (the exit encoding) decodes back to back into one
 * 131120-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class SessionState {

    /**
     * The same sizes as ProfileSettings: 6 × 18736 + 18704 = 131120 bytes. Resizing one chunk
     * shifts every later chunk.
     */
    static final class First {
        /** 18736 zero bytes. */
        static final String hex = "00".repeat(18736);
    }

    static final class Second {
        /** 18736 zero bytes. */
        static final String hex = "00".repeat(18736);
    }

    static final class Third {
        /** 18736 zero bytes. */
        static final String hex = "00".repeat(18736);
    }

    static final class Fourth {
        /** 18736 zero bytes. */
        static final String hex = "00".repeat(18736);
    }

    static final class Fifth {
        /** 18736 zero bytes. */
        static final String hex = "00".repeat(18736);
    }

    static final class Sixth {
        /** 18736 zero bytes. */
        static final String hex = "00".repeat(18736);
    }

    static final class Seventh {
        /** 18704 zero bytes. */
        static final String hex = "00".repeat(18704);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private SessionState() {
    }
}
