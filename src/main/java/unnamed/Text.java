package unnamed;

public abstract class Text {
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}
