/*
 * Renders each tree entry, menu or leaf alike, as its text, icon and tooltip; null or empty cells
 * get all three cleared, because the view reuses cells while scrolling.
 */
package cl.pelnorex.desktopfx.face;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

/**
 * Cell of the tree.
 *
 */
final class MenuTreeCell extends TreeCell<TreeEntry> {

	private MenuTreePane owner;

	MenuTreeCell(MenuTreePane owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected final void updateItem(TreeEntry item, boolean empty) {
		super.updateItem(item, empty);
		if (item == null || empty) {
			setText(null);
			setGraphic(null);
			setTooltip(null);
			return;
		}

		setText(item.getText());
		setGraphic(new ImageView(item.getImage()));
		setTooltip(new Tooltip(item.getToolTip()));
	} // updateItem

} // MenuTreeCell
