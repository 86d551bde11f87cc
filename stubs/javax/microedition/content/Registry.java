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
        ContentHandlerServer server = new ContentHandlerServer(types, suffixes, accessAllowed);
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
