/*
 * Hosts one plugin's Node in an AnchorPane and serves as that plugin's DesktopTask, forwarding
 * most requests to the desktop face and its desktop. The constructor merges argument and menu-leaf
 * settings, then builds the plugin node reflectively, passing itself when the plugin accepts a
 * DesktopTask. The pane tracks the FaceTaskWindow it currently lives in; attachWindow,
 * detachWindow and refreshWindow keep that field and the windows' plugin lists in step. terminate
 * hands termination to the current window, while confirmTermination and releaseTask fire
 * TaskEvents on this pane and release multicast handlers, the leaf registration, the DDE topic and
 * the modal handler, once each. Persisted settings names are scoped by a plugin-and-class prefix.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.app.MulticastHandlers;
import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.DesktopTaskListener;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.MailSender;
import cl.pelnorex.desktopfx.core.ModalEvent;
import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.core.TaskWindowChangeListener;
import cl.pelnorex.desktopfx.core.UserFilter;
import cl.pelnorex.desktopfx.dde.DdeTopic;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;
import cl.pelnorex.desktopfx.jfx.DialogOption;
import cl.pelnorex.desktopfx.netserver.NetServerClient;
import cl.pelnorex.desktopfx.netswitch.NetSwitchClient;
import cl.pelnorex.desktopfx.util.Settings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.TimeZone;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.ws.Service;

/**
 * Pane that hosts the node of a running plugin and implements the {@link DesktopTask}
 * API offered to that plugin.
 * 
 * @see #getStage() 
 */
final class PluginTaskPane extends AnchorPane implements DesktopTask {

    private final Class<? extends Node> pluginClass;
    /**
     * Dereferenced in the constructor and by getPluginName, getPluginDirectory and the codebase
     * getters, so it must be non-null.
     */
    private final PluginLocation pluginDescriptor;
    /**
     * The task that created this one through createTask, or null. attachWindow activates it when a
     * modal task is re-attached to its own window.
     */
    private final PluginTaskPane creator;
    /**
     * Prepended to every name passed to the list, read, write, rename and delete settings methods.
     */
    private final String settingsPrefix;
    private final Settings settings;
    private final DesktopFace face;
    /**
     * Null when the caller's argument was a Settings, because that argument is merged into
     * settings instead.
     */
    private final Object argument;
    private final Node pluginNode;

