/*
 * Per-task view of the desktop given to a plugin node, which
 * DesktopTaskListener.onDesktopTaskAssigned notifies. Beside the shared desktop services, it adds
 * the node's plugin data, its window and stage, the creator task and a typed argument. It also
 * covers termination, multicast messaging and JavaFX event handling, and child tasks are started
 * through createTask. Multicast handlers receive a MulticastEvent carrying the action name and
 * data read back through getData(type), a Class.cast that throws ClassCastException on a
 * mismatched type. Stored settings use the same AccessLevel scopes as Desktop.
 */
package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.dde.DdeTopic;
import cl.pelnorex.desktopfx.netserver.NetServerClient;
import cl.pelnorex.desktopfx.netswitch.NetSwitchClient;
import cl.pelnorex.desktopfx.util.Settings;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.TimeZone;

import javafx.application.Application;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.ws.Service;

/**
 * A task running a plugin node, with its settings, window and access to desktop services.
 */
public interface DesktopTask {

   /* Versions */
   public String getVersion();
   public int getUniqueID();

   /* Global settings and access */
   public DesktopConfig getConfig();
   public DesktopUser getUser();
   public DesktopStation getStation();
   public Settings getSharedSettings() throws Exception;
   public cl.pelnorex.desktopfx.expr.Compiler createCompiler(Object bean);
   public void lockDesktop();
   public String encodeCredentials(String userName, char[] newPassword);

   /* Graphics and resources -- JavaFX*/
   public Application getApplication();
   public Stage getPrimaryStage();
   public AnchorPane getPrimaryRootPane();
   public AnchorPane getPrimaryContentPane();
   public Image getImage(String fileName);

   /* HTTP and HTTPS */
   public long getServerTime();
   public TimeZone getServerTimeZone();
   public String getServerEnvironName();
   public String getServerPageExtension();
   public void initHttpSecurityHeaders(URLConnection connection);

   /* Web services */
   public void initWebServicePort(Object port) throws Exception;
   public void initWebServicePort(Object port, URL address) throws Exception;
   public void initWebServicePort(Object port, Service service, URL address) throws Exception;

   /* Mail and user search */
   public MailSender createMailSender() throws Exception;
   public void sendMail(String recipients, String subject, String message) throws Exception;
   public DesktopUser searchUser(UserFilter filter, String value) throws Exception;
   public DesktopUser searchUser(Window owner, UserFilter filter, String value) throws Exception;

   /* Plugin node */
   public String getPluginName();
   public String getPluginVersion();
   public Class<? extends Node> getPluginClass();
   public Node getPluginNode();
   public File getPluginDirectory();
   public URL getCodeBase();
   public URL getSecureCodeBase();

   /* Local task */
   public String getLeafName();
   public DesktopTask getCreator();
   public String getMainName();
   /**
    * The Class parameter lets the call return T directly, with no unchecked cast at the call site.
    */
   public <T> T getArgument(Class<T> type);
   public Settings getSettings();
   public TaskWindow getWindow();
   public Stage getStage();

   /* Networking */
   public NetServerClient createNetServerClient(String clientName) throws Exception;
   public NetSwitchClient createNetSwitchClient(String clientName) throws Exception;
   public DdeTopic getDdeTopic() throws Exception;

   /* Termination */
   public boolean isTerminated();
   /**
    * TaskEvent offers the TASK_STATE_REQUEST, TASK_TERMINATING and TASK_TERMINATED types. It also
    * carries a mutable task state, possibly null, through setTaskState and getTaskState.
    */
   public void terminate(boolean force);
   public void terminate(boolean force, Object result);
   public boolean getShowTerminateDialog();
   public void setShowTerminateDialog(boolean show);

   /* Multicast */
   public void publish(String action, Object data) throws Exception;
   public void subscribe(String action, EventHandler<MulticastEvent> handler);
   public void unsubscribe(String action, EventHandler<MulticastEvent> handler);

   /* Event handling */
   public <T extends Event> void addEventHandler(EventType<T> eventType, EventHandler<? super T> handler);
   /**
    * Both event-handler methods bound the handler by ? super T, so a general EventHandler<Event>
    * can be registered for a TaskEvent type such as TASK_TERMINATED.
    */
   public <T extends Event> void removeEventHandler(EventType<T> eventType, EventHandler<? super T> handler);

   /* Tasks and windows */
   public DesktopTask createTask(String pluginName, String mainName, String title, Object argument);
   /**
    * This variant takes a handler for ModalEvent, whose only type is TERMINATED. The event's
    * result may be null, and getResult throws NullPointerException for a null type.
    */
   public DesktopTask createTask(String pluginName, String mainName, String title, Object argument, EventHandler<ModalEvent> handler);

   /* User-defined settings */
   public List<String> listSettings(AccessLevel level, String menu);
   /**
    * Unlike the Desktop methods, these omit ObjectType and handle only Settings data. readSettings
    * and writeSettings are the only ones here that declare a checked Exception.
    */
   public Settings readSettings(AccessLevel level, String name) throws Exception;
   public void writeSettings(AccessLevel level, String name, Settings data) throws Exception;
   public void renameSettings(AccessLevel level, String oldName, String newName);
   public void deleteSettings(AccessLevel level, String name);

}
