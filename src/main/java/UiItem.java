import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A form control drawn on the canvas; the kind character picks size, painting and query behaviour.
 * Kinds 'h' and 'i' are never painted here, and 'i' takes its size from fixedWidth and
 * fixedHeight.
 */
public final class UiItem {



	public char kind;

	public String name;
	public String text;
	public String wrappedText = null;
	public String action;
	public Image icon;

	/** Current selection page for items that are too large. */
	public int page = 0;
	public int itemCount = 0;
	public int charCount = 0;

	/** Possible values for select items. */
	public String[][] values = null;
	/** Values of options for select items. */
	public String[][] keys = null;
	/** Selections for select items. */
	public boolean[][] checked = null;
	public int valueCount = 0;
	/** Marked checkbox items. */
	public boolean marked;
	/** Select items with multiple selection. */
	public boolean multiSelect;
	public boolean flagged;
	/** The control index. */
	public int index;
	public int focusIndex = -1;
	/** Set only for images. */
	public int fixedWidth;
	private int maxWidth;
	/** Set only for images. */
	public int fixedHeight;
	public int constraints;
	/** Memory state warning count. */
	public int memoryWarnings;

	/** OptionList for choosing value. */
	public OptionList optionList;
	public int columnWidth = 13;

	private String hint;
	public String searchText;
	public int offset;
	public boolean highlighted;

	/**
	 * Creates a text item.
	 * 
	 * @param iKind
	 *            item kind
	 * @param iName
	 *            field name
	 */
	public UiItem(char iKind, String iName, String iText, String iUrl,
			String iIcon, int idx, int width, int constraints) {
		kind = iKind;
		name = iName;
		text = iText;
		action = iUrl;
		marked = false;
		multiSelect = false;
		index = idx;
		maxWidth = width;
		this.constraints = constraints;

		if (iIcon != null) {
			icon = Page.loadImage(iIcon);
		}

		if (action != null) {
			if (action.equals("goto:///")) {
				hint = "www.";
			} else if (action.startsWith("search:///") && kind == 'x') {
				hint = BrowserCanvas.getText(97);
				searchText = BrowserCanvas.getText(51);
			} else if (action.equals(BrowserCanvas.messageCode(101))) {
				if (name.equals("t") && BrowserCanvas.resourceBytes != null
						&& BrowserCanvas.resourceBytes.length > 0) {
					icon = Image.createImage(BrowserCanvas.resourceBytes, 0,
							BrowserCanvas.resourceBytes.length);
				}
			}
		}
	}

	/**
	 * Creates a checkbox or a radio button.
	 * 
	 * @param iKind
	 *            item kind
	 * @param iMarked
	 *            selection state
	 */
	public UiItem(char iKind, String iName, String iText, String iUrl,
			boolean iMarked, int idx, int width) {
		this(iKind, iName, iText, iUrl, null, idx, width, 0);
		marked = iMarked;
	}

	/**
	 * Creates a select item.
	 * 
	 * @param iKind
	 *            item kind
	 * @param multi
	 *            multiple
	 */
	public UiItem(char iKind, String iName, String iText, String iUrl, int idx,
			int width, boolean multi, int count) {
		this(iKind, iName, iText, iUrl, null, idx, width, 0);
		multiSelect = multi;
		itemCount = count;

		// Select values are stored in rows of 50. For example, 120 items give rows of 50, 50 and
		// 20; 100 items give two full rows; 0 items give no rows.
		int pages = itemCount / 50;
		int items = itemCount % 50;

		values = new String[pages + (items > 0 ? 1 : 0)][];
		keys = new String[pages + (items > 0 ? 1 : 0)][];
		checked = new boolean[pages + (items > 0 ? 1 : 0)][];

		for (int i = 0; i < pages + (items > 0 ? 1 : 0); i++) {
			// Only the row whose index equals pages is the partial last row, sized to the
			// remainder.
			values[i] = new String[i != pages ? 50
					: items];
			keys[i] = new String[i != pages ? 50
					: items];
			checked[i] = new boolean[i != pages ? 50
					: items];
		}
	}

	/**
	 * Gets the search query for a search input item.
	 * 
	 * @return the search query
	 */
	public final String getSearchText() {
		// Falls back to a stock string until a query has been set.
		return (searchText == null) ? BrowserCanvas.getText(44)
				: searchText;
	}

	/**
	 * Gets the item height.
	 * 
	 * @return the height
	 */
	public final int getHeight() {
		if (kind == 'h')
			return 0;
		else if (kind == 'i')
			return fixedHeight;
		else if (kind == 'c' || kind == 'r')
			return BrowserCanvas.fontHeight(BrowserCanvas.bodyFont);

		// Heights are cut to short; 8 pixels of padding are added to the font or icon height.
		short height = BrowserCanvas.fontHeight(BrowserCanvas.bodyFont);

		if (kind == 'x' && icon != null)
			height = (short) Math.max(icon.getHeight(), height);
		// The '%' kind is at least 12 pixels tall before padding.
		if (kind == '%')
			height = (short) Math.max(12, height);

		return (short) (height + 8);
	}

