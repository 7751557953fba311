/*
 * A modal dialog that lists the user's page names and returns the one picked. Accept or a double
 * click stores the chosen name in selectedPage and hides the stage, Cancel clears it, and
 * choosePage reads it after showAndWait returns. Closing from the title bar leaves selectedPage
 * null, so the caller receives null.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog to select the user's page to open.
 */
final class OpenPageDialog extends Stage
{
	private final ListView<String> pageList;
	private final DesktopFace face;
	/**
	 * Written by the accept paths and by cancel, then read by choosePage once the dialog has
	 * closed.
	 */
	private String selectedPage;

	private OpenPageDialog(DesktopFace face)
	{
		super();
		if(face == null)
		{
			throw new NullPointerException("face is null");
		}
		this.face = face;
		// The list is fetched once at construction; a null or empty result leaves the list empty.
		List<String> pages = this.face.getDesktop().listObjectNames(AccessLevel.USER, ObjectType.PAGE, "");
		this.setResizable(false);
		this.setTitle(I18n.i18n("OpenPage"));
		this.initStyle(StageStyle.DECORATED);
		this.setOnShown((event) -> {
			this.centerOnOwner(event);
		});
		this.getIcons().add(this.face.getWindowIcon());
		this.initModality(Modality.APPLICATION_MODAL);
		// The primary stage is the owner, which centerOnOwner uses to place the dialog.
		this.initOwner(this.face.getDesktop().getPrimaryStage());
		Label label;
		VBox vbox = new VBox(10.0);
		vbox.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
		VBox vbox2 = new VBox(3.0);
		label = new Label(I18n.i18n("SelectPage"));
		vbox2.getChildren().add(label);
		this.pageList = new ListView<String>();
		this.pageList.setPrefHeight(120.0);
		this.pageList.setOnMouseClicked((event) -> {
			this.onListClicked(event);
		});
		VBox.setVgrow(this.pageList, Priority.ALWAYS);
		// Preselecting the first page lets Accept work at once; with no pages nothing is selected
		// and Accept only warns.
		if(pages != null && pages.size()>0)
		{
			this.pageList.setItems(FXCollections.observableArrayList(pages));
			this.pageList.getSelectionModel().selectFirst();
		}
		vbox2.getChildren().add(this.pageList);
		vbox.getChildren().add(vbox2);
		HBox hbox = new HBox(5.0);
		hbox.setAlignment(Pos.CENTER_RIGHT);
		Button button = new Button(I18n.i18n("Accept"));
		button.setDefaultButton(true);
		button.setOnAction((event) -> {
			this.onAccept(event);
		});
		button.setDefaultButton(true);
		button.setMinWidth(70.0);
		hbox.getChildren().add(button);
		button = new Button(I18n.i18n("Cancel"));
		button.setOnAction((event) -> {
			this.onCancel(event);
		});
		button.setCancelButton(true);
		button.setMinWidth(70.0);
		hbox.getChildren().add(button);
		vbox.getChildren().add(hbox);
		this.setScene(new Scene(vbox));
		this.sizeToScene();
	}

	private void centerOnOwner(WindowEvent event)
	{
		Window owner = this.getOwner();
		if(owner != null)
		{
			this.setX(owner.getX() + ((owner.getWidth() - this.getWidth()) / 2.0));
			this.setY(owner.getY() + ((owner.getHeight() - this.getHeight()) / 2.0));
		}
	}

	private void onAccept(ActionEvent event)
	{
		int index;
		// The index is checked against both bounds, because no selection gives -1.
		if((index = this.pageList.getSelectionModel().getSelectedIndex()) >= 0 && index < this.pageList.getItems().size())
		{
			this.selectedPage = this.pageList.getItems().get(index);
			this.hide();
		}
		else
		{
			String message = I18n.i18n("MissingSelPage");
			String title = I18n.i18n("OpenPageError");
			// The warning leaves the dialog open so the user can still pick a page or cancel.
			this.face.showWarning(message, title);
		}
	}

	private void onListClicked(MouseEvent event)
	{
		// Single clicks only move the selection; a double click accepts whatever row is selected
		// at that moment.
		if(event.getClickCount()>=2)
		{
			int index;
			if((index = this.pageList.getSelectionModel().getSelectedIndex()) >= 0 && index < this.pageList.getItems().size())
			{
				this.selectedPage = this.pageList.getItems().get(index);
				this.hide();
			}
		}
	}

	private void onCancel(ActionEvent event)
	{
		// Cleared explicitly so choosePage returns null after a cancel.
		this.selectedPage = null;
		this.hide();
	}

	/**
	 * Shows a dialog to select the user's page to open.<br>
	 * @param face - the face object.
	 * @return the page name selected.<br>
	 *   null if no page selected.<br>
	 */
	static String choosePage(DesktopFace face)
	{
		OpenPageDialog dialog = new OpenPageDialog(face);
		dialog.showAndWait();
		// Null when the user cancelled, closed the window or accepted nothing.
		return dialog.selectedPage;
	}
}
