/*
 * Makes the owner's class a content handler for the owner's archive types and extensions with one
 * open action, labelled in Russian, and passes each incoming invocation's URL to
 * owner.openArchive. An existing registration is looked up first; only when that fails is the
 * class registered, and registration errors are just printed, leaving no listener set.
 */
import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

public final class InvocationListener implements RequestListener {
    private PowerGrasp owner;
    private static final String[] openActionNames = {"open"};
    private static final String[] localizedOpenNames = {"Открыть"};
    private ActionNameMap actionNameMap = new ActionNameMap(openActionNames, localizedOpenNames, "ru");
    private ActionNameMap[] actionNameMaps = {actionNameMap};

    public InvocationListener(PowerGrasp owner) {
        this.owner = owner;

        Registry registry = Registry.getRegistry(owner.getClass().getName());

        ContentHandlerServer server = null;

        try {
            // getServer throws when this class has no registration yet, which leads to registering
            // it.
            server = Registry.getServer(owner.getClass().getName());
        } catch (ContentHandlerException ignore) {
            try {
                server = registry.register(owner.getClass().getName(), owner.archiveMimeTypes, owner.archiveExtensions,
                                           openActionNames, actionNameMaps, null, null);
            } catch (ClassNotFoundException exception) {
                exception.printStackTrace();
            } catch (ContentHandlerException exception) {
                exception.printStackTrace();
            }
        }

        if (server != null) server.setListener(this);
    }

    public final void invocationRequestNotify(ContentHandlerServer server) {
        // With false the request is fetched without waiting for one.
        owner.openArchive(server.getRequest(false).getURL());
    }
}