	/**
	 * Gets the item width.
	 * 
	 * @return the width
	 */
	public final int getWidth() {
		if (kind == 'h')
			return 0;
		else if (kind == 'i')
			return fixedWidth;
		else if (kind == '%')
			return getHeight();
		else if (kind == 'x' || kind == 'p' || kind == 'a')
			return maxWidth;
		else if (kind == 'c' || kind == 'r')
			return BrowserCanvas.fontHeight(BrowserCanvas.bodyFont);

		// A select is sized as columnWidth widths of "x" plus 9 of padding. With a 6 pixel "x"
		// that is 6*13+9 = 87, capped at maxWidth.
		int width = BrowserCanvas.textWidth(BrowserCanvas.bodyFont,
				(kind == 's') ? "x" : text);
		width *= (kind == 's') ? columnWidth : 1;
		width += 9;

		return Math.min(width, maxWidth);
	}

	/**
	 * Paints the item.
	 * 
	 * @param g
	 *            Graphics object
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param ht
	 *            available height used to center checkboxes
	 */
	public final void paint(Graphics g, int x, int y, int ht) {
		if (kind == 'h' || kind == 'i') {
			return;
		}

		// Inset by one pixel on each side, so the drawn box is 3 pixels smaller than the reported
		// size.
		int w = getWidth() - 1;
		int h = getHeight() - 1;

		x += 1;
		y += 1;
		w -= 2;
		h -= 2;

		int frontColor = 0x222222;
		int backColor = 0xf8f8f8;
		int backColorHigh = 0xCCCCCC;
		int borderColor = 0;

		if (kind == 'b' || kind == 'u' || kind == 'e') {
			backColor = 0xffffff;
		}
		if (kind == 's' || kind == '%') {
			borderColor = 0x555555;
		}

		if (kind == 'c') {
			// Centres the checkbox vertically in the available height ht. The offset stays in the
			// public field after painting.
			offset = ((ht - getHeight()) >> 1);

			y += offset;

			BrowserCanvas.drawButton(g, backColor, x, y, w, h, icon);

			// draw cross mark if marked
			if (marked) {
				int s = 2; // stroke
				x += s;
				y += s;
				w -= (s << 1);
				h -= (s << 1);

				g.setColor(frontColor);
				g.drawLine(x, y, x + w, y + h);
				g.drawLine(x + w, y, x, y + h);
			}
			return;
		} else if (kind == 'r') {
			int size = 8;
			// The 8 pixel circle is centred horizontally in w, and the same inset is used
			// vertically.
			int im = (w - size) >> 1;

			g.setColor(backColor);
			g.fillArc(x + im, y + im, size, size, 0, 360);
			g.setColor(borderColor);
			g.drawArc(x + im, y + im, size, size, 0, 360);

			if (marked) {
				int s = 2; // stroke

				g.setColor(frontColor);
				// The dot is inset by one pixel and 2 pixels smaller than the ring.
				g.fillArc(x + im + 1 + s - s, y + im + 1 + s - s, size - 2, size - 2, 0, 360);
			}
			return;
		}

		String str = text;
		// An empty value shows the hint in grey; a filled value is drawn in black.
		if (hint != null) {
			if (str == null || str.length() == 0) {
				str = hint;
				frontColor = 0x888888;
			} else {
				frontColor = 0;
			}
		}

		// Masks the value with one asterisk per character, so kind 'p' needs non-null text.
		if (kind == 'p') {
			str = "";
			for (int i = 0; i < text.length(); i++)
				str += "*";
		}

		if (kind == 'x' || kind == 'p' || kind == 'a' || kind == 's' || kind == '%') {
			if (kind != '%') {
				BrowserCanvas.drawButton(g,
						highlighted ? backColorHigh : backColor, x, y, w, h,
						icon);
			}
			x += 3;
			y += 3;
			w -= 6;
			h -= 6;
		}
		if (kind == 'b' || kind == 'u' || kind == 'e') {
			BrowserCanvas.drawFrame(g, x, y, w + 1, h);
			x += 3;
			y += 3;
			w -= 6;
			h -= 6;
		}

		g.setColor(frontColor);

		// clipRect only narrows the clip, so the caller's clip is saved here and restored at the
		// end.
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		g.clipRect(x, y, w + 1, h + 1);

		// A select shows its first checked value, or "..." when more than one is checked.
		if (kind == 's' && checked != null && values != null) {
			boolean selected = false;
			for (int i = 0; i < itemCount; i++) {
				if (checked[i / 50][i % 50]
						&& values[i / 50][i % 50] != null) {
					if (selected) {
						str = "...";
						break;
					}
					str = values[i / 50][i % 50];
					selected = true;
				}
			}
		}
		if (str != null) {
			// The truncated text is computed once and cached. Set wrappedText to null when the
			// text, selection or width changes, or the old string stays on screen.
			if (wrappedText == null) {
				wrappedText = BrowserCanvas.truncateText(BrowserCanvas.bodyFont,
						str, w, false);
			}
			BrowserCanvas.fillText(g,
					BrowserCanvas.bodyFont,
					wrappedText,
					(icon == null) ? x
							: x + icon.getWidth() + 3,
					y, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Only allows one item selection.
	 * 
	 * @param i
	 *            the selected item index
	 */
	public final void markChecked(int i) {
		// Single choice: every page is cleared, and then index i of the current page is checked.
		// Entries without a key stay unchecked.
		if (kind != 's' || checked == null || i < 0 || i >= checked[page].length) {
			return;
		}
		for (int j = 0; j < checked.length; j++) {
			checked[j] = new boolean[checked[j].length];
		}
		if (keys[page][i] != null) {
			checked[page][i] = true;
		}
	}

	/**
	 * Set the checked values for a select item;
	 * 
	 * @param sel
	 *            the array of selected values
	 */
	public final void setChecked(boolean[] sel) {
		// The caller's array becomes the current page's selection. It is kept by reference and
		// edited in place: entries without a key are set to false.
		if (kind != 's' || checked == null || sel.length > valueCount || keys.length <= page
				|| sel.length > checked[page].length) {
			return;
		}

		for (int i = 0; i < sel.length; i++)
			if (sel[i] && keys[page][i] == null) {
				sel[i] = false;
			}
		checked[page] = sel;
	}

	/**
	 * Gets a URL-encoded string containing all values of this item in the form
	 * "name=value1&name=value2&...."
	 * 
	 * @return the query string
	 */
	public final String buildQuery() {
		// Each checked option adds name=key; the key is sent, not the label. With nothing checked
		// the result is "". Kind 'o' never contributes.
		if (kind == 's') {
			String q = "";
			boolean first = true;
			for (int i = 0; i < itemCount; i++) {
				String key = keys[i / 50][i % 50];
				if (checked[i / 50][i % 50]) {
					if (!first) {
						q += "&";
					}
					first = false;
					q += BrowserCanvas.urlEncode(name, true, true)+"="+
							BrowserCanvas.urlEncode(key, true, true);
				}
			}
			return q;
		} else if (name != null && text != null && kind != 'o') {
			return BrowserCanvas.urlEncode(name, true, true)+"="+
						BrowserCanvas.urlEncode(text, true, true);
		} else {
			return "";
		}
	}

	/**
	 * Adds a value to this item's value list.
	 * 
	 * @param value
	 *            the value
	 */
	public final void addValue(String value, String key, boolean selected) {
		// After three low-memory warnings, further values are dropped.
		if (memoryWarnings == 3) {
			return;
		}
		// Below 1000 free bytes the canvas is told of state 0 and a warning is counted. The value
		// on that same call is still stored.
		if (Runtime.getRuntime().freeMemory() < 1000) {
			BrowserCanvas.instance.handleStateChange(0);
			memoryWarnings++;
		}

		if (value == null || key == null) {
			return;
		}

		if (kind == 's' && values != null && keys != null && checked != null
			&& valueCount < itemCount) {

			// The next free slot: valueCount 73 goes to row 1, index 23.
			int pg = (valueCount / 50);
			int i = valueCount % 50;

			values[pg][i] = value;
			keys[pg][i] = key;
			checked[pg][i] = selected;

			// For single choice, the shown page follows the selected value, so the list opens on
			// it.
			if (!multiSelect && selected) {
				page = pg;
			}

			// Counts two units per character of the value.
			charCount += (value.length()<<1);
			valueCount++;
			columnWidth = 13;
		}
	}

	/**
	 * Shows the select list.
	 * 
	 * @param bc
	 *            the canvas handling the list commands
	 * @param comingFrom
	 *            previous state
	 */
	public final void show(BrowserCanvas bc, int comingFrom) {
		// The list is built once and reused. It is MULTIPLE for multi-selects, EXCLUSIVE on
		// platforms 1 and 3, and IMPLICIT otherwise.
		if (optionList == null) {
			if (kind == 's' && multiSelect) {
				optionList = new OptionList(BrowserCanvas.getText(45),
						List.MULTIPLE, this);
			} else if (BrowserCanvas.platform == 1
						|| BrowserCanvas.platform == 3) {
				optionList = new OptionList(BrowserCanvas.getText(45),
						List.EXCLUSIVE, this);
			} else {
				optionList = new OptionList(BrowserCanvas.getText(45),
						List.IMPLICIT, this);
			}

			optionList.addCommand(BrowserCanvas.okCommand);
			optionList.addCommand(BrowserCanvas.backCommand);

			// The cycle command only appears when the values span more than one page.
			if (itemCount > 50) {
				optionList.addCommand(BrowserCanvas.cycleCommand);
			}

			BrowserCanvas.addExitCommand(optionList);
			optionList.setCommandListener(bc);
		}

		// Set only on compact displays when coming from state 8.
		bc.skipNextCommand = BrowserCanvas.compactDisplay && comingFrom == 8;
		bc.resultList = optionList;
		bc.keysEnabled = false;
		bc.display.setCurrent(bc);
		// Runs PageTask with state 14 after 10 ms, then every 50 ms.
		bc.timer.schedule(new PageTask(bc, 14), 10, 50);
	}
}