    /**
     * Non-null only for modal tasks. releaseTask clears it after scheduling it, so hasModalHandler
     * turns false once the task is released.
     */
    private EventHandler<ModalEvent> modalHandler;
    private MulticastHandlers multicastHandlers;
    private boolean showTerminateDialog;
    /**
     * Current host window. It becomes null after detachWindow, and the face's menus then stand in
     * for it in getPluginWindow.
     */
    private FaceTaskWindow window;
    private String ddeTopicName;
    /**
     * Set once by releaseTask and never reset. Subscriptions, multicast dispatch, state queries
     * and further releases all check it.
     */
    private boolean terminated;
    private DdeTopic ddeTopic;
    /**
     * Not final because releaseTask clears it after unregistering this task from the leaf.
     */
    private MenuLeaf leafTask;

    
    /**
     * face, pluginClass and window must be non-null, and pluginDescriptor is dereferenced below.
     * leafTask, creator, argument and modalHandler may be null.
     */
    PluginTaskPane(DesktopFace face, PluginLocation pluginDescriptor, Class<? extends Node> pluginClass, Object argument, MenuLeaf leafTask, PluginTaskPane creator, FaceTaskWindow window, EventHandler<ModalEvent> modalHandler) {

        if (face == null) throw new NullPointerException("desktop face is null");
        if (pluginClass == null) throw new NullPointerException("plugin class is null");
        if (window == null) throw new NullPointerException("plugin window is null");
        
        this.face = face;
        this.pluginDescriptor = pluginDescriptor;
        this.pluginClass = pluginClass;
        this.leafTask = leafTask;
        this.creator = creator;
        this.window = window;
        this.modalHandler = modalHandler;
        this.showTerminateDialog = true;
        
        // Create the prefix for this plugin settings (plugin name + '/' + full class name + '/')
        String pluginName = pluginDescriptor.getName();
        String className = pluginClass.getName();
        // A plugin named "sales" with main class org.example.Main gives the prefix
        // "sales/org.example.Main/". A null plugin name is written as "null".
        settingsPrefix = new StringBuilder(String.valueOf(pluginName)).append("/").append(className).append("/").toString();
        settings = new Settings();
        
        // If the argument is a Settings object, copy its contents into our settings
        if (argument instanceof Settings) {
            // A Settings argument is merged into this task's settings and not kept as the
            // argument, so getArgument then returns null.
            settings.putAll((Settings)argument);
            this.argument = null;
        } else this.argument = argument;

        // Copy the settings of the menu leaf (if any) and register this task with it
        if (leafTask != null) {
            Settings leafSettings;
            
            if ((leafSettings = leafTask.getSettings()) != null) {
                // The leaf settings are merged after the argument's, so they are applied last.
                settings.putAll(leafSettings);
            }

            // releaseTask undoes this registration with leafTask.releaseTask(this).
            leafTask.assignTask(this);
        }
        
        // Create the plugin Node instance
        pluginNode = createPluginNode(pluginClass, this);
        
        // Add the plugin node to this pane, anchored to all its edges
        AnchorPane.setTopAnchor(pluginNode, 0d);
        AnchorPane.setRightAnchor(pluginNode, 0d);
        AnchorPane.setBottomAnchor(pluginNode, 0d);
        AnchorPane.setLeftAnchor(pluginNode, 0d);
        getChildren().add(pluginNode);
        
        // If the plugin node implements DesktopTaskListener, call onDesktopTaskAssigned now
        if (pluginNode instanceof DesktopTaskListener) {
            ((DesktopTaskListener)pluginNode).onDesktopTaskAssigned(this);
        }
    }
    
    
    /**
     * Tries a public constructor taking a DesktopTask first. Only when none exists does it fall
     * back to a declared no-arg constructor. Any other failure, such as an inaccessible or missing
     * constructor, becomes a DesktopException for the class name.
     */
    @SuppressWarnings("unchecked")
    private static Node createPluginNode(Class type, PluginTaskPane task) {
        try {
            try {
                // Look for a constructor with a DesktopTask parameter first
                Constructor constructor;
                // getConstructor only finds public constructors, so a non-public DesktopTask
                // constructor falls through to the no-arg path.
                constructor = type.getConstructor(DesktopTask.class);
                return (Node) constructor.newInstance(task);                
            }

            // And then search for a no parameters constructor
            catch (NoSuchMethodException ex) {
                Constructor constructor;
                constructor = type.getDeclaredConstructor();
                return (Node) constructor.newInstance();
            }
        }

        // Error creating the instance: NoSuchMethodException, IllegalAccessException, etc
        catch (InvocationTargetException ex) {
            // InvocationTargetException is unwrapped so the exception thrown inside the plugin
            // constructor becomes the cause.
            String name = type.getName();
            Throwable targetException = ex.getTargetException();
            throw new DesktopException(I18n.i18n("ErrorCreating", name), targetException);
        } catch (Throwable ex) {
            String name = type.getName();
            throw new DesktopException(I18n.i18n("ErrorCreating", name), ex);
        }
    }
    
    
    /**
     * Returns the {@code TaskWindow} currently associated to this task, or a
     * window provided by the desktop face when there is none.
     * 
     * @return The {@link FaceTaskWindow} of this plugin
     */
    public final FaceTaskWindow getPluginWindow() {
        FaceTaskWindow current;
        // Falls back to the face's menus while no window is attached, so callers always receive
        // some window.
        return (current = window) != null ? current : face.getMenus();
    }

    
    /**
     * window must be non-null, since every branch dereferences it. There are three cases: with no
     * current window it receives a null child; a different window takes the old one as its child
     * before the old one is detached; re-attaching the same window of a modal task with a creator
     * activates the creator. In every case the given window becomes current and a
     * TaskWindowChangeListener node is told.
     */
    final void attachWindow(FaceTaskWindow window) {
        
        // Without a current window, nothing is handed over to the given window
        if (this.window == null) window.attachChild(null);
        
        // Else, if both of the windows are different
        else if (window != this.window) {

            // Hand over our current window to the given window
            window.attachChild(this.window);

            // And finally, detach us from our old window
            detachWindow(this.window);
        }
        
        // Otherwise, if we have a modal handler (is a modal plugin) and has a creator, 
        // then let us activate the creator
        else if (hasModalHandler() && creator != null) {
            window.activatePlugin(creator);
        }
        
        // The given window becomes our window
        this.window = window;

        // Finally, notify the plugin node of the window change if it listens to it
        if (pluginNode instanceof TaskWindowChangeListener) {
            ((TaskWindowChangeListener)pluginNode).onTaskWindowChanged(window);
        }
    }

    
    /**
     * Accepts only the current window, otherwise it throws IllegalArgumentException. The field is
     * cleared before removePlugin, so during that call getPluginWindow already returns the face's
     * menus.
     */
    final void detachWindow(FaceTaskWindow window) {
        if (window == null) throw new NullPointerException("plugin window is null");
        if (window != this.window) throw new IllegalArgumentException("plugin window is invalid");
        
        this.window = null;
        window.removePlugin(this);
    }

    
    final void refreshWindow() {
        FaceTaskWindow current;
        if ((current = window) != null) {
            // Re-adds this pane to its current window and does nothing when detached.
            current.addPlugin(this);
        }
    }

    
    @Override
    public final String getVersion() {
        return face.getDesktop().getVersion();
    }

    
    @Override
    public final int getUniqueID() {
        return face.getDesktop().getUniqueID();
    }

    
    @Override
    public final DesktopConfig getConfig() {
        return face.getDesktop().getConfig();
    }

    
    @Override
    public final DesktopUser getUser() {
        return face.getUser();
    }

    
    @Override
    public final DesktopStation getStation() {
        return face.getDesktop().getStation();
    }

    
    @Override
    public final Settings getSharedSettings() throws Exception {
        return face.getDesktop().getLoginSettings();
    }

    
    @Override
    public final cl.pelnorex.desktopfx.expr.Compiler createCompiler(Object defaultLogic) {
        if (defaultLogic == null) throw new NullPointerException("defaultLogic is null");
        return new cl.pelnorex.desktopfx.expr.Compiler(face.getDesktop(), defaultLogic);
    }

    
    @Override
    public final void lockDesktop() {
        face.scheduleLockCheck();
    }

    
    @Override
    public final String encodeCredentials(String userCode, char[] password) {
        if (userCode == null || userCode.isEmpty()) throw new NullPointerException("userCode is null or empty");
        if (password == null) throw new NullPointerException("password is null");
        return face.getDesktop().encodeCredentials(userCode, password);
    }

    
    @Override
    public final Application getApplication() {
        return face.getDesktop().getApplication();
    }

    
    @Override
    public final Stage getPrimaryStage() {
        return face.getDesktop().getPrimaryStage();
    }

    
    @Override
    public final AnchorPane getPrimaryRootPane() {
        // The face itself serves as the root pane.
        return face;
    }

    
    @Override
    public final AnchorPane getPrimaryContentPane() {
        return face.getContentPane();
    }

    
    @Override
    public final Image getImage(String name) {
        if (name == null || name.isEmpty()) throw new NullPointerException("image name is null or empty");
        return face.getImageCache().getImage(name);
    }

    
    @Override
    public final long getServerTime() {
        return face.getDesktop().getServerTime();
    }

    
    @Override
    public final TimeZone getServerTimeZone() {
        return face.getDesktop().getServerTimeZone();
    }

    
    @Override
    public final String getServerEnvironName() {
        return face.getDesktop().getServerEnvironName();
    }

    
    @Override
    public final String getServerPageExtension() {
        return face.getDesktop().getServerPageExtension();
    }

    
    @Override
    public final void initHttpSecurityHeaders(URLConnection urlconn) {
        if (urlconn == null) throw new NullPointerException("urlconn is null");
        face.getDesktop().initHttpSecurityHeaders(urlconn);
    }

    
    @Override
    public final void initWebServicePort(Object port) throws Exception {
        if (port == null) throw new NullPointerException("port is null");
        face.getDesktop().initWebServicePort(port);
    }

    
    @Override
    public final void initWebServicePort(Object port, URL endpoint) throws Exception {
        if (port == null) throw new NullPointerException("port is null");
        if (endpoint == null) throw new NullPointerException("endpoint is null");
        face.getDesktop().initWebServicePort(port, endpoint);
    }

    
    @Override
    public final void initWebServicePort(Object port, Service service, URL codebase) throws Exception {
        if (port == null) throw new NullPointerException("port is null");
        if (service == null) throw new NullPointerException("service is null");
        if (codebase == null) throw new NullPointerException("codebase is null");
        face.getDesktop().initWebServicePort(port, service, codebase);
    }

    
    @Override
    public final MailSender createMailSender() throws Exception {
        return face.getDesktop().createMailSender();
    }

    
    @Override
    public final void sendMail(String recipients, String subject, String html) throws Exception {
        if (recipients == null || recipients.isEmpty()) throw new NullPointerException("recipients is null or empty");
        if (subject == null || subject.isEmpty()) throw new NullPointerException("subject is null or empty");
        if (html == null || html.isEmpty()) throw new NullPointerException("html is null or empty");
        // A new mail sender is created for every message.
        createMailSender().addRecipients(recipients).setSubject(subject).setMessage(html).send();
    }

    
    @Override
    public final DesktopUser searchUser(UserFilter filter, String title) throws Exception {
        // The dialog's owner is getStage(): the task's own Stage window or the primary stage.
        return searchUser(getStage(), filter, title);
    }

    
    @Override
    public final DesktopUser searchUser(Window owner, UserFilter filter, String title) throws Exception {
        if (owner == null) throw new NullPointerException("owner is null");
        if (filter == null) throw new NullPointerException("filter is null");
        return LoginDialog.promptUser(owner, face, filter, title);
    }

    
    final boolean hasModalHandler() {
        return (modalHandler != null);
    }
    
    
    @Override
    public final String getPluginName() {
        return pluginDescriptor.getName();
    }


