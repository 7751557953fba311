package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;

import javafx.scene.image.Image;
import javafx.scene.input.DataFormat;

import org.w3c.dom.Element;

/**
 * Desktop menu leaf.
 *
 */
final class MenuLeaf extends TreeEntry {

	//- PRESET CONSTANTS ---------------------------------------------------------------------------

	/** DataFormat for drag and drop with menu leafs. */
	static final DataFormat DATA_FORMAT = new DataFormat(MenuLeaf.class.getName());

	//- PRESET CONSTANTS ---------------------------------------------------------------------------

	//- INSTANCE VARIABLES -------------------------------------------------------------------------

	/** Window mode. */
	private final WindowMode windowMode;
	/** Tool icon name, defaults to the icon. */
	private final String toolIcon;
	/** Normalized text, used for searching. */
	private final String key;
	/** Name of plugin of new task. */
	private final String plugin;
	/** Qualified name of main class of new task. */
	private final String main;
	/** Leaf name, used to locate the leaf. */
	private final String name;
	/** Text, or name if text is empty. */
	private final String displayName;
	/** Task unique indicator. */
	private final boolean unique;
	/** Plugin auto-start indicator. */
	private final boolean autoStart;
	/** Current task, in case of "unique". */
	private DesktopTask task;

	/** Tool icon instance. */
	private Image icon2;

	//- INSTANCE VARIABLES -------------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param face the desktop face
	 * @param element DOM leaf
	 */
	MenuLeaf(DesktopFace face, Element element) {
		// parseBoolean gives true only for "true" in any case, so any other value of unique or
		// auto-start means false. The tool icon falls back to the main icon.
		super(face, element);
		name = readAttribute(element,"name", null);
		main = readAttribute(element,"main", null);
		plugin = readAttribute(element,"plugin", null);
		toolIcon = readAttribute(element,"tool-icon", getIcon());
		unique = Boolean.parseBoolean(readAttribute(element,"unique", "false"));
		autoStart = Boolean.parseBoolean(readAttribute(element,"auto-start", "false"));
		windowMode = WindowMode.fromXmlName(readAttribute(element,"window-state", "normal"), WindowMode.NORMAL);

		// Search key and displayed text
		String text = getText();
		// The search box normalizes its input with the same method, so substring matching compares
		// like with like.
		key = PluginLocation.normalizeName(text);
		// Falls back to the name when the text is null or empty. It is still null if both are
		// missing.
		displayName = (text == null || text.isEmpty()) ? name : text;
	}

	//- GET METHODS --------------------------------------------------------------------------------

	/**
	 * Name of leaf, used to locate the leaf.
	 *
	 * @return this leaf name
	 */
	final String getName() {
		return name;
	}

	/**
	 * Main class of leaf.
	 *
	 * @return this main class
	 */
	final String getMain() {
		return main;
	}

	/**
	 * Plugin name of leaf.
	 *
	 * @return this plugin name
	 */
	final String getPlugin() {
		return plugin;
	}

	/**
	 * Text to display.
	 *
	 * @return either text or name attribute
	 */
	final String getDisplayName() {
		return displayName;
	}

	/**
	 * Key of leaf for searching.
	 *
	 * @return the search key (normalized text)
	 */
	final String getKey() {
		return key;
	}

	/**
	 * Auto-start flag.
	 *
	 * @return auto start flag
	 */
	final boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Tool icon image, loaded on first use.
	 *
	 * @return this tool icon image
	 */
	final Image getIcon2() {
		// The image is cached only when it is non-null, so a missing image is looked up again on
		// every call.
		if (icon2 == null && toolIcon != null && !toolIcon.isEmpty())
			icon2 = getFace().getImageCache().getToolImage(toolIcon);
		return icon2;
	}

	//- LEAF METHODS -------------------------------------------------------------------------------

	/**
	 * Unique task assignment.
	 *
	 * @param task the task
	 */
	final void assignTask(PluginTaskPane task) {
		// Only unique leaves ever hold a task, because non-unique leaves store null. A second
		// assignment while a task is held throws.
		if (this.task != null)
			throw new IllegalStateException(I18n.i18n("AssignUniqueTask"));
		this.task = unique ? task : null;
	}

	//------------------------------------------------------------------------------------
	/**
	 * Unique task release.
	 *
	 * @param task the task
	 */
	final void releaseTask(PluginTaskPane task) {
		// For a unique leaf, the released task must be the one held. For other leaves the field is
		// cleared anyway.
		if (unique && this.task != task)
			throw new IllegalArgumentException(I18n.i18n("ReleaseUniqueTask"));
		this.task = null;
	}

	//- BUSINESS METHODS ---------------------------------------------------------------------------

	/**
	 * Create a new task, or bring the current one to front.
	 *
	 * @param unique whether to ask before bringing the running task to front
	 */
	final void launch(boolean unique) {
		// A held task means no new one is created. With unique=true the user is asked first, and a
		// "no" just returns.
		if (task != null) {
			boolean choice = true;
			if (unique)
				choice = (Dialog.showConfirm(this,
					I18n.i18n("TaskExecuting", displayName),
					I18n.i18n("CreateTask")) == DialogAction.YES);
			TaskWindow taskWindow;
			if (choice && (taskWindow = task.getWindow()) != null)
				taskWindow.bringToFront();
			return;
		}

		// A leaf with a name refers to its plugin as "@" + name. Otherwise the plugin attribute is
		// used.
		PageWindow pageWindow = getFace().createPage(false);

		// Create task of plugin of leaf
		pageWindow.addPlugin(getFace().openPlugin(
			(name == null || name.isEmpty()) ? plugin : "@" + name,
			main, getText(), getSettings(), null, pageWindow, null));

		// Apply window style (full face needs the plugin in the window)
		switch (windowMode) {
			case MAXIMIZED: pageWindow.setState(TaskWindow.State.MAXIMIZED); break;
			case ICONIFIED: pageWindow.setState(TaskWindow.State.ICONIFIED); break;
			case FULL_FACE: pageWindow.setFullFace(true); break;
			// Full face is turned on before full screen.
			case FULL_SCREEN: pageWindow.setFullFace(true); pageWindow.setFullScreen(true); break;
			default: break;
		}
	}

}
