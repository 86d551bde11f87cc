// Stand-in for JSR 211 (Content Handler API), which MicroEmulator lacks: only the members PowerGrasp calls.
package javax.microedition.content;

import java.util.Enumeration;
import java.util.Hashtable;

/** Keeps the registered handlers by class name and hands each request to the one that takes it */
public final class Registry {
    private static final Hashtable servers = new Hashtable();
    /** The ID of the application that asked for this registry: its class name */
    private final String caller;

    private Registry(String caller) {
        this.caller = caller;
    }

    public static Registry getRegistry(String classname) {
        return new Registry(classname);
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
        if (server == null) throw new ContentHandlerException("No handler registered for " + classname);
        return server;
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
            String[] actions, ActionNameMap[] actionnames, String ID, String[] accessAllowed)
            throws ClassNotFoundException, ContentHandlerException {
        // an ID (the class name, when none is given) that is a prefix of another handler's, or has one, is ambiguous
        String id = ID != null ? ID : classname;
        for (Enumeration names = servers.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            String other = ((ContentHandlerServer) servers.get(name)).id;
            if (!name.equals(classname) && (id.startsWith(other) || other.startsWith(id)))
                throw new ContentHandlerException("Handler ID " + id + " is ambiguous with " + other);
        }
        // actions and actionnames are ignored and classname is never looked up, so unlike JSR 211
        // this stub never throws ClassNotFoundException.
        ContentHandlerServer server = new ContentHandlerServer(id, types, suffixes, accessAllowed);
        servers.put(classname, server);
        return server;
    }

    /** Hand the request to a handler that registered its suffix and lets the caller in; false: the caller need not exit */
    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        Enumeration handlers = servers.elements();
        while (handlers.hasMoreElements()) {
            ContentHandlerServer server = (ContentHandlerServer) handlers.nextElement();
            if (server.handles(invocation.getURL()) && server.allows(caller)) {
                server.deliver(invocation);
                return false;
            }
        }
        throw new ContentHandlerException("No handler for " + invocation.getURL());
    }
}
