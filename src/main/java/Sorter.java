import java.util.Vector;

/**
 * Puts file names in order
 */
public final class Sorter {

	private Sorter() {}

	/** Sort the names in place */
	public static void sort(Vector files) {
		for (int i = 1; i < files.size(); i++) {
			String name = (String) files.elementAt(i);
			int j = i;
			while (j > 0 && ((String) files.elementAt(j - 1)).compareTo(name) > 0) {
				files.setElementAt(files.elementAt(j - 1), j);
				j--;
			}
			files.setElementAt(name, j);
		}
	}

	/**
	 * Sort the names in place: those with one of the extensions first, grouped by
	 * extension in the order given and sorted within a group, then the others sorted.
	 * Return the number of names in each extension's group.
	 */
	public static int[] sort(Vector files, String[] extensions, boolean ignoreCase) {
		sort(files);

		int[] counts = new int[extensions.length];
		Vector grouped = new Vector(files.size());

		for (int i = 0; i < extensions.length; i++) {
			String extension = ignoreCase ? extensions[i].toLowerCase() : extensions[i];
			for (int j = 0; j < files.size();) {
				String name = (String) files.elementAt(j);
				if ((ignoreCase ? name.toLowerCase() : name).endsWith(extension)) {
					grouped.addElement(name);
					files.removeElementAt(j);
					counts[i]++;
				} else {
					j++;
				}
			}
		}

		// the groups go before the others
		for (int j = grouped.size() - 1; j >= 0; j--) {
			files.insertElementAt(grouped.elementAt(j), 0);
		}
		return counts;
	}
}
