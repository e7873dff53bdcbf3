/*
 * Lets the user walk the device file system, pick a file or folder path into a text field, and
 * move, copy, delete, rename or create entries. startBrowse records the target field and calls
 * enter, which resolves pendingPath against currentPath. It then either lists a directory through
 * showDirectory or writes the chosen path back through applyPath. Every command from the listing,
 * the name box, the info form and the message forms arrives in commandAction, which first reads
 * the selection of the last built fileList, so a listing must have been shown before any command
 * fires. currentPath is kept ending in '/' so entry names can be appended to it directly.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Presents a file browser using MIDP lists, forms and commands.
 */
public final class FileBrowser implements CommandListener {

	private ScreenManager navigator;
	private Displayable returnScreen;
	private TextBox textBox;
	private TextField textField;
	private TextBox nameBox;

	private Form infoForm;

	private Command backCommand;
	private Command saveHereCommand;
	private Command moveCommand;
	private Command copyCommand;
	private Command pasteCommand;
	private Command deleteCommand;
	private Command newFolderCommand;
	private Command renameCommand;
	private Command diskInfoCommand;
	private Command changeDiskCommand;
	private Command cancelCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command okCommand;
	private Command okNameCommand;
	private Command cancelNameCommand;

	private List fileList;
	private String[] fileNames;
	private Image[] fileIcons;

	/**
	 * goUp leaves the browser when currentPath equals this value, ignoring case; the change-disk
	 * command replaces it.
	 */
	public String rootPath;
	private String currentPath;
	/**
	 * A name relative to currentPath, or a full path, that the next enter call resolves and then
	 * clears; being public, a value set before startBrowse is resolved by that call.
	 */
	public String pendingPath;
	private String clipboardPath = "";
	private String renameSource = "";

	private boolean selectingForSave = false;

	/**
	 * 0 means nothing is on the clipboard, 1 a pending move, 2 a pending copy.
	 */
	private int clipboardMode = 0;
	/**
	 * Chooses what okNameCommand does with the name box: 3 renames renameSource, 4 creates a
	 * folder, 5 replaces rootPath.
	 */
	private int nameMode = 4;

	public FileBrowser(ScreenManager nav, Displayable backScreen) {
		backCommand = new Command("Kembali", Command.BACK, 1);
		saveHereCommand = new Command("Simpan di sini",Command.SCREEN, 2);
		moveCommand = new Command("Pindah",Command.SCREEN, 3);
		copyCommand = new Command("Copy file",Command.SCREEN, 4);
		pasteCommand = new Command("Paste",Command.SCREEN, 5);
		deleteCommand = new Command("Hapus",Command.SCREEN, 6);
		newFolderCommand = new Command("Folder baru",Command.SCREEN, 7);
		renameCommand = new Command("Ubah nama",Command.SCREEN, 8);
		diskInfoCommand = new Command("Info disk",Command.SCREEN, 9);
		changeDiskCommand = new Command("Pindah disk",Command.SCREEN, 10);
		cancelCommand = new Command("Batal",Command.SCREEN, 11);
		yesCommand = new Command("Ya", Command.SCREEN, 1);
		noCommand = new Command("Tidak", Command.SCREEN, 2);
		okCommand = new Command("OK", Command.SCREEN, 1);
		okNameCommand = new Command("OK", Command.SCREEN, 1);
		cancelNameCommand = new Command("Batal", Command.SCREEN, 2);

		navigator = nav;
		returnScreen = backScreen;

		rootPath = "a:/";

		currentPath = rootPath;

		nameBox = new TextBox("", "", 255, TextField.ANY);
		nameBox.addCommand(okNameCommand);
		nameBox.addCommand(cancelNameCommand);
		nameBox.setCommandListener(this);

		infoForm = new Form("Info");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);

