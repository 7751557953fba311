/*
 * Renders a menu leaf in the search result list as its text, icon and tooltip, and blanks all
 * three for empty cells, so a reused cell never shows stale content.
 */
package cl.pelnorex.desktopfx.face;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * Cell of the list.
 *
 */
final class MenuLeafCell extends ListCell<MenuLeaf> {

	private MenuTreePane owner;

	MenuLeafCell(MenuTreePane owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected final void updateItem(MenuLeaf item, boolean empty) {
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

} // MenuLeafCell
