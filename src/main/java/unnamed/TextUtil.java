/*
 * Null-safe checks for strings with no characters; whitespace counts as content.
 */
package unnamed;

/**
 * Text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
