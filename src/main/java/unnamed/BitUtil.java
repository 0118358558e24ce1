package unnamed;

/**
 * Bit helpers.
 */
public final class BitUtil {

    private BitUtil() {
    }

    /**
     * The number of set bits in value (all 32, the sign bit included).
     */
    public static int count(int value) {
        int n = 0;
        // Loops once per set bit, so a negative value also ends, after at most 32 rounds.
        while (value != 0) {
            // Clears the lowest set bit.
            value &= value - 1;
            n++;
        }
        return n;
    }
}
