package unnamed;

/**
 * String building helpers.
 */
public final class Strings {
    /** The text followed by the number: append(5, "length ") gives "length 5". */
    public static String append(int value, String text) {
        return text + value;
    }
}
