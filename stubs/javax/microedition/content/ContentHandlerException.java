// Stand-in for JSR 211 (Content Handler API), which MicroEmulator lacks: only the members PowerGrasp calls.
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
