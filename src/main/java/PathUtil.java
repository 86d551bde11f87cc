/**
 * Returns the text after the last dot of a path, or null when the path has no dot or nothing
 * follows it; includeDot keeps the dot. For a path ending in a known suffix such as .gz, the
 * result reaches back to the dot before it: "a.tar.gz" gives "tar.gz", or ".tar.gz" with
 * includeDot.
 */
public final class PathUtil {
	
	private static String[] knownExtensions = {"gz"};
	
	private PathUtil() {}
	
	public static String getExtension(String path) {
		return getExtension(path, false);
	}

	public static String getExtension(String path, boolean includeDot) {
		int lastIndex = path.lastIndexOf('.');
		
		if (lastIndex == -1) {
			return null;
		}
		
		int extLength = path.length() - lastIndex - (includeDot ? 0 : 1);
		
		if (extLength < 1) return null;
		
		String extension = path.substring(path.length() - extLength, path.length());
		
		for (int i = 0; i < knownExtensions.length; ++i) {
			if (path.endsWith("." + knownExtensions[i]) && path.lastIndexOf('.', path.length() - extLength - 2) != -1) {
				int length = path.length() - path.lastIndexOf('.', path.length() - extLength - 2);
				extension = path.substring(path.length() - (length - (includeDot ? 0 : 1)), path.length());
				break;
			}
		}

		return extension;
	}
	
}
