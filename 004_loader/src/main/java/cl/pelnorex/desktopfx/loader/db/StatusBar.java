/*
 * Shows a horizontal status line with the loader version, followed by the connection's user,
 * catalog, schema and JDBC URL. Vertical separators divide the labels, and each label has a
 * translated tooltip. The version is set once in the constructor. The other four labels are filled
 * or cleared by setConnection.
 */
package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.sql.SQLException;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

final class StatusBar extends HBox {

	private final Label userLabel;
	private final Label catalogLabel;
	private final Label schemaLabel;
	private final Label urlLabel;

	StatusBar() {
		Label aboutLabel = new Label(AppUtil.version());
		aboutLabel.setTooltip(new Tooltip(I18n.translate("LoaderVersion")));
		aboutLabel.setPadding(new Insets(2));
		getChildren().add(aboutLabel);

		getChildren().add(new Separator(Orientation.VERTICAL));

		userLabel = new Label();
		userLabel.setTooltip(new Tooltip(I18n.translate("ConUserName")));
		userLabel.setPadding(new Insets(2));
		getChildren().add(userLabel);

		getChildren().add(new Separator(Orientation.VERTICAL));

		catalogLabel = new Label();
		catalogLabel.setTooltip(new Tooltip(I18n.translate("CatName")));
		catalogLabel.setPadding(new Insets(2));
		getChildren().add(catalogLabel);

		getChildren().add(new Separator(Orientation.VERTICAL));

		schemaLabel = new Label();
		schemaLabel.setTooltip(new Tooltip(I18n.translate("SchName")));
		schemaLabel.setPadding(new Insets(2));
		getChildren().add(schemaLabel);

		getChildren().add(new Separator(Orientation.VERTICAL));

		urlLabel = new Label();
		urlLabel.setTooltip(new Tooltip(I18n.translate("JdbcURL")));
		urlLabel.setPadding(new Insets(2));
		getChildren().add(urlLabel);
	}

	/**
	 * Passing null clears all four labels. Otherwise the labels are filled in order: user, current
	 * catalog, current schema, URL. If currentCatalog or currentSchema throws SQLException, it
	 * reaches the caller, and the user label (and the catalog label, if the schema call failed)
	 * already shows the new connection's values.
	 */
	final void setConnection(DatabaseType dbt) throws SQLException {
		if (dbt == null) {
			userLabel.setText(null);
			catalogLabel.setText(null);
			schemaLabel.setText(null);
			urlLabel.setText(null);
		} else {
			userLabel.setText(dbt.getUser());
			catalogLabel.setText(dbt.currentCatalog());
			schemaLabel.setText(dbt.currentSchema());
			urlLabel.setText(dbt.getUrl());
		}
	}

}