    @Override
    public final String getPluginVersion() {
        String version;
        Package pkg;
        // Uses the Implementation-Version of the plugin class's package, and returns the fixed
        // string shown when the package or its version is absent.
        return (version = (pkg = pluginClass.getPackage()) != null ? pkg.getImplementationVersion() : null) != null ? version : "1.1.19601220.093037";        
    }


    @Override
    public final Class<? extends Node> getPluginClass() {
        return pluginClass;
    }

    
    @Override
    public final Node getPluginNode() {
        return pluginNode;
    }


    @Override
    public final File getPluginDirectory() {
        return pluginDescriptor.getDirectory();
    }
    
    
    @Override
    public final URL getCodeBase() {
        return pluginDescriptor.getCodebase2();
    }


    @Override
    public final URL getSecureCodeBase() {
        return pluginDescriptor.getSecureCodebase();
    }

    
    @Override
    public final String getLeafName() {
        if (leafTask != null) return leafTask.getName();
        return null;
    }

    
    @Override
    public final DesktopTask getCreator() {
        return creator;
    }


    @Override
    public final String getMainName() {
        return pluginClass.getName();
    }


    @Override
    public final <T> T getArgument(Class<T> type) {
        if (type == null) throw new NullPointerException("argument type is null");
        // Class.cast throws ClassCastException when the argument has another type. A null argument
        // comes back as null for any type.
        return type.cast(argument);
    }

    
    @Override
    public final Settings getSettings() {
        return settings;
    }

    
    @Override
    public final Stage getStage() {
        // A task window that is itself a Stage is returned. Otherwise, including when detached,
        // the primary stage is returned.
        if (window instanceof Stage) return (Stage)window;
        return face.getDesktop().getPrimaryStage();
    }

    
    @Override
    public final NetServerClient createNetServerClient(String channelName) throws Exception {
        if (channelName == null || channelName.isEmpty()) throw new NullPointerException("channelName is null or empty");
        // The client is created for this channel, tagged with the plugin's class name and this
        // task.
        return face.getDesktop().getNetServerManager().createClient(channelName, pluginClass.getName(), this);
    }
    

