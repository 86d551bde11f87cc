/*
 * Abstract LCDUI canvas that registers each new instance with ListenerRegistry when constructed.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
	
	protected BaseCanvas() {
		ListenerRegistry.register(this);
	}
	
}
