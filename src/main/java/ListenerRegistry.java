/*
 * Keeps a static list of registered canvases and color values shared as static fields.
 */
import java.util.Vector;

public final class ListenerRegistry {
    private static Vector listeners = new Vector();
    static int highlightColor = 11402239;
    static int titleColor = 982271;
    static int focusedTextColor = 212028;
    static int textColor = 912109;
    static int disabledColor = 493192;
    static int lineColor = 982271;

    private ListenerRegistry() {
    }

    static void register(BaseCanvas listener) {
        listeners.addElement(listener);
    }
}
