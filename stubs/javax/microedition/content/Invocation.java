// Stand-in for JSR 211 (Content Handler API), which MicroEmulator lacks: only the members PowerGrasp calls.
package javax.microedition.content;

/** A request to open a URL */
public final class Invocation {
    private final String url;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
