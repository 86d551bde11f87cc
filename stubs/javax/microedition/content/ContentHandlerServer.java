// Stand-in for JSR 211 (Content Handler API), which MicroEmulator lacks: only the members PowerGrasp calls.
package javax.microedition.content;

import java.util.Vector;

/** A registered handler: its ID, types, suffixes and callers, its listener and the requests that reached it */
public final class ContentHandlerServer {
    final String id;
    final String[] types;
    final String[] suffixes;
    private final String[] accessAllowed;
    private final Vector requests = new Vector();
    private RequestListener listener;

    ContentHandlerServer(String id, String[] types, String[] suffixes, String[] accessAllowed) {
        this.id = id;
        this.types = types;
        this.suffixes = suffixes;
        this.accessAllowed = accessAllowed;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
        if (listener != null && !requests.isEmpty()) listener.invocationRequestNotify(this);
    }

    /** The next request, or null when none is waiting (wait is not supported) */
    public Invocation getRequest(boolean wait) {
        if (requests.isEmpty()) return null;
        Invocation request = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return request;
    }

    /** Whether this handler takes the URL by its suffix */
    boolean handles(String url) {
        for (int i = 0; suffixes != null && i < suffixes.length; i++) {
            if (url.toLowerCase().endsWith(suffixes[i].toLowerCase())) return true;
        }
        return false;
    }

    /** Whether the application with the ID may invoke this handler: any may, when the list is null or empty */
    boolean allows(String caller) {
        for (int i = 0; accessAllowed != null && i < accessAllowed.length; i++) {
            if (caller.startsWith(accessAllowed[i])) return true;
        }
        return accessAllowed == null || accessAllowed.length == 0;
    }

    void deliver(Invocation request) {
        requests.addElement(request);
        if (listener != null) listener.invocationRequestNotify(this);
    }
}