		pendingPath = "";
	}

	/**
	 * Example: "a:/music/pop/" loses its trailing slash to "a:/music/pop", is cut after the last
	 * '/' to "a:/music/", and enter with an empty pendingPath then lists that folder.
	 */
	private void goUp() {
		if (currentPath.toUpperCase().equals(rootPath.toUpperCase())) {
			navigator.showScreen(returnScreen);
		} else {
			currentPath = currentPath.substring(0, currentPath.length() - 1);
			currentPath = currentPath.substring(0,
					currentPath.lastIndexOf('/') + 1);
			enter();
		}
	}

	private void showDirectory() {
		try {
			// enter has already made pendingPath the full path of the folder being entered. An
			// empty or failed listing leaves fileNames null and builds an empty list, whose
			// selection index of -1 keeps the per-entry commands away from fileNames.
			fileNames = File.list(pendingPath);
			if (fileNames != null) {
				if (fileNames.length == 0) {
					fileNames = null;
				} else {
					fileIcons = new Image[fileNames.length];
					for (int i = 0; i < fileNames.length; i++) {
						String path = currentPath + fileNames[i];
						// An exception leaves this icon null, and commandAction then treats the
						// entry as a file, since folderIcon never equals null.
						try {
							if (File.isDirectory(path)) {
								fileIcons[i] = navigator.folderIcon;
							} else {
								fileIcons[i] = navigator.fileIcon;
							}
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			fileNames = null;
		}
		if (fileNames == null) {
			fileList = new List(currentPath, List.IMPLICIT);
		} else {
			fileList = new List(currentPath, List.IMPLICIT, fileNames,
					fileIcons);
		}
		fileList.addCommand(backCommand);
		if (selectingForSave) {
			fileList.addCommand(saveHereCommand);
		}
		fileList.addCommand(moveCommand);
		fileList.addCommand(copyCommand);
		fileList.addCommand(pasteCommand);
		fileList.addCommand(deleteCommand);
		fileList.addCommand(newFolderCommand);
		fileList.addCommand(renameCommand);
		fileList.addCommand(diskInfoCommand);
		fileList.addCommand(changeDiskCommand);
		fileList.addCommand(cancelCommand);
		fileList.setCommandListener(this);
		navigator.showScreen(fileList);
	}

	/**
	 * Children are deleted before their folder so the folder is empty when its own delete runs.
	 * Each call catches its own exceptions, so a failing child still lets its siblings be tried,
	 * while a failing list or isDirectory skips that entry's delete.
	 */
	private void deleteRecursive(String parent, String name) {
		String path = parent + name;

		try {
			if (File.isDirectory(path)) {
				String[] subdirs = File.list(path);
				if (subdirs != null && subdirs.length != 0) {
					for (int i = 0; i < subdirs.length; i++) {
						deleteRecursive(path + '/', subdirs[i]);
					}
				}
			}
			File.delete(path);
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing textBox makes applyPath write into the given field; save adds the save-here command
	 * to each listing.
	 */
	public final void startBrowse(TextField source, boolean save) {
		selectingForSave = save;
		textField = source;
		textBox = null;
		enter();
	}

	/**
	 * A pendingPath ending in '/' keeps the name part of the field's text: field "a:/old/x.txt"
	 * with pendingPath "a:/docs/" becomes "a:/docs/x.txt". Otherwise the field is replaced by
	 * pendingPath.
	 */
	private void applyPath() {
		if (textField == null) {
			if (pendingPath.length() > 0 && pendingPath.charAt(pendingPath.length()-1) == '/') {
				textBox.setString(pendingPath + getFileName(textBox.getString()));
			} else {
				textBox.setString(pendingPath);
			}
		} else {
			if (pendingPath.length() > 0 && pendingPath.charAt(pendingPath.length()-1) == '/') {
				textField.setString(pendingPath + getFileName(textField.getString()));
			} else {
				textField.setString(pendingPath);
			}
		}
	}

	/**
	 * An empty pendingPath resolves to currentPath itself, which is how the other handlers refresh
	 * the listing; a pendingPath already equal to currentPath is used as it is.
	 */
	private void enter() {
		try {
			if (!currentPath.equals(pendingPath)) {
				pendingPath = currentPath.concat(pendingPath);
			}
			if (File.isDirectory(pendingPath)) {
				// The '/' is added only when missing, so currentPath keeps exactly one trailing
				// slash.
				if (pendingPath.length() <= 0 || pendingPath.charAt(pendingPath.length()-1) != '/') {
					currentPath = pendingPath + '/';
				}
				showDirectory();
			} else {
				applyPath();
				navigator.showScreen(returnScreen);
			}
		} catch (Exception e) {
		}
		// Reset even after an exception, so a leftover name is not resolved against a later
		// folder.
		pendingPath = "";
	}

	/**
	 * "a:/x/y.txt" gives "y.txt"; with no '/', lastIndexOf returns -1 and the whole string comes
	 * back.
	 */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * "a:/x/y.txt" gives "a:/x/"; with no '/', the result is empty.
	 */
	public static String getParentPath(String url) {
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	/**
	 * Type 1 asks for confirmation through yesCommand and noCommand; any other type shows a single
	 * OK.
	 */
	private void showMessage(String header, String message, int type) {
		Form f = new Form(header);
		f.append(message);
		if (type == 1) {
			f.addCommand(yesCommand);
			f.addCommand(noCommand);
		} else {
			f.addCommand(okCommand);
		}
		f.setCommandListener(this);

		navigator.showScreen(f);
	}

	public final void commandAction(Command c, Displayable d) {
		// Read up front because yesCommand arrives from the confirmation form yet still needs the
		// entry that was selected in the listing.
		int idx = fileList.getSelectedIndex();

		if (c == backCommand) {
			goUp();
		} else if (c == saveHereCommand) {
			pendingPath = currentPath;
			applyPath();
			navigator.showScreen(returnScreen);
		} else if (c == pasteCommand) {
			if (clipboardMode != 0) {
				fileList.setTitle("Harap tunggu");
				boolean failed = false;
				try {
					// A move clears the clipboard because its source path is gone; a copy keeps
					// it, so the same file can be pasted into more folders.
					switch (clipboardMode) {
					case 1:
						File.rename(clipboardPath,
									currentPath + getFileName(clipboardPath));
						clipboardMode = 0;
						break;
					case 2:
						File.copy(clipboardPath,
									currentPath + getFileName(clipboardPath));
						break;
					}
				} catch (Exception e) {
					failed = true;
				}
				// The folder is relisted before any error form, so OK on that form returns to the
				// refreshed listing.
				enter();
				if (failed) {
					showMessage("Error", "Paste gagal", 0);
				}
			} else {
				showMessage("Error", "File tidak diseleksi ", 0);
			}
		} else if (c == yesCommand) {
			fileList.setTitle("Harap tunggu");
			try {
				// idx is still the listing's selection from when deletion was asked; enter then
				// relists the folder without the entry.
				deleteRecursive(currentPath, fileNames[idx]);
			} catch (Exception e) {
			}
			enter();
		} else if (c == noCommand || c == okCommand || c == cancelNameCommand) {
			navigator.showScreen(fileList);
		} else if (c == newFolderCommand) {
			nameMode = 4;
			if (nameBox != null) {
				nameBox.setTitle("Nama");
				nameBox.setString("");
				navigator.showScreen(nameBox);
			}
		} else if (c == okNameCommand) {
			try {
				// An empty name changes nothing, but enter still refreshes the listing.
				if (!nameBox.getString().equals("")) {
					switch (nameMode) {
					case 3:
						File.rename(currentPath + renameSource, currentPath
										+ nameBox.getString());
						break;
					case 4:
						File folder = new File();
						// The new folder is made by opening, then closing, the name with a
						// trailing '/'.
						folder.close(folder.open(currentPath + nameBox.getString() + '/'));
						break;
					case 5:
						// No trailing '/' is added here; enter appends it when the new root is a
						// directory.
						rootPath = nameBox.getString();
						currentPath = rootPath;
						break;
					}
				}
			} catch (Exception e) {
			}
			enter();
		} else if (c == cancelCommand) {
			navigator.showScreen(returnScreen);
		} else if (c == changeDiskCommand) {
			nameMode = 5;
			nameBox.setTitle("Disk");
			nameBox.setString(rootPath);
			navigator.showScreen(nameBox);
		} else if (c == diskInfoCommand) {
			try {
				// Removes the line from an earlier visit; on the first visit the form is empty,
				// delete throws, and the exception is ignored.
				infoForm.delete(0);
			} catch (Exception e) {
			}

			try {
				// Integer division rounds down, so 2047 free bytes shows as 1 Kb.
				infoForm.append("Memory bebas: "
								+ (File.spaceAvailable() / 1024) + "Kb");
			} catch (Exception e) {
			}
			navigator.showScreen(infoForm);
		} else if (idx != -1) {
			if (c == List.SELECT_COMMAND) {
				pendingPath = fileNames[idx];
				enter();
			} else if (c == renameCommand) {
				nameMode = 3;
				nameBox.setTitle("Nama");
				renameSource = fileNames[idx];
				nameBox.setString(renameSource);
				navigator.showScreen(nameBox);
			} else if (c == deleteCommand) {
				showMessage("Hapus", "Hapus " + fileNames[idx] + "?", 1);
			} else if (!navigator.folderIcon.equals(fileIcons[idx])) {
				if (c == moveCommand) {
					clipboardPath = currentPath + fileNames[idx];
					clipboardMode = 1;
				} else if (c == copyCommand) {
					clipboardPath = currentPath + fileNames[idx];
					clipboardMode = 2;
				}
			}
		}
	}
}
