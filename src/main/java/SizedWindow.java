/**
 * CodeTable subclass, built with false, that stores the given size in value.
 */
public final class SizedWindow extends CodeTable {
	
	int value;
	
	public SizedWindow(int size) {
		super(false);
		this.value = size;
	}
	
}
