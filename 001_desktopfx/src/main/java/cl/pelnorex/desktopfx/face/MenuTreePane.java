/*
 * Builds the desktop menu as a tree from the user's menu XML and lets the user launch its leaves.
 * reload clears every table, then buildTree walks the DOM recursively, keeping only the menu, leaf
 * and property elements whose "if" expression evaluates to true. Each kept leaf is recorded in a
 * name map, in a list that is sorted by text, and, for at most one leaf, in the auto-start slot.
 * Typing in the search box filters that list into a ListView stacked over the tree and brings the
 * list to the front, and emptying the text brings the tree back. Enter or a double-click in either
 * view launches the selected leaf, and dragging a tree leaf carries the leaf's name.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.expr.Compiler;
import cl.pelnorex.desktopfx.expr.Expression;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tree panel with menu hierarchy.
 */
final class MenuTreePane extends BorderPane {

	//- INSTANCE VARIABLES -------------------------------------------------------------------------

	/** Desktop face. */
	private final DesktopFace face;
	/** Menu leafs. */
	private final ListView<MenuLeaf> list;
	/** Menu leafs items. */
	private final ObservableList<MenuLeaf> leaves;

	/** Menu hierarchy. */
	private final TreeView<TreeEntry> tree;
	/** Menu leaf by its name. */
	private final Map<String, MenuLeaf> leafByName;
	/** Normal order menu leaves. */
	private final List<MenuLeaf> leafList;
	/** Ordered menu leaves. */
	private List<MenuLeaf> sortedLeaves;
	/** Menu leaf with "auto-start". */
	private MenuLeaf autoStartLeaf;
	/** Search text box. */
	private final TextField search;

	/** Padding used when the panel is valid. */
	private final Insets padding;
	/** Stack holding the search list and the tree. */
	private final StackPane stack;
	/** Expression compiler. */
	private final Compiler compiler;

