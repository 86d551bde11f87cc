import java.util.Vector;

public final class ListenerRegistry {
    private static Vector listeners = new Vector();
    static int keyA = 11402239;
    static int keyB = 982271;
    static int keyC = 212028;
    static int keyD = 912109;
    static int keyE = 493192;
    static int keyF = 982271;

    private ListenerRegistry() {
    }

    static void register(BaseCanvas listener) {
        listeners.addElement(listener);
    }
}
