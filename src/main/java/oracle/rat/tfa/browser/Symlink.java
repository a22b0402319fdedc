package oracle.rat.tfa.browser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Output;

/**
 * Creates the symbolic links of a -symlink collection: each selected file is
 * linked by its short name into the destination directory.
 */
public class Symlink {

	private Symlink() {
	}

	/**
	 * Creates destinationDir if needed and links shortName there to sourcePath. A link
	 * name that already exists is left as it is. Failures are traced, not thrown.
	 */
	public static void createSymlink(FileEntity fe, String sourcePath,
			String shortName, String destinationDir) {
		try {
			String linkName = shortName;
			if (linkName == null || linkName.length() == 0)
				linkName = new File(sourcePath).getName();

			Path dir = Paths.get(destinationDir);
			Files.createDirectories(dir);

			Path link = dir.resolve(linkName);
			Path target = Paths.get(sourcePath);

			if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
				if (Files.isSymbolicLink(link)
						&& Files.readSymbolicLink(link).equals(target)) {
					Output.printTrace("Symlink : " + link + " already links to "
							+ target, 3);
				} else {
					Output.printTrace("Symlink : " + link
							+ " already exists, not linking " + target, 2);
				}
				return;
			}

			Files.createSymbolicLink(link, target);
			Output.printTrace("Symlink : created " + link + " -> " + target
					+ " (type " + (fe == null ? null : fe.getType()) + ")", 3);
		} catch (Exception e) {
			Output.print("Symlink : Exception in creating symlink for "
					+ sourcePath + " in " + destinationDir + " : " + e);
		}
	}
}