	//- INSTANCE VARIABLES -------------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param face the desktop face
	 */
	MenuTreePane(DesktopFace face) {
		super();
		this.face = face;
		this.compiler = face.getCompiler();

		// This padding is applied only by resetSearch(true); resetSearch(false) removes it.
		padding = new Insets(3, 0, 3, 3);

		// Tree tables
		leafByName = new HashMap<>(100);
		leafList = new ArrayList<>(100);

		// Stack of list and tree
		stack = new StackPane();

		// Create list (show at search)
		list = new ListView<>();
		leaves = FXCollections.observableArrayList();
		list.setItems(leaves);
		list.setCellFactory(param -> new MenuLeafCell(this));
		list.setOnKeyPressed(event-> onListKey((KeyEvent) event));
		list.setOnMouseClicked(event -> onListClick((MouseEvent) event));
		// The list goes in first and the tree last, so the tree is on top until a search brings
		// the list forward.
		stack.getChildren().add(list);

		// Create tree (show at normal)
		tree = new TreeView<>();
		tree.setShowRoot(false);
		tree.setCellFactory(param -> new MenuTreeCell(this));
		tree.setOnKeyPressed(event -> onTreeKey((KeyEvent) event));
		tree.setOnMouseClicked(event -> onTreeClick((MouseEvent) event));
		tree.setOnDragDetected(event -> onTreeDrag((MouseEvent) event));
		stack.getChildren().add(tree);

		// Add task panel
		setCenter(stack);

		// Create search box
		HBox box = new HBox();
		box.setPadding(new Insets(3, 0, 0, 0));
		search = new TextField();
		search.setPromptText(I18n.i18n("SearchTask"));
		// Each text change rebuilds the result list from scratch, and empty text shows the tree
		// again.
		search.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				leaves.clear();
				if (newValue == null || newValue.isEmpty())
					tree.toFront();
				else {
					String key = PluginLocation.normalizeName(newValue);
					String text;
					// leafList was sorted by text in reload, so matches appear in alphabetical
					// order.
					for (MenuLeaf leaf : leafList) {
						// A leaf matches when the normalized input occurs anywhere in its
						// normalized key; a leaf with a null or empty key never matches.
						if ((text = leaf.getKey()) != null && !text.isEmpty() && text.indexOf(key) != -1)
							leaves.add(leaf);
					}
					list.toFront();
				}
			}
			catch (Throwable e) {
				// Errors in filtering are shown to the user instead of propagating out of the
				// property listener.
				face.showError(e, I18n.i18n("TextChangedError"));
			}
		});
		search.setStyle("-fx-background-radius: 0");
		HBox.setHgrow(search, Priority.ALWAYS);
		box.getChildren().add(search);
		setBottom(box);

		// Fixed attributes
		setCursor(Cursor.DEFAULT);
		setPrefWidth(280);
	}

	//- EVENT METHODS ------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------
	private void onListKey(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			launchSelected();
		}
	} // onListKey

	//------------------------------------------------------------------------------------
	private void onListClick(MouseEvent event) {
		// A click count of two or more launches, so a triple click also launches.
		if (event.getClickCount() >= 2) {
			launchSelected();
		}
	} // onListClick

	//------------------------------------------------------------------------------------
	private void launchSelected() {
		try {
			MenuLeaf leaf = list.getSelectionModel().getSelectedItem();
			if (leaf == null)
				return;
			// Passing true makes launch ask for confirmation before it brings an already running
			// unique task to the front.
			leaf.launch(true);
			// A panel that is only displayed is hidden after a launch; an attached panel stays as
			// it is.
			if (face.modeProperty.get() == PanelVisibility.DISPLAYED)
				face.modeProperty.set(PanelVisibility.HIDDEN);
		} catch (Throwable e) {
			face.showError(e, I18n.i18n("CreateTaskError"));
		}
	} // launchSelected

	//------------------------------------------------------------------------------------
	private void onTreeKey(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			launchTreeSelected();
		}
	} // onTreeKey

	//------------------------------------------------------------------------------------
	private void onTreeClick(MouseEvent event) {
		if (event.getClickCount() >= 2) {
			launchTreeSelected();
		}
	} // onTreeClick

	//------------------------------------------------------------------------------------
	private void launchTreeSelected() {
		try {
			TreeItem<TreeEntry> node = tree.getSelectionModel().getSelectedItem();
			if (node == null)
				return;

			// Select the leaf
			TreeEntry entry = node.getValue();
			// Menu entries are not launchable, so Enter or a double-click on them does nothing
			// here.
			if (!(entry instanceof MenuLeaf))
				return;
			MenuLeaf leaf = (MenuLeaf) entry;

			// Create the task
			try {
				// A failure while launching is reported under the leaf's own text, and the early
				// return keeps the panel open.
				leaf.launch(true);
			}
			catch (Throwable e) {
				face.showError(e, leaf.getText());
				return;
			}

			if (face.modeProperty.get() == PanelVisibility.DISPLAYED)
				face.modeProperty.set(PanelVisibility.HIDDEN);
		} catch (Throwable e) {
			face.showError(e, I18n.i18n("CreateTaskError"));
		}
	} // launchTreeSelected

	//------------------------------------------------------------------------------------
	private void onTreeDrag(MouseEvent event) {
		try {
			TreeItem<TreeEntry> node = tree.getSelectionModel().getSelectedItem();
			TreeEntry entry;

			// Select the leaf
			if (node != null && (entry = node.getValue()) instanceof MenuLeaf) {
				MenuLeaf leaf = (MenuLeaf) entry;

				// Start dragging
				Dragboard data = tree.startDragAndDrop(TransferMode.COPY);
				Image image = leaf.getIcon2();
				// The drag image is offset by half its width and height, so it is centred on the
				// pointer.
				if (image != null)
					data.setDragView(image, image.getWidth()/2, image.getHeight()/2);

				// Write text item
				ClipboardContent content = new ClipboardContent();
				// The payload is the leaf name under MenuLeaf's own data format, so a drop target
				// can find the leaf again with findLeaf.
				content.put(MenuLeaf.DATA_FORMAT, leaf.getName());
				data.setContent(content);
			}
			event.consume();
		} catch (Throwable e) {
			face.showError(e, I18n.i18n("DragDetected"));
		}
	} // onTreeDrag

	//- GENERAL METHODS ----------------------------------------------------------------------------

	//------------------------------------------------------------------------------------
	/**
	 * Reset search box.
	 */
	final void resetSearch(boolean valid) {
		setPadding(valid ? padding : Insets.EMPTY);
		// Setting empty text fires the listener only when the text actually changes, so the clear
		// and toFront below make the state right even if the box was already empty.
		search.setText("");
		leaves.clear();
		tree.toFront();
	} // resetSearch

	//------------------------------------------------------------------------------------
	/**
	 * Clear tree and leafs tables.
	 */
	final void clear() {
		leafByName.clear();
		leafList.clear();
		leaves.clear();
		// Dropping the cache makes the next getLeaves call rebuild it from the refilled name map.
		sortedLeaves = null;
		autoStartLeaf = null;
		tree.setRoot(null);
	} // clear

	//------------------------------------------------------------------------------------
	/**
	 * Load menu.
	 *
	 * @throws Exception if the menu cannot be loaded
	 */
	final void reload() throws Exception {
		clear();
		// With no menu document the pane stays empty after the clear above.
		Document document = face.getUser().getMenuXml();
		if (document == null)
			return;
		Element element = document.getDocumentElement();

		// The root wraps the document element and is hidden by setShowRoot(false), so its children
		// appear as the top level.
		TreeEntry entry = new TreeEntry(face, element);
		TreeItem<TreeEntry> item = new TreeItem<>(entry);
		tree.setRoot(buildTree(item, element));
		// Sorts by display text so that search results come out in order.
		Collections.sort(leafList, Comparator.comparing(TreeEntry::getText));

		// Expands the first top-level menu and selects the first visible row, so the tree opens
		// with something in focus.
		if (item.getChildren().size() > 0) {
			item.getChildren().get(0).setExpanded(true);
			tree.getSelectionModel().select(0);
		}
	} // reload

	//------------------------------------------------------------------------------------
	private TreeItem<TreeEntry> buildTree(TreeItem<TreeEntry> item, Element element) {
		TreeEntry entry = item.getValue();
		// A leaf may contain only property elements; nested menu and leaf elements under it are
		// ignored.
		boolean valid = entry instanceof MenuLeaf;
		Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				String name = node.getLocalName();
				if (!valid && "menu".equals(name)) {
					if (evaluateCondition(e.getAttribute("if"))) {
						TreeEntry child = new TreeEntry(face, e);
						TreeItem<TreeEntry> n = new TreeItem<>(child);
						item.getChildren().add(buildTree(n, e));
						// Expansion is set from the entry after its subtree has been built.
						n.setExpanded(child.isExpand());
					}
					node = node.getNextSibling();
					continue;
				}
				if (!valid && "leaf".equals(name)) {
					if (evaluateCondition(e.getAttribute("if"))) {
						MenuLeaf leaf = new MenuLeaf(face, e);
						TreeItem<TreeEntry> n = new TreeItem<>(leaf);
						item.getChildren().add(buildTree(n, e));
						// A duplicate name or a second auto-start leaf throws here, and the
						// exception propagates out of reload.
						registerLeaf(leaf);
						registerAutoStart(leaf);
						leafList.add(leaf);
					}
					node = node.getNextSibling();
					continue;
				}
				// Property elements under a menu or a leaf add a setting to that entry, keyed by
				// the name attribute, with the element text as the value.
				if ("property".equals(name) && evaluateCondition(e.getAttribute("if"))) {
					entry.putSetting(e.getAttribute("name"), e.getTextContent());
				}
			}
			node = node.getNextSibling();
		}
		return item;
	} // buildTree

	//------------------------------------------------------------------------------------
	private boolean evaluateCondition(final String if_attr) {
		// DOM getAttribute returns an empty string for a missing attribute, so an element without
		// "if" is always kept.
		if (if_attr == null || if_attr.isEmpty())
			return true;
		Expression expression;
		try {
			expression = compiler.compile(if_attr);
		}
		catch (Throwable e) {
			// An expression that fails to compile is logged and counts as false, which drops the
			// element and its whole subtree.
			Log.severe(e, "Invalid expression: [" + if_attr + "]");
			return false;
		}
		Boolean result;
		try {
			result = Compiler.toBoolean(expression.evaluate());
		}
		catch (Throwable e) {
			Log.severe(e, "Invalid expression: [" + if_attr + "]");
			return false;
		}
		// An expression whose value converts to null also counts as false, but is logged as an
		// error rather than as severe.
		if (result == null) {
			Log.error("Value of expression is null: [" + if_attr + "]");
			return false;
		}
		return result;
	} // evaluateCondition

	//- BUSINESS METHODS ---------------------------------------------------------------------------

	/**
	 * Search menu leaf.
	 *
	 * @param name name of the searched leaf
	 * @return the searched leaf, or null if there are no leaf with this name
	 */
	final MenuLeaf findLeaf(String name) {
		// A null or empty name is rejected, because unnamed leaves are never registered.
		if (name == null || name.isEmpty())
			throw new NullPointerException("leaf name is null or empty");
		return leafByName.get(name);
	}

	//------------------------------------------------------------------------------------
	/**
	 * Obtain a sorted list of menu leafs.
	 *
	 * @return the sorted list of menu leafs
	 */
	final List<MenuLeaf> getLeaves() {
		// Built lazily from the name map, so it holds only named leaves, while leafList also holds
		// unnamed ones; the unmodifiable result is cached until clear.
		if (sortedLeaves == null) {
			sortedLeaves = new ArrayList<>(leafByName.values());
			Collections.sort(sortedLeaves, Comparator.comparing(TreeEntry::getText));
			sortedLeaves = Collections.unmodifiableList(sortedLeaves);
		}
		return sortedLeaves;
	}

	//------------------------------------------------------------------------------------
	/**
	 * Register a leaf by its name.
	 *
	 * @param leaf leaf to register
	 */
	private void registerLeaf(MenuLeaf leaf) {
		String name = leaf.getName();
		// Unnamed leaves are simply not registered, so findLeaf cannot reach them.
		if (name == null || name.isEmpty())
			return;
		// put returns the earlier leaf when the name is already taken, which makes a duplicate
		// name throw.
		if (leafByName.put(name, leaf) != null)
			throw new IllegalArgumentException(I18n.i18n("LeafNameDefined", name));
	} // registerLeaf

	//------------------------------------------------------------------------------------
	/**
	 * Execute menu leaf with auto-start flag.
	 */
	final void autoStart() {
		// Passing false skips the confirmation prompt when the auto-start leaf's unique task is
		// already running.
		if (autoStartLeaf != null)
			autoStartLeaf.launch(false);
	}

	//------------------------------------------------------------------------------------
	/**
	 * Save menu leaf with auto-start flag.
	 *
	 * @param leaf leaf to possibly save for auto start
	 */
	private void registerAutoStart(MenuLeaf leaf) {
		if (leaf.isAutoStart()) {
			// Only one leaf in the menu may carry auto-start; a second one throws.
			if (autoStartLeaf != null)
				throw new IllegalArgumentException(I18n.i18n("TooManyAutoStart"));
			autoStartLeaf = leaf;
		}
	}

} // MenuTreePane
