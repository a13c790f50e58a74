package unnamed;

/** Messages, panels and tutorial pages that a level script opens. */
public final class Notifier {
    public static boolean enabled, awaitingInput;
    public static void reset() { }
    public static void process() { }
    public static void showMessage(short[] ids) { }
    public static void dismiss() { }
    public static void trigger(int id) { }
    public static void onFirstBuilding() { }
}
