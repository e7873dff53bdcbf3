/*
 * Fills a choice list from the owner's current page of up to 50 values, clearing old entries first
 * and copying the checked flags as selections.
 */
import javax.microedition.lcdui.List;

public final class OptionList extends List {

	public UiItem owner;

	public OptionList(String title, int type, UiItem owner) {
		super(title, type);
		this.owner = owner;
	}

	public final void populate() {
		if (owner == null || owner.values == null || owner.checked == null || owner.checked.length <= owner.page)
			return;
		for (int i = size() - 1; i >= 0; i--)
			delete(i);

		for (int i = 0, len = owner.checked[owner.page].length; i < len; i++) {
			String val = owner.values[owner.page][i];
			if (val != null) {
				int idx = append(val, null);
				if (owner.multiSelect || owner.checked[owner.page][i])
					setSelectedIndex(idx, owner.checked[owner.page][i]);
			}
		}

		// Single-choice lists with more than 50 values get one extra entry after the page.
		if (!owner.multiSelect && owner.itemCount > 50)
			append(BrowserCanvas.getText(98) + "...", null);
	}
}
