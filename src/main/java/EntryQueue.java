import java.util.Vector;

/**
 * Queue of entries in insertion order
 */
public final class EntryQueue extends Vector {

	/** Remove the first element from the queue and return it */
	public final synchronized Object poll() {
		Object result = peek();
		
		// Remove the element
		removeElementAt(0);
		return result;
	}

	/** Return the first element in the queue without removing it */
	public final synchronized Object peek() {
		if (size() == 0) {
			throw new UnexpectedStateException();
		}
		return elementAt(0);
	}
	
	/** Return true if this queue is empty */
	public final boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}
}
