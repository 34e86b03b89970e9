package unnamed;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Tells whether the text holds anything but letters, digits, spaces, '_' and '-'.
     */
    public static boolean hasSpecialCharacters(String text) {
        return !text.matches("[\\p{L}\\p{Nd} _-]*");
    }
}
