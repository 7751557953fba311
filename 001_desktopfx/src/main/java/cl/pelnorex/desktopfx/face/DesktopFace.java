/*
 * Builds the desktop's main window and runs its login and logout cycle. A full-size stack pane
 * holds the frame, which is a border pane with the menu and tool bars on top, a split pane in the
 * centre and a status bar at the foot. Modal pages and the active plugin are stacked above the
 * frame, and the login box is laid over everything. Boolean and enum properties drive listeners
 * that add and remove the bars and the tree menu. After a login, a saved FaceState restores the
 * layout, and logoutSession can save that layout again before it tears the window down. Plugins
 * are opened through openPlugin, which resolves "@" aliases, and showPlugin then places each one
 * in a page window.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.DesktopCore;
import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.ImageCache;
import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.core.ModalEvent;
import cl.pelnorex.desktopfx.core.ServerMulticast;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;
import cl.pelnorex.desktopfx.jfx.DialogOption;
import cl.pelnorex.desktopfx.jfx.DialogType;
import cl.pelnorex.desktopfx.state.FaceState;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public final class DesktopFace extends AnchorPane {
	private final EventHandler<? super MouseEvent> mouseFilter;
	/**
	 * One PluginLocation per resolved plugin name, created on first use in openPlugin; the shown
	 * code only ever adds entries.
	 */
	private final Map<String, PluginLocation> pluginGroups;
	private final InactivityTimer activityMonitor;
	private final StageTaskHost menus;
	/**
	 * Set by compareAndSet in lockDesktop so that only one unlock prompt runs at a time, even if
	 * several lock checks are queued.
	 */
	private final AtomicBoolean lockPending;
	private final Stage stage;
	private final DesktopToolBar statusBar;
	private final SplitPane splitPane;
	private final AnchorPane contentPane;
	private final TreeWindow detailPane;
	private final BorderPane frame;
	/**
	 * Layer stack: after a logout it holds only the frame; modal DesktopPages and the active
	 * plugin are pushed above it, and topPage scans it from the top down.
	 */
	private final StackPane stackPane;
	private final DesktopCore desktop;
	private final DesktopMenuBar contextMenus;
	private final VBox topBar;
	private final VBox loginBox;
	private Background background;
	private PluginTaskPane activePlugin;
	/**
	 * Fraction of the split width given to the tree menu; it is saved before the menu leaves the
	 * split pane and reapplied when the menu is added back.
	 */
	private double dividerPosition;
	private LoginPanel loginBar;
	/**
	 * HIDDEN shows no tree menu, ATTACHED puts it inside the split pane, and DISPLAYED floats it
	 * in detailPane over the content.
	 */
	final ObjectProperty<PanelVisibility> modeProperty;
	final ObjectProperty<PanelPosition> positionProperty;
	final BooleanProperty statusBarVisibleProperty;
	final BooleanProperty menuBarVisibleProperty;
	final BooleanProperty toolBarVisibleProperty;
	final BooleanProperty webServiceLoggingProperty;
	private BooleanProperty traceOptionProperty;
	final DetachedWindows detachedPages;
	final PageArea pageArea;
	final TaskToolBar toolBar;
	final MenuTreePane treeMenu;

	/**
	 * All bars start hidden and the frame starts disabled; they only appear once a login applies
	 * its state through the listeners wired here.
	 */
	public DesktopFace(final DesktopCore desktop, final Stage primaryStage) throws Exception {
		if (desktop == null) {
			throw new NullPointerException("desktop is null");
		}
		if (primaryStage == null) {
			throw new NullPointerException("primaryStage is null");
		}
		this.desktop = desktop;
		this.stage = primaryStage;
		this.pluginGroups = new HashMap<>();
		this.detachedPages = new DetachedWindows(this);
		this.menus = new StageTaskHost(primaryStage, this.detachedPages);
		// The stylesheet is looked up next to this class, and construction fails if it is missing.
		URL url = this.getClass().getResource("faceStyles.css");
		if (url == null) {
			throw new NullPointerException("could not locate faceStyles.css");
		}
		this.getStylesheets().add(url.toExternalForm());
		this.modeProperty = new SimpleObjectProperty<>(PanelVisibility.HIDDEN);
		this.positionProperty = new SimpleObjectProperty<>(PanelPosition.BOTTOM);
		this.menuBarVisibleProperty = new SimpleBooleanProperty(false);
		this.toolBarVisibleProperty = new SimpleBooleanProperty(false);
		this.statusBarVisibleProperty = new SimpleBooleanProperty(false);
		this.webServiceLoggingProperty = new SimpleBooleanProperty(false);
		this.traceOptionProperty = new SimpleBooleanProperty(false);
		this.stackPane = new StackPane();

		// Ajuste del stack pane (se pone al tamaño de todo lo que cubre el stage)
		AnchorPane.setTopAnchor(this.stackPane, 0.0);
		// Anchoring all four sides makes the stack, and every layer pushed into it, fill the whole
		// face.
		AnchorPane.setRightAnchor(this.stackPane, 0.0);
		AnchorPane.setBottomAnchor(this.stackPane, 0.0);
		AnchorPane.setLeftAnchor(this.stackPane, 0.0);

		// El frame principal, deshabilitado hasta el login
		this.frame = new BorderPane();
		this.frame.setDisable(true);

		// Barra superior (menu y herramientas)
		this.topBar = new VBox();
		this.contextMenus = new DesktopMenuBar(this);
		this.toolBar = new TaskToolBar(this);
		this.frame.setTop(this.topBar);

		// Split pane intermedio, tamaño completo
		this.contentPane = new AnchorPane();
		this.detailPane = new TreeWindow(this);
		// No right anchor, so the floating panel keeps its own width and the content stays visible
		// to its right.
		AnchorPane.setTopAnchor(this.detailPane, 0.0);
		AnchorPane.setLeftAnchor(this.detailPane, 0.0);
		AnchorPane.setBottomAnchor(this.detailPane, 0.0);
		this.treeMenu = new MenuTreePane(this);
		this.splitPane = new SplitPane();
		AnchorPane.setTopAnchor(this.splitPane, 0.0);
		AnchorPane.setRightAnchor(this.splitPane, 0.0);
		AnchorPane.setBottomAnchor(this.splitPane, 0.0);
		AnchorPane.setLeftAnchor(this.splitPane, 0.0);
		// 0.2 gives the tree menu 20% of the split width, for example 200 px of a 1000 px window.
		this.dividerPosition = 0.2;
		this.splitPane.setDividerPosition(0, this.dividerPosition);
		// Place holder for the Page area, the menu is inserted/removed on demand
		this.pageArea = new PageArea(this);
		this.splitPane.getItems().add(this.pageArea);
		this.contentPane.getChildren().add(this.splitPane);
		this.frame.setCenter(this.contentPane);

		// Barra de estado al pie (se agrega/quita segun lo que corresponde)
		this.statusBar = new DesktopToolBar();

		// Prepara la pagina y el login para mostrarlos segun el estado...
		this.stackPane.getChildren().add(this.frame);
		this.getChildren().add(this.stackPane);

		// Crea el window/procedure panel de login
		this.loginBox = new VBox();
		AnchorPane.setTopAnchor(this.loginBox, 0.0);
		AnchorPane.setRightAnchor(this.loginBox, 0.0);
		AnchorPane.setBottomAnchor(this.loginBox, 0.0);
		AnchorPane.setLeftAnchor(this.loginBox, 0.0);
		this.loginBox.setAlignment(Pos.CENTER);
		this.loginBox.setFillWidth(false);
		this.loginBar = new LoginPanel(this);
		this.loginBar.setLoginHandler((ActionEvent event) -> {
			this.onLoginAction(event);
		});
		this.loginBar.setExitHandler((ActionEvent event) -> {
			// Hiding the stage does not fire a close request, so the exit button skips
			// onCloseRequest and its confirmation.
			primaryStage.hide();
		});
		this.loginBox.getChildren().add(this.loginBar);
		// Some context menu at many levels, called from a right-click
		this.toolBar.setContextMenu(this.contextMenus.getContextMenu());
		this.splitPane.setContextMenu(this.contextMenus.getContextMenu());
		this.statusBar.setContextMenu(this.contextMenus.getContextMenu());

		// Crea los filtros que permitiran ocultar el menu cuando se le da
		// click a otro lado. Los filtros están encadenados solo cuando
		// se muestra el treeWindow.
		this.mouseFilter = (MouseEvent event) -> {
			this.hideMenuOnOutsideClick(event);
		};

		// Redimensiona los componentes al activar el panel de navegacion
		this.modeProperty.addListener((value, oldValue, newValue) -> {
			if (oldValue != newValue) {
				boolean visible = false;
				ObservableList<javafx.scene.Node> items = this.splitPane.getItems();
				ObservableList<javafx.scene.Node> children = this.contentPane.getChildren();
				if (items.contains(this.treeMenu)) {
					// Read before the removal, because once the menu is gone the split pane has no
					// divider and currentDividerPosition would fall back to 0.2.
					this.dividerPosition = this.currentDividerPosition();
					items.remove(this.treeMenu);
				}
				if (children.contains(this.detailPane)) {
					// Clearing the centre detaches treeMenu, since a node can have only one parent
					// and ATTACHED puts it into the split items.
					this.detailPane.setCenter(null);
					children.remove(this.detailPane);
					this.removeEventFilter(MouseEvent.MOUSE_PRESSED, this.mouseFilter);
				}
				if (newValue == PanelVisibility.ATTACHED) {
					if (!items.contains(this.treeMenu)) {
						visible = true;
						items.add(0, this.treeMenu);
						// Deferred with runLater so the position is set after the split pane has
						// taken in the new item and its divider.
						Platform.runLater(() -> {
							this.splitPane.setDividerPosition(0, this.dividerPosition);
						});
					}
				} else if (newValue == PanelVisibility.DISPLAYED) {
					if (!children.contains(this.detailPane)) {
						this.detailPane.setCenter(this.treeMenu);
						children.add(this.detailPane);
						// The filter is active only while the overlay is shown, so a press
						// anywhere else can close it.
						this.addEventFilter(MouseEvent.MOUSE_PRESSED, this.mouseFilter);
					}
				}
				// visible is true only when the menu was just attached to the split pane.
				this.treeMenu.resetSearch(visible);
			}
		});

		// Hace visible o invisible la barra de menu
		this.menuBarVisibleProperty.addListener((value, oldValue, newValue) -> {
			Boolean flag = newValue;
			ObservableList<javafx.scene.Node> children = this.topBar.getChildren();
			if (flag) {
				if (!children.contains(this.contextMenus)) {
					// Inserted at index 0 so the menu bar always sits above the tool bar, which is
					// appended at the end.
					children.add(0, this.contextMenus);
				}
			} else {
				if (children.contains(this.contextMenus)) {
					children.remove(this.contextMenus);
				}
			}
		});

		// Hace visible o invisible la barra de herramientas
		this.toolBarVisibleProperty.addListener((value, oldValue, newValue) -> {
			Boolean flag = newValue;
			ObservableList<javafx.scene.Node> children = this.topBar.getChildren();
			if (flag) {
				if (!children.contains(this.toolBar)) {
					children.add(this.toolBar);
				}
			} else {
				if (children.contains(this.toolBar)) {
					children.remove(this.toolBar);
				}
			}
		});

		// Hace visible o invisible la barra de estado (statusBar)
		this.statusBarVisibleProperty.addListener((value, oldValue, newValue) -> {
			Boolean flag = newValue;
			// A null value is treated as hidden.
			if (flag == null || !flag) {
				this.frame.setBottom(null);
			} else {
				this.frame.setBottom(this.statusBar);
			}
		});

		// Activa el log de web services
		this.webServiceLoggingProperty.addListener((value, oldValue, newValue) -> {
			Boolean flag = newValue;
			if (flag != null && flag) {
				// INFO turns web-service logging on; any other value switches it OFF.
				this.desktop.setWebServiceLoggerLevel(Level.INFO);
			} else {
				this.desktop.setWebServiceLoggerLevel(Level.OFF);
			}
		});

		// Confirma el cierre de sesion al cerrar la ventana principal
		this.lockPending = new AtomicBoolean(false);
		this.activityMonitor = new InactivityTimer(this);
		// Consuming the event keeps the window open when the user cancels the logout.
		primaryStage.setOnCloseRequest((WindowEvent event) -> {
			this.onCloseRequest(event); // Abort if user click NO or CANCEL
		});
	}

	/**
	 * Fires a synthetic close request, so closing from code goes through the same confirmation as
	 * the window's close button.
	 */
	final void requestClose() {
		this.stage.fireEvent(new WindowEvent(this.stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	private void onCloseRequest(final WindowEvent event) {
		if (!this.logoutSession(true)) {
			event.consume();
		}
	}

	/**
	 * Converts detailPane's local bounds into scene coordinates and tests the press position
	 * against them. A press outside sets HIDDEN, which also removes this filter, and the press is
	 * consumed so it does not also reach the node underneath.
	 */
	private void hideMenuOnOutsideClick(final MouseEvent event) {
		if (this.contentPane.getChildren().contains(this.detailPane)) {
			Bounds bounds = this.detailPane.getBoundsInLocal();
			if (!this.detailPane.localToScene(bounds).contains(event.getSceneX(), event.getSceneY())) {
				this.modeProperty.set(PanelVisibility.HIDDEN);
				event.consume();
			}
		}
	}

	/**
	 * Auto-login skips the login panel entirely; any failure shows the error and hides the stage.
	 */
	public final void performLogin() {
		try {
			if (this.desktop.tryAutoLogin()) {
				this.applyLoginState();
			} else {
				this.showLogin(true);
			}
		} catch (Throwable any) {
			Dialog.showError(this, any);
			this.stage.hide();
		}
	}

	/**
	 * confirm=false is the forced path used by publish: no dialog is shown, and errors are logged
	 * instead of being displayed.
	 */
	final void showLogin(final boolean confirm) {
		try {
			// The window is restored first so that the confirmation dialog and the login panel can
			// be seen.
			if (this.stage.isIconified()) {
				this.stage.setIconified(false);
			}
			if (!this.logoutSession(confirm)) {
				return;
			}
			this.frame.setDisable(true);
			this.loginBar.reset();
			ObservableList<javafx.scene.Node> nodes = this.getChildren();
			// Guards against adding loginBox twice, which JavaFX rejects as a duplicate child.
			if (nodes.contains(this.loginBox)) {
				return;
			}
			nodes.add(this.loginBox);
		} catch (Throwable any) {
			if (confirm) {
				Dialog.showError(this, any);
			} else {
				Log.severe(any, any.toString());
			}
			this.stage.hide();
		}
	}

	private void onLoginAction(final ActionEvent event) {
		try {
			this.applyLoginState();
		} catch (Throwable any) {
			Dialog.showError(this, any);
			this.stage.hide();
		}
	}

	/**
	 * Order matters: enable the frame and drop the login box, restore the layout properties,
	 * restore the tree, tool bar, pages and detached windows, then start the inactivity timer and
	 * autoStart.
	 */
	private void applyLoginState() throws Exception {
		boolean kiosk;
		DesktopUser user = this.desktop.getUser();
		LoginType loginType = user.getLoginType();
		// Kiosk sessions default to showing no menu bar and no tool bar.
		kiosk = (loginType == LoginType.KIOSK ? true : false);
		this.frame.setDisable(false);
		this.loginBar.reset();
		this.getChildren().remove(this.loginBox);
		Log.info(I18n.i18n("LoginUserProfType", user.getCode(), user.getProfileCode(), loginType));

		FaceState faceState = null;
		// Saved state is used only for NORMAL logins; every other login type starts from the
		// defaults.
		if (loginType == LoginType.NORMAL) {
			Object state = this.desktop.getLoginState();
			if (state instanceof FaceState) {
				faceState = (FaceState)state;
			}
		}
		if (faceState == null) {
			faceState = new FaceState();
			faceState.dividerPosition = 0.2;
			faceState.menuBarVisible = !kiosk;
			faceState.toolBarVisible = !kiosk;
		}

		// Set before modeProperty changes, so the ATTACHED listener's deferred setDividerPosition
		// uses the restored value.
		this.dividerPosition = faceState.dividerPosition;
		this.menuBarVisibleProperty.set(faceState.menuBarVisible);
		this.toolBarVisibleProperty.set(faceState.toolBarVisible);
		String treeMenuState = faceState.treeMenuState;
		// The name comes from name() at logout; fromName falls back to HIDDEN.
		this.modeProperty.set(PanelVisibility.fromName(treeMenuState, PanelVisibility.HIDDEN));
		this.statusBarVisibleProperty.set(faceState.statusBarVisible);

		this.treeMenu.reload();
		this.toolBar.restoreState(faceState.toolBarState);
		this.pageArea.restoreState(faceState.pageStackState);
		this.detachedPages.restoreState(faceState.detachedState);

		this.pageArea.requestFocus();

		// A value of zero or less means no timeout was saved, so the timer's own maximum is used
		// instead.
		int maxMinutes = faceState.maxInactivityTime;
		if (maxMinutes <= 0) {
			maxMinutes = this.activityMonitor.getMaxInactivity();
		}
		this.activityMonitor.start(maxMinutes);
		this.treeMenu.autoStart();
	}

	/**
	 * Returns false only when the user cancels. Otherwise it tears the window down whether or not
	 * a session was active, and errors while logging out are logged without stopping the teardown.
	 * State is saved only when a NORMAL user answers YES.
	 */
	private boolean logoutSession(final boolean confirm) {
		if (this.desktop.isLogin()) {
			try {
				boolean save = false;
				DesktopFace thisFace = this;
				DesktopUser user = thisFace.desktop.getUser();
				LoginType loginType = user.getLoginType();
				if (confirm) {
					if (loginType == LoginType.NORMAL) {
						DialogAction action = Dialog.showConfirm(thisFace, I18n.i18n("SaveConf"), I18n.i18n("CloseSession"), DialogOption.YES_NO_CANCEL);
						// Dismissing the dialog (CLOSE) counts as CANCEL.
						if (action == DialogAction.CANCEL || action == DialogAction.CLOSE) {
							return false;
						}
						save = (action == DialogAction.YES);
					} else {
						// Non-normal sessions get a plain yes/no choice, with no option to save.
						DialogAction action = Dialog.showConfirm(thisFace, I18n.i18n("AskClose"), I18n.i18n("CloseSession"), DialogOption.YES_NO);
						if (action == DialogAction.NO || action == DialogAction.CLOSE) {
							return false;
						}
					}
				}

				// Registra el cierre de sesion
				Log.info(I18n.i18n("LogoutUserProfType", user.getCode(), user.getProfileCode(), loginType));

				FaceState faceState = null;
				if (save) {
					faceState = new FaceState();
					faceState.stageX = thisFace.stage.getX();
					faceState.stageY = thisFace.stage.getY();
					faceState.stageWidth = thisFace.stage.getWidth();
					faceState.stageHeight = thisFace.stage.getHeight();
					faceState.menuBarVisible = thisFace.menuBarVisibleProperty.get();
					faceState.toolBarVisible = thisFace.toolBarVisibleProperty.get();
					faceState.treeMenuState = thisFace.modeProperty.get().name();
					faceState.statusBarVisible = thisFace.statusBarVisibleProperty.get();
					faceState.toolBarState = thisFace.toolBar.saveState();
					faceState.pageStackState = thisFace.pageArea.saveState();
					faceState.detachedState = thisFace.detachedPages.saveState();
					// Read here, before the mode is reset to HIDDEN below, because that reset
					// removes the tree menu and its divider.
					faceState.dividerPosition = thisFace.currentDividerPosition();
					faceState.maxInactivityTime = thisFace.activityMonitor.getTimeoutMinutes();
				}
				thisFace.desktop.logout(faceState);
			} catch (Throwable any) {
				Log.severe(any, "Error saving login state");
			}
		}

		// Termina y elimina cualquier ventana de plugin dentro del logout
		DesktopFace thisFace = this;
		ObservableList<javafx.scene.Node> children = thisFace.stackPane.getChildren();
		// Tasks in the modal pages are ended before clear() drops those pages from the stack.
		for (javafx.scene.Node each : children) {
			Node next = each;
			if (next instanceof DesktopPage) {
				((DesktopPage)next).terminateTasks(); // Cierra cada plugin pane pendiente
			}
		}

		// Hides all modal windows and other tasks
		children.clear();
		// The frame goes back in as the only layer.
		children.add(thisFace.frame);

		// Finish detached pages/windows
		this.detachedPages.terminate();
		this.pageArea.closeAllPages();

		// Reset the tool bar and tree menu
		this.toolBar.clear();
		this.treeMenu.clear();

		// Reset property values
		this.modeProperty.set(PanelVisibility.HIDDEN);
		this.positionProperty.set(PanelPosition.HIDDEN);
		this.menuBarVisibleProperty.set(false);
		this.toolBarVisibleProperty.set(false);
		this.statusBarVisibleProperty.set(false);

		// Turn off native tracing
		this.desktop.netServerTracing().set(false);
		this.desktop.netSwitchTracing().set(false);
		this.webServiceLoggingProperty.set(false);
		this.traceOptionProperty.set(false);

		// Stopping the timer means no lock prompt fires while nobody is logged in.
		this.activityMonitor.stop();
		return true;
	}

	/**
	 * Falls back to 0.2 when the split pane has no divider, that is, when the tree menu is not
	 * among its items.
	 */
	private double currentDividerPosition() {
		double[] positions = this.splitPane.getDividerPositions();
		if (positions != null && positions.length > 0) {
			return positions[0];
		}
		return 0.2;
	}

	/**
	 * Non-modal pages are ignored; a modal page that is not in the stack throws.
	 */
	final void removeModalPage(final DesktopPage modal) {
		if (modal.isModal()) {
			if (!this.stackPane.getChildren().remove(modal)) {
				throw new IllegalStateException("Plugin page is not in modal stack");
			}
		}
	}

	/**
	 * Applies to every child of the stack, the frame included.
	 */
	private void setModalPagesVisible(final boolean visible) {
		ObservableList<javafx.scene.Node> children = this.stackPane.getChildren();
		for (javafx.scene.Node each : children) {
			each.setVisible(visible);
		}
	}

	/**
	 * Returns the topmost DesktopPage in the stack, otherwise the page area's active page, which
	 * may be null.
	 */
	final DesktopPage topPage() {
		ObservableList<javafx.scene.Node> children = this.stackPane.getChildren();
		for (int i = children.size() - 1; i >= 0; i--) {
			Node node = children.get(i);
			if (node instanceof DesktopPage) {
				return (DesktopPage)node;
			}
		}
		return this.pageArea.getActivePage();
	}

	/**
	 * The sources fill one Object set, so a pane reachable from several places is counted once;
	 * the final cast assumes every entry is a PluginTaskPane.
	 */
	@SuppressWarnings("unchecked")
	final Set<PluginTaskPane> collectPlugins() {
		HashSet<Object> all = new HashSet<>();
		this.toolBar.collectPanels(all);
		this.pageArea.collectTasks(all);
		this.detachedPages.collectPlugins(all);
		HashSet<Object> plugins = all;
		ObservableList<javafx.scene.Node> children = this.stackPane.getChildren();
		for (javafx.scene.Node each : children) {
			Node next = each;
			if (next instanceof DesktopPage) {
				((DesktopPage)next).collectTasks(plugins);
			}
		}
		return (Set<PluginTaskPane>)(Set<?>)all;
	}

	final PluginTaskPane openPlugin(final String pluginName, final String mainName, final String displayName, final Object argument, final PluginTaskPane manager,
	final FaceTaskWindow owner, final EventHandler<ModalEvent> handler) {
		if (owner == null) {
			throw new NullPointerException("plugin window is null");
		}
		String nextName = pluginName;
		String name = pluginName;
		String main = mainName;
		String text = displayName;
		MenuTreePane node = this.treeMenu;
		MenuLeaf leaf = null;
		// Resolve "@" aliases through the tree menu leaves
		for (int i = 0; nextName != null && nextName.startsWith("@"); i++) {
			if (i >= 5) {
				throw new IllegalStateException(I18n.i18n("TooManyAtNames"));
			}
			String code = nextName.substring(1);
			if (code.isEmpty()) {
				throw new IllegalArgumentException(I18n.i18n("InvalidPluginName", nextName));
			}
			leaf = node.findLeaf(code);
			if (leaf == null) {
				throw new IllegalArgumentException(I18n.i18n("TreeLeafUndefined", code));
			}
			nextName = leaf.getPlugin();
		}
		// When an alias was resolved, the last leaf's plugin, main and display name replace the
		// arguments.
		MenuLeaf resolvedLeaf = leaf;
		if (resolvedLeaf != null) {
			name = resolvedLeaf.getPlugin();
			main = resolvedLeaf.getMain();
			text = resolvedLeaf.getDisplayName();
		}
		if (name == null || name.isEmpty()) {
			throw new NullPointerException("plugin name is null or empty");
		}
		if (main == null || main.isEmpty()) {
			throw new NullPointerException("plugin main is null or empty");
		}
		// The title falls back to the main name when there is no display name.
		String windowTitle = (text == null ? main : text);
		owner.setTitle(windowTitle);

		// Plugins that resolve to the same name share one PluginLocation.
		PluginLocation group = this.pluginGroups.get(name);
		if (group == null) {
			group = new PluginLocation(this, name);
			this.pluginGroups.put(name, group);
		}
		return group.createPlugin(main, argument, manager, resolvedLeaf, owner, handler);
	}

	/**
	 * A modal request gets a new DesktopPage on top of the stack; otherwise the window is added to
	 * topPage, which may itself be a modal page.
	 */
	final PageWindow createPage(final boolean modal) {
		if (modal) {
			DesktopPage page = new DesktopPage(this);
			this.stackPane.getChildren().add(page);
			return page.addWindow(modal);
		}
		DesktopPage page = this.topPage();
		if (page == null) {
			throw new IllegalStateException("No page is currently available");
		}
		return page.addWindow(modal);
	}

	final void showPlugin(final PluginTaskPane plugin) {
		if (plugin == null) {
			throw new NullPointerException("plugin is null");
		}
		// A plugin that already sits in a PageWindow is left where it is.
		if (plugin.getWindow() instanceof PageWindow) { // Si ya fue mostrado, NO LO MUESTRA DE NUEVO
			return;
		}
		boolean modal = plugin.hasModalHandler();
		PageWindow window = this.createPage(modal);
		window.addPlugin(plugin);
	}

	/**
	 * Delivers the message to the page area, the detached windows and the tool bar, in that order;
	 * a "desktopfx.logout" ServerMulticast then forces the login panel without asking.
	 */
	public final void publish(final String message, final Object next) throws Exception {
		this.pageArea.sendToAllTasks(message, next);
		this.detachedPages.dispatchMessage(message, next);
		this.toolBar.forwardToPanel(message, next);
		if (next instanceof ServerMulticast) {
			if ("desktopfx.logout".equals(message)) {
				ServerMulticast sm = (ServerMulticast)next;
				this.showLogin(false);
			}
		}
	}

	final boolean hasActivePlugin() {
		if (this.activePlugin != null) {
			return true;
		}
		return false;
	}

	final boolean isActivePlugin(final PluginTaskPane plugin) {
		if (this.activePlugin == plugin) {
			return true;
		}
		return false;
	}

	/**
	 * With an active plugin, full=true returns early inside setActivePlugin, so only full=false
	 * changes anything. Otherwise the flag goes to the last child of the active page, cast to
	 * PageWindow.
	 */
	final void setFullFace(final boolean full) {
		if (this.activePlugin != null) {
			this.setActivePlugin(this.activePlugin, full);
		} else {
			ObservableList<javafx.scene.Node> children;
			int size;
			PageArea area = this.pageArea;
			boolean flag = full;
			DesktopPage activePage = area.getActivePage();
			if (activePage != null && (size = (children = activePage.getChildren()).size()) > 0) {
				((PageWindow) children.get(size - 1)).setFullFace(flag);
			}
		}
	}

	/**
	 * Activation hides every stack layer, refreshes the previous active plugin and pushes the new
	 * one on top. Deactivation acts only when the given plugin is the current one.
	 */
	final void setActivePlugin(final PluginTaskPane plugin, final boolean active) {
		ObservableList<javafx.scene.Node> children = this.stackPane.getChildren();
		if (active) {
			if (this.activePlugin == plugin) {
				return;
			}
			if (this.activePlugin != null) {
				this.activePlugin.refreshWindow();
			}
			this.setModalPagesVisible(false);
			children.add(plugin);
			this.activePlugin = plugin;
		} else if (this.activePlugin == plugin) {
			this.activePlugin = null;
			plugin.refreshWindow();
			this.setModalPagesVisible(true);
		}
	}

	final ImageCache getImageCache() {
		return this.desktop.getImageCache();
	}

	final Image getWindowIcon() {
		return this.desktop.getImageCache().getWindow32Image();
	}

	/**
	 * Built once and cached. The colour comes from the config via Color.web and the image from the
	 * cache key "page", drawn once without repeating; either one may be missing.
	 */
	final Background getPageBackground() {
		if (this.background == null) {
			BackgroundFill[] fills = null;
			String spec;
			if ((spec = this.desktop.getConfig().getString("desktopfx.page.fill.color")) != null && !spec.isEmpty()) {
				Color color = Color.web(spec);
				BackgroundFill fill = new BackgroundFill(color, null, null);
				fills = new BackgroundFill[]{fill};
			}
			BackgroundImage[] images = null;
			Image image = this.desktop.getImageCache().getImage("page");
			if (image != null) {
				BackgroundRepeat repeat = BackgroundRepeat.NO_REPEAT;
				BackgroundImage backImage = new BackgroundImage(image, repeat, repeat, BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
				images = new BackgroundImage[]{backImage};
			}
			this.background = new Background(fills, images);
		}
		return this.background;
	}

	/**
	 * Posts lockDesktop to the FX thread, so it and its dialog run there whatever thread calls
	 * this.
	 */
	final void scheduleLockCheck() {
		Platform.runLater(this::lockDesktop);
	}

	/**
	 * If promptUnlock returns true, the session is logged out without confirmation, so no state is
	 * saved, and the stage is hidden.
	 */
	private void lockDesktop() {
		if (this.lockPending.compareAndSet(false, true)) {
			try {
				if (this.desktop.isLogin()) {
					if (AppLockStage.promptUnlock(this)) {
						this.logoutSession(false);
						this.stage.hide();
					}
				}
			} catch (Throwable any) {
				Log.severe(any, "Error executing async lock desktop");
			} finally {
				this.lockPending.set(false);
			}
		}
	}

	final void showWarning(final String message, final String title) {
		if (message == null || message.isEmpty()) {
			throw new NullPointerException("dialog message is null or empty");
		}
		if (title == null || title.isEmpty()) {
			throw new NullPointerException("dialog title is null or empty");
		}
		Log.warn(message);
		Dialog.showMessage(this, message, title, DialogType.WARNING);
	}

	final void showError(final Throwable any, final String title) {
		if (any == null) {
			throw new NullPointerException("dialog throwable is null");
		}
		if (title == null || title.isEmpty()) {
			throw new NullPointerException("dialog title is null or empty");
		}
		Dialog.showError(this, null, title, any);
	}

	/**
	 * The title is the text of the menu item or labelled control that fired the event, falling
	 * back to "Event Error".
	 */
	final void showEventError(final Throwable any, final Event event) {
		if (event == null) {
			throw new NullPointerException("handler event is null");
		}
		String title = null;
		Object source = event.getSource();
		if (source instanceof MenuItem) {
			title = ((MenuItem)source).getText();
		} else if (source instanceof Labeled) {
			title = ((Labeled)source).getText();
		}
		if (title == null || title.isEmpty()) {
			title = "Event Error";
		}
		this.showError(any, title);
	}

	final DesktopCore getDesktop() {
		return this.desktop;
	}

	final DesktopUser getUser() {
		return this.desktop.getUser();
	}

	final cl.pelnorex.desktopfx.expr.Compiler getCompiler() {
		return this.desktop.getCompiler();
	}

	final AnchorPane getContentPane() {
		return this.contentPane;
	}

	final FaceTaskWindow getMenus() {
		return this.menus;
	}

	final ContextMenu getContextMenu() {
		return this.contextMenus.getContextMenu();
	}

	final InactivityTimer getActivityMonitor() {
		return this.activityMonitor;
	}

	/**
	 * Reports the inactivity timer's idle time in seconds.
	 */
	public final int getLastActivityTime() {
		return this.activityMonitor.getIdleSeconds();
	}
}
