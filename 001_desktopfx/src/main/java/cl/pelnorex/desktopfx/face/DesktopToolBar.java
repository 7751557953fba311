/*
 * Tool bar with no padding and a minimum height of 28.
 */
package cl.pelnorex.desktopfx.face;

import javafx.geometry.Insets;
import javafx.scene.control.ToolBar;

final class DesktopToolBar extends ToolBar {
	DesktopToolBar() {
		setPadding(Insets.EMPTY);
		setMinHeight(28);
	}
}
