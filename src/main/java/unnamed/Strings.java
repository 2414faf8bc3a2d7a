package unnamed;

public abstract class Strings {
    public static String concat(String text, Object value) {
        return text + value;
    }
}
