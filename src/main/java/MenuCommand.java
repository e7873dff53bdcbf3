import javax.microedition.lcdui.Command;

/**
 * A Command that keeps a separate priority field, independent of the priority passed to Command.
 */
public final class MenuCommand extends Command {
	public int priority = 2;

	/**
	 * Creates a screen command with the specified label.
	 * @param label the label
	 */
	public MenuCommand(BrowserCanvas bc, String label, int pos) {
		// Screen commands get Command priority 1.
		this(bc, label, Command.SCREEN, pos, 1);
	}

	/**
	 * Creates a command with the specified label and type.
	 * @param label the label
	 * @param typ the command type
	 */
	public MenuCommand(BrowserCanvas bc, String label, int typ, int pos) {
		this(bc, label, typ, pos, 1);
	}
	
	/**
	 * Creates a command with the specified label, type and priority.
	 * @param label the label
	 * @param typ the command type
	 * @param to the command priority
	 */
	public MenuCommand(BrowserCanvas bc, String label, int typ, int pos, int to) {
		// The last argument is the Command priority, which defaults to 1 in the shorter
		// constructors.
		super(label, typ, to);
		priority = pos;
		// measures the label with the title font
		BrowserCanvas.textWidth(BrowserCanvas.titleFont, label);
		BrowserCanvas.fontHeight(BrowserCanvas.titleFont);
	}
}