    @Override
    public final NetSwitchClient createNetSwitchClient(String channelName) throws Exception {
        if (channelName == null || channelName.isEmpty()) throw new NullPointerException("channelName is null or empty");
        return face.getDesktop().getNetSwitchManager().createClient(channelName, pluginClass.getName(), this);
    }
    

    /**
     * The topic name only matters before getDdeTopic first creates the topic; later changes do not
     * affect the cached topic.
     */
    final String getDdeTopicName() {
        return ddeTopicName;
    }

    
    final void setDdeTopicName(String ddeTopicName) {
        this.ddeTopicName = ddeTopicName;
    }

    
    /**
     * Creates the topic lazily and caches it until releaseTask releases it. A missing or empty
     * name is generated from the class name and the low 16 bits of the clock in hex without
     * leading zeros. Low bits 0x00A3 give "org.example.Main.a3".
     */
    @Override
    public final DdeTopic getDdeTopic() throws Exception {
        
        // Create the DDE Topic if it has not been created yet
        if (ddeTopic == null) {
            
            // No topic name has been defined, so we will generate a name
            if (ddeTopicName == null || ddeTopicName.isEmpty()) {
                
                // Use the low bits of the current time in the generated topic name
                int hash = (int)(System.currentTimeMillis() & 0xFFFF);
                ddeTopicName = pluginClass.getName() + ".";
                ddeTopicName += Integer.toHexString(hash);
            }
            
            // Create the DDE topic through the desktop
            ddeTopic = face.getDesktop().createDdeTopic(ddeTopicName);
        }
        
        return ddeTopic;
    }

    
    @Override
    public final boolean isTerminated() {
        return terminated;
    }

    
    @Override
    public final boolean getShowTerminateDialog() {
        return showTerminateDialog;
    }

    
    @Override
    public final void setShowTerminateDialog(boolean show) {
        this.showTerminateDialog = show;
    }

    
    @Override
    public final void terminate(boolean confirm) {
        terminate(confirm, null);
    }

    
    @Override
    public final void terminate(boolean confirm, Object data) {

        // Do not terminate a task that has been already terminated
        if (isTerminated()) return;
        // Termination is carried out through the window, so a detached task ignores this call.
        if (window == null) return;

        // Let the current task window handle the termination
        window.handleEvent(confirm, data);
    }

    
    /**
     * Returns null once terminated. Otherwise it fires TASK_STATE_REQUEST at this pane and returns
     * whatever state the handlers stored in the event, which may be null.
     */
    final Object queryTaskState() {
        if (isTerminated()) return null;

        // Dispatch the TASK_STATE_REQUEST event to the plugin
        TaskEvent taskEvent = new TaskEvent(this, TaskEvent.TASK_STATE_REQUEST);
        Event.fireEvent(this, taskEvent);

        // Retrieve the task state and return it
        return taskEvent.getTaskState();
    }

    
    /**
     * Returns true straight away when no confirmation is requested or the task is already
     * terminated. NO and attach/detach both keep the task alive; attach/detach flips the window's
     * detached state instead. A TASK_TERMINATING handler that consumes the event vetoes
     * termination.
     */
    final boolean confirmTermination(boolean confirm) {
        if (confirm && !isTerminated()) {
            
            // Should the termination dialog be displayed
            if (getShowTerminateDialog()) {
                DialogAction action;
                TaskWindow window;
                
                // Query the user for confirmation after prompting the confirmation message
                window = getPluginWindow();
                // Modal tasks are offered only YES/NO, while other tasks also get the
                // attach/detach option.
                if ((action = Dialog.showConfirm(window, I18n.i18n("QueryCloseTask"), I18n.i18n("CloseTask"), hasModalHandler() ? DialogOption.YES_NO : DialogOption.YES_NO_ATTACH)) == DialogAction.NO) return false;
                if (action == DialogAction.ATTACH_DETACH) {
                    window.setDetached(!window.isDetached());
                    return false;
                }
            }

            // Create a "termination request" event
            TaskEvent event = new TaskEvent(this, TaskEvent.TASK_TERMINATING);
            Event.fireEvent(this, event);

            // Return whether the termination request has been cancelled or not
            return !event.isConsumed();
        }
        return true;
    }

    
    /**
     * Runs at most once. terminated is set first, so handlers see isTerminated() true and
     * subscribe rejects new handlers. Each release step is wrapped separately, so one failing step
     * is logged and does not skip the rest.
     */
    final void releaseTask(Object result) {

        // Do not release a task that has been already released
        if (isTerminated()) return;
        
        // Mark that we are terminated before notifying the plugin
        terminated = true;

        // First notify our plugin instance that it has been terminated
        try {
            Event.fireEvent(this, new TaskEvent(this, TaskEvent.TASK_TERMINATED));
        } catch (Throwable ex) {
            Log.severe(ex, "Error dispatching TASK_TERMINATED event");
        }
        try {
            Event.fireEvent(this, new TaskEvent(this, TaskEvent.RELEASE_RESOURCES));
        } catch (Throwable ex) {
            Log.severe(ex, "Error dispatching RELEASE_RESOURCES event");
        }

        // Clear multicast related stuff
        if (multicastHandlers != null) {
            multicastHandlers.clear();
            multicastHandlers = null;
        }

        // Release this task from its menu leaf
        if (leafTask != null) {
            try {
                leafTask.releaseTask(this);
            } catch (Throwable ex) {
                Log.severe(ex, "Error releasing leaf unique task");
            }
            leafTask = null;
        }

        // Release the DDE topic if we have it
        if (ddeTopic != null) {
            try {
                ddeTopic.release();
            } catch (Throwable ex) {
                Log.severe(ex, "Error releasing task DDE Topic");
            }
            ddeTopic = null;
        }

        // Notify the modal listener (if any)
        EventHandler<ModalEvent> handler;
        if ((handler = modalHandler) != null) {
            // The handler is captured in a local because the field is cleared right after. It runs
            // later on the FX thread with the result, and its exceptions are logged.
            Platform.runLater(() -> {
                try {
                    handler.handle(new ModalEvent(result));
                } catch (Throwable ex) {
                    Log.severe(ex, "Error calling modal handler");
                }
            });
            modalHandler = null;
        }
    }

    
    @Override
    public final void publish(String name, Object data) throws Exception {
        if (name == null) throw new NullPointerException("multicast name is null");
        face.publish(name, data);
    }

    
    @Override
    public final void subscribe(String name, EventHandler<MulticastEvent> handler) {
        if (name == null) throw new NullPointerException("multicast name is null");
        if (handler == null) throw new NullPointerException("multicast handler is null");
        // Subscribing after termination throws IllegalStateException. Unsubscribing then is
        // silently ignored.
        if (isTerminated()) throw new IllegalStateException("task has been terminated");

        // Register the handler to the specified multicast event name
        if (multicastHandlers == null) {
            // Created on first subscription. releaseTask clears it and drops it.
            multicastHandlers = new MulticastHandlers();
        }

        multicastHandlers.addMulticastHandler(name, handler);
    }

    
    @Override
    public final void unsubscribe(String name, EventHandler<MulticastEvent> handler) {
        if (name == null) throw new NullPointerException("multicast name is null");
        if (handler == null) throw new NullPointerException("multicast handler is null");

        // Remove the handler from the specified multicast event name
        if (!isTerminated() && multicastHandlers != null) {
            multicastHandlers.removeEventHandler(name, handler);
        }
    }

    
    final void dispatchMulticast(String name, Object data) {
        // Handler exceptions are logged and not propagated to the publisher.
        if (!isTerminated() && multicastHandlers != null) {
            try {
                multicastHandlers.dispatchMulticast(name, data);
            } catch (Throwable ex) {
                Log.severe(ex, "Error dispatching multicast to plugin");
            }
        }
    }

    
    @Override
    public final DesktopTask createTask(String pluginName, String mainName, String leafName, Object argument) {
        return createTask(pluginName, mainName, leafName, argument, null);
    }

    
    @Override
    public final DesktopTask createTask(String pluginName, String mainName, String leafName, Object argument, EventHandler<ModalEvent> modalHandler) {
        FaceTaskWindow pluginWindow;
        PluginTaskPane taskPane;
        boolean modal;
        
        // If the given plugin name is null or empty, define it as our own plugin name
        pluginName = pluginName == null || pluginName.isEmpty() ? getPluginName() : pluginName;
        
        // A modal task created from a detached window gets a window created from it
        if ((modal = modalHandler != null) && window instanceof DetachedWindow) {
            DetachedWindow child = (DetachedWindow)window;
            pluginWindow = face.detachedPages.createWindow(child);
        }

        // Otherwise the window is created by the desktop face
        else pluginWindow = face.createPage(modal);

        // Open the new plugin
        taskPane = face.openPlugin(pluginName, mainName, leafName, argument, this, pluginWindow, modalHandler);
        
        // Finally attach the plugin to its new window
        pluginWindow.addPlugin(taskPane);

        // Return a handle object to allow the caller to access its new window and/or terminate it
        return taskPane;
    }


