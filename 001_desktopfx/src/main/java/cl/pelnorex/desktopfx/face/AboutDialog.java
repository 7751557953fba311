package cl.pelnorex.desktopfx.face;

import static cl.pelnorex.desktopfx.i18n.I18n.i18n;

import cl.pelnorex.desktopfx.app.Common;
import cl.pelnorex.desktopfx.core.DesktopLicense;
import cl.pelnorex.desktopfx.core.DesktopUser;

import java.text.DateFormat;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Modal dialog for about command.
 */
final class AboutDialog extends Stage {

    /**
     * Creates an about dialog.
     */
    private AboutDialog(DesktopFace face) {
        // Initialize
        if (face == null) {
            // The face is checked first because every later section reads data through it.
            throw new NullPointerException("face is null");
        }
        setResizable(false);
        setTitle(i18n("AboutTitle"));
        initStyle(StageStyle.DECORATED);
        // Centring waits for the shown event because the dialog's own width and height are not
        // final until the stage is displayed.
        setOnShown((WindowEvent e) -> centerOnOwner(e));

        // Set window icon, modality and owner
        getIcons().add(face.getWindowIcon());
        // JavaFX only accepts modality and owner before the stage is first shown.
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is open.
        initModality(Modality.APPLICATION_MODAL);
        initOwner(face.getDesktop().getPrimaryStage());

        // About content
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(10, 10, 10, 10));
        // Together with sizeToScene, this preferred width decides the final width of the
        // non-resizable window.
        vbox.setPrefWidth(520);
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);

        // Desktop FX name/version
        TextField txt = new TextField();
        String ver = Common.getVersion();
        txt.setText("Example DesktopFX (" + ver + ")");
        txt.setFocusTraversable(false);
        txt.setAlignment(Pos.CENTER);
        txt.setEditable(false);
        GridPane.setColumnSpan(txt, 2);
        grid.add(txt, 0, 0);

        // Copyright
        txt = new TextField();
        txt.setText(i18n("Copyright"));
        txt.setFocusTraversable(false);
        txt.setAlignment(Pos.CENTER);
        txt.setEditable(false);
        GridPane.setColumnSpan(txt, 2);
        grid.add(txt, 0, 1);

        // Separator
        Separator sep = new Separator();
        GridPane.setColumnSpan(sep, 2);
        grid.add(sep, 0, 2);

        // Licensee information
        DesktopLicense license = face.getDesktop().getLicense();
        txt = new TextField();
        txt.setText(license.getCompany());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        // Hgrow lets the value column take all width left over after the labels. This keeps long
        // values, such as addresses, as readable as the 520-pixel width allows.
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 3);
        Label lab = new Label(i18n("NameOfLicensee"));
        // Linking the label to its field ties them together for mnemonics and accessibility tools.
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 3);
        txt = new TextField();
        // The expiration value is read as epoch milliseconds. It is formatted in the default
        // locale's FULL date style, which usually includes the weekday, day, month and year.
        txt.setText(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(license.getExpiration())));
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 4);
        lab = new Label(i18n("LicenseValidUntil"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 4);

        // Separator
        sep = new Separator();
        GridPane.setColumnSpan(sep, 2);
        grid.add(sep, 0, 5);

        // User information
        DesktopUser user = face.getUser();
        txt = new TextField();
        txt.setText(user.getCode());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 6);
        lab = new Label(i18n("UserName"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 6);
        txt = new TextField();
        // The profile code is turned into text with String.valueOf, because setText only accepts a
        // String.
        txt.setText(String.valueOf(user.getProfileCode()));
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 7);
        lab = new Label(i18n("UserProfile"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 7);

        // Station information
        txt = new TextField();
        txt.setText(face.getDesktop().getStation().getName());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 8);
        lab = new Label(i18n("StationName"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 8);

        // Separator
        sep = new Separator();
        GridPane.setColumnSpan(sep, 2);
        grid.add(sep, 0, 9);

        // Codebase
        txt = new TextField();
        // The codebase is shown through toString, so its text appears exactly as that object
        // prints itself.
        txt.setText(face.getDesktop().getCodebase().toString());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 10);
        lab = new Label(i18n("SourceAddress"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 10);

        // Secure codebase
        txt = new TextField();
        txt.setText(face.getDesktop().getSecureCodebase().toString());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 11);
        lab = new Label(i18n("SecureAddress"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 11);

        // Environ name as source name
        txt = new TextField();
        txt.setText(face.getDesktop().getServerEnvironName());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 12);
        lab = new Label(i18n("SourceName"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 12);

        // Separator
        sep = new Separator();
        GridPane.setColumnSpan(sep, 2);
        grid.add(sep, 0, 13);

        // JavaFX version
        txt = new TextField();
        txt.setText(Common.getJavaFxVersion());
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 14);
        lab = new Label(i18n("JavaVersion"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 14);

        // JVM location
        txt = new TextField();
        // The java.home system property gives the installation directory of the JVM running the
        // desktop.
        txt.setText(System.getProperty("java.home"));
        txt.setFocusTraversable(false);
        txt.setEditable(false);
        GridPane.setHgrow(txt, Priority.ALWAYS);
        grid.add(txt, 1, 15);
        lab = new Label(i18n("JavaHome"));
        lab.setLabelFor(txt);
        GridPane.setHalignment(lab, HPos.RIGHT);
        grid.add(lab, 0, 15);
        vbox.getChildren().add(grid);

        // Dialog buttons
        HBox buttons = new HBox(5);
        buttons.setAlignment(Pos.CENTER);
        Button accept = new Button(i18n("Accept"));
        accept.setOnAction((ActionEvent e) -> hide());
        accept.setDefaultButton(true);
        // Marking Accept as both default and cancel button lets both Enter and Escape close the
        // dialog.
        accept.setCancelButton(true);
        accept.setMinWidth(70);
        buttons.getChildren().add(accept);
        vbox.getChildren().add(buttons);

        // Finish
        setScene(new Scene(vbox));
        // The stage size is computed from the scene's preferred size, which comes from the
        // 520-pixel width and the grid's rows.
        sizeToScene();
    }

    /**
     * Sets the dialog at the center of the parent window.
     */
    private void centerOnOwner(WindowEvent e) {
        Window owner = getOwner();
        // With no owner, the window keeps the position JavaFX gave it.
        if (owner != null) {
            // The dialog is centred over the owner. For example, an owner at x=100 with width 800
            // and a dialog 520 wide gives x = 100 + (800 - 520) / 2 = 240.
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2.0);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2.0);
        }
    }

    /**
     * Shows an about dialog linked to the specified face.
     */
    static void show(DesktopFace face) {
        AboutDialog dialog = new AboutDialog(face);
        // showAndWait blocks the caller until hide is called from the Accept button or the window
        // is closed. JavaFX requires it to run on the FX application thread.
        dialog.showAndWait();
    }
}
