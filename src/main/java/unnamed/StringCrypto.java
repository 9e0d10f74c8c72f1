package unnamed;

/**
 * Holds the app's hidden strings (the analytics category, the tracker address). Their key is not
 * part of the sources, so decrypt hands the text back as it is.
 */
public class StringCrypto {
    public static String getKey() {
        return "<ENCRYPTION_KEY>";
    }

    public static String decrypt(String text, String key) {
        return text;
    }
}