    @Override
    public final List<String> listSettings(AccessLevel level, String prefix) {
        if (level == null) throw new NullPointerException("access level is null");
        if (prefix == null) throw new NullPointerException("settings prefix is null");
        // With the prefix "sales/org.example.Main/", a caller prefix "grid" lists names starting
        // with "sales/org.example.Main/grid".
        prefix = new StringBuilder(settingsPrefix).append(prefix).toString();
        return face.getDesktop().listObjectNames(level, ObjectType.SETTINGS, prefix);
    }


    @Override
    public final Settings readSettings(AccessLevel level, String name) throws Exception {
        if (level == null) throw new NullPointerException("access level is null");
        if (name == null || name.isEmpty()) throw new NullPointerException("settings name is null or empty");
        name = new StringBuilder(settingsPrefix).append(name).toString();
        Object object;
        // A missing object comes back as null. An object that is not a Settings throws
        // IllegalArgumentException with its class.
        if ((object = face.getDesktop().readObject(level, ObjectType.SETTINGS, name)) != null && !(object instanceof Settings)) throw new IllegalArgumentException(new StringBuilder("read object is not Settings: ").append(object.getClass()).toString());
        return (Settings)object;
    }


    @Override
    public final void writeSettings(AccessLevel level, String name, Settings settings) throws Exception {
        if (level == null) throw new NullPointerException("access level is null");
        if (name == null || name.isEmpty()) throw new NullPointerException("settings name is null or empty");
        if (settings == null) throw new NullPointerException("settings is null");
        name = new StringBuilder(settingsPrefix).append(name).toString();
        face.getDesktop().writeObject(level, ObjectType.SETTINGS, name, settings);
    }


    @Override
    public final void renameSettings(AccessLevel level, String name, String newName) {
        if (level == null) throw new NullPointerException("access level is null");
        if (name == null || name.isEmpty()) throw new NullPointerException("settings name is null or empty");
        if (newName == null || newName.isEmpty()) throw new NullPointerException("settings new name is null or empty");
        name = new StringBuilder(settingsPrefix).append(name).toString();
        // Both names are scoped, so a rename can only move settings within this plugin class's
        // prefix.
        newName = new StringBuilder(settingsPrefix).append(newName).toString();
        face.getDesktop().renameObject(level, ObjectType.SETTINGS, name, newName);
    }


    @Override
    public final void deleteSettings(AccessLevel level, String name) {
        if (level == null) throw new NullPointerException("access level is null");
        if (name == null || name.isEmpty()) throw new NullPointerException("settings name is null or empty");
        name = new StringBuilder(settingsPrefix).append(name).toString();
        face.getDesktop().deleteObject(level, ObjectType.SETTINGS, name);
    }

    
    @Override
    public final TaskWindow getWindow() {
        // The same lookup as getPluginWindow, so it falls back to the face's menus when detached.
        return getPluginWindow();
    }
}
