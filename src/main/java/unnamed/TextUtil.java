/*
 * Concatenates the prefix and then the number: prefixed(7, "v") gives "v7".
 */
package unnamed;

public final class TextUtil {
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}
