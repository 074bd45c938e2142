package de.zentevex.mqttfx.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Static helpers for JavaFX file dialogs and for falling back to the user's home directory when a
 * stored path no longer exists.
 */
public class IOUtil
{
	private enum DialogType
	{
		OPEN, SAVE
	};

	/**
	 *
	 * @param chooserTitle
	 * @param ownerWindow
	 * @param initialPath
	 *            the path, from where the file dialog open
	 * @return file that chose to open if user not select file nullable otherwise
	 */
	public static Optional<File> selectOpenLocation(String chooserTitle, Window ownerWindow, Path initialPath)
	{
		return selectLocation(chooserTitle, ownerWindow, initialPath, DialogType.OPEN);
	}

	/**
	 *
	 * @param chooserTitle
	 * @param ownerWindow
	 * @param initialPath
	 *            the path, from where the file dialog open
	 * @return location to save file if user not select anything nullable otherwise
	 */
	public static Optional<File> selectSaveLocation(String chooserTitle, Window ownerWindow, Path initialPath)
	{
		return selectLocation(chooserTitle, ownerWindow, initialPath, DialogType.SAVE);
	}

	/**
	 * Builds a fresh chooser per call, so no title or directory carries over between dialogs. An
	 * empty Optional means the user cancelled.
	 */
	public static Optional<File> selectLocation(String chooserTitle, Window ownerWindow, Path initialPath,
			DialogType dialogType)
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle(chooserTitle);
		// initialPath must be non-null. Pass it through validatePath first so the dialog does not
		// start in a directory that is gone.
		chooser.setInitialDirectory(initialPath.toFile());
		File chosenFile = null;
		switch (dialogType) {
		case OPEN:
			chosenFile = chooser.showOpenDialog(ownerWindow);
			break;
		case SAVE:
			chosenFile = chooser.showSaveDialog(ownerWindow);
			break;
		default:
			break;
		}
		return Optional.ofNullable(chosenFile);
	}

	/**
	 * validate path that it exists, in other case use user.home system property
	 * 
	 * @param checkPath
	 *            path to check
	 * @return Path object
	 */
	public static Path validatePath(String checkPath)
	{
		// Paths.get throws on a null or malformed string before any existence check runs.
		Path path = Paths.get(checkPath);
		// NOFOLLOW_LINKS means a dangling symbolic link still counts as existing and is returned
		// unchanged. notExists is also false when existence cannot be determined.
		if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
			path = Paths.get(System.getProperty("user.home"));
		}
		return path;
	}

	/**
	 * validate path that it exists, in other case use user.home system property
	 * 
	 * @param path
	 *            path to check
	 * @return Path object
	 */
	public static Path validatePath(Path path)
	{
		if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
			path = Paths.get(System.getProperty("user.home"));
		}
		return path;
	}

}
