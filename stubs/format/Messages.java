// Stand-in: the invented name format.Messages for an outlined string concatenation (join = a + b + c).
package format;

public final class Messages {
    private Messages() {}

    public static String join(String first, String second, String third) { return first + second + third; }
}
