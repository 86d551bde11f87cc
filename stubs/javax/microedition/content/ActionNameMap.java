// Stand-in for JSR 211 (Content Handler API), which MicroEmulator lacks: only the members PowerGrasp calls.
package javax.microedition.content;

/** Localized names of a handler's actions; PowerGrasp only passes it to register */
public final class ActionNameMap {
    public ActionNameMap(String[] actions, String[] actionnames, String locale) {
        if (actions.length != actionnames.length)
            throw new IllegalArgumentException("Every action needs its name");
    }
}
