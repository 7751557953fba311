package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.TaskPage;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.state.PageState;
import cl.pelnorex.desktopfx.state.TaskState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Represents a set of {@link DetachedWindow detached windows} attached to a
 * desktop face, and a subset of the {@link DesktopPage desktop page API} to
 * interact with them.
 */
final class DetachedWindows implements TaskPage
{

    /** The parent desktop face */
    private final DesktopFace face;

    /** The detached windows */
    private final List<DetachedWindow> windows;

    /**
     * Construct a detached windows set for the given desktop face.
     *
     * @param face the parent desktop face
     */
    DetachedWindows(final DesktopFace face)
    {
        this.face = face;
        this.windows = new ArrayList<>(10);
    }

    /**
     * Return the windows.
     *
     * @return the windows
     */
    final List<DetachedWindow> getWindows()
    {
        return windows;
    }

    /**
     * Collect plugins into the given set.
     *
     * @param plugins the set to collect plugins
     */
    final void collectPlugins(final HashSet plugins)
    {
        for (DetachedWindow window : windows)
        {
            PluginTaskPane plugin;
            if ((plugin = window.getPlugin()) != null)
                plugins.add(plugin);
        }
    }

    /**
     * Create a new detached window.
     *
     * @param owner an optional owner window
     *
     * @return the created window
     */
    final DetachedWindow createWindow(final DetachedWindow owner)
    {
        // A window removes itself from the list when hidden, so the list only holds windows not
        // yet hidden.
        DetachedWindow window;
        (window = new DetachedWindow(face, this, owner)).
            setOnHidden(e -> windows.remove(window));
        windows.add(window);
        return window;
    }

    /**
     * Notify a message to all plugins attached to detached tasks.
     *
     * @param listener the message listener name
     * @param message the message
     */
    final void dispatchMessage(final String listener, final Object message)
    {
        if (windows.size() > 0)
            // iterate over a copy because some listeners may
            // modify the windows list while we are sending messages
            for (DetachedWindow window : new ArrayList<>(windows))
            {
                PluginTaskPane plugin;
                if ((plugin = window.getPlugin()) != null)
                    plugin.dispatchMulticast(listener, message);
            }
    }

    /**
     * Terminate all detached windows ignoring any errors.
     */
    final void terminate()
    {
        // A failure in one window is logged and the rest are still terminated. The list is cleared
        // even for windows whose plugin declined termination.
        for (DetachedWindow window : windows)
            try
            {
                window.setOnHidden(null); // do not remove from the list
                                          // while iterating over it
                window.handleEvent(false, null);
            }
            catch (Throwable t)
            {
                Log.severe(t, "Error terminating detached window");
            }
        windows.clear();
    }

    /**
     * Return the current state of this page and all of its tasks.
     *
     * @return the current state.
     */
    final PageState saveState()
    {
        PageState state;
        (state = new PageState()).pageName = I18n.i18n("DetachedWindows");
        state.selected = false;
        final List list = new ArrayList();
        for (DetachedWindow window : windows)
        {
            // save only independent detached windows
            if (window.getOwner() != null)
                continue;
            PluginTaskPane plugin;
            if ((plugin = window.getPlugin()) != null)
            {
                // save only plugins that return a state
                Object pluginState;
                if ((pluginState = plugin.queryTaskState()) == null)
                    continue;
                TaskState taskState;
                (taskState = new TaskState()).pluginState = pluginState;
                taskState.ddeTopicName = plugin.getDdeTopicName();
                String leafName;
                // A leaf-bound task is stored as '@' plus the leaf name with no main; for example,
                // leaf "Sales" becomes "@Sales".
                if ((leafName = plugin.getLeafName()) != null)
                {
                    taskState.plugin = '@' + leafName;
                    taskState.main = null;
                }
                else
                {
                    taskState.plugin = plugin.getPluginName();
                    taskState.main = plugin.getMainName();
                }
                window.saveState(taskState);
                list.add(taskState);
            }
        }
        // With no savable task this yields a zero-length array, never null.
        state.tasks = (TaskState[])list.toArray(
            new TaskState[list.size()]);
        return state;
    }

    /**
     * Restore the given page and its task state.
     *
     * @param state the state to restore
     */
    final void restoreState(final PageState state)
    {
        TaskState[] tasks;
        // A null state, a null task array or an empty one restores nothing.
        if (state != null && (tasks = state.tasks) != null &&
            tasks.length > 0)
            for (TaskState taskState : tasks)
            {
                // Each task is restored in its own try, so one failure is reported and the
                // remaining tasks still open.
                if (taskState != null)
                    try
                    {
                        DetachedWindow window;
                        (window = createWindow(null)).
                            restoreState(taskState);
                        PluginTaskPane plugin;
                        (plugin = face.openPlugin(
                            taskState.plugin, taskState.main,
                            taskState.title, taskState.pluginState,
                            null, window, null)).setDdeTopicName(
                            taskState.ddeTopicName);
                        window.addPlugin(plugin);
                    }
                    catch (Throwable t)
                    {
                        face.showError(t, I18n.i18n("CreateTask"));
                    }
            }
    }

    /* TaskPage interface */

    public final void bringToFront()
    {
    }

    public final String getName()
    {
        DesktopPage page;
        // The name and size come from the top desktop page. Without one, these return null or 0.0.
        if ((page = face.topPage()) != null)
            return page.getName();
        return null;
    }

    public final void setName(final String name)
    {
        // An empty name is rejected with the same NullPointerException as null.
        if (name == null || name.isEmpty())
            throw new NullPointerException("page name is null or empty");
        DesktopPage page;
        if ((page = face.topPage()) != null)
            page.setName(name);
    }

    public final double getWidth()
    {
        DesktopPage page;
        if ((page = face.topPage()) != null)
            return page.getWidth();
        return 0.0;
    }

    public final double getHeight()
    {
        DesktopPage page;
        if ((page = face.topPage()) != null)
            return page.getHeight();
        return 0.0;
    }

}
