package cl.pelnorex.desktopfx.core;

import javafx.beans.NamedArg;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

/**
 * A graphical task event.
 */
public class TaskEvent extends Event {

   private static final long serialVersionUID = 1L;

   /**
    * This is the parent of all task event types, so a handler on ANY receives every one of them.
    */
   public static final EventType<TaskEvent> ANY = new EventType<>(Event.ANY, "TASK");

   /**
    * Event asking a task for its termination state.
    */
   public static final EventType<TaskEvent> TASK_STATE_REQUEST = new EventType<>(ANY, "TASK_STATE_REQUEST");

   /**
    * Event to notify that a task is being terminated.
    */
   public static final EventType<TaskEvent> TASK_TERMINATING = new EventType<>(ANY, "TASK_TERMINATING");

   /**
    * Event to notify that a task has been terminated.
    */
   public static final EventType<TaskEvent> TASK_TERMINATED = new EventType<>(ANY, "TASK_TERMINATED");

   /**
    * Event asking a task to release its resources.
    */
   public static final EventType<TaskEvent> RELEASE_RESOURCES = new EventType<>(ANY, "RELEASE_RESOURCES");

   /**
    * The source task.
    */
   private transient DesktopTask task;

   /**
    * Constructs a task event instance.
    * @param task the source task
    * @param eventType the event type
    */
   public TaskEvent(@NamedArg("source") DesktopTask task, @NamedArg("eventType") EventType<? extends TaskEvent> eventType) {
      // A null target is passed on to the Event constructor.
      this(task, null, eventType);
   }

   /**
    * Constructs a task event instance.
    * @param task the source desktop task
    * @param target the event target
    * @param eventType the event type
    */
   public TaskEvent(@NamedArg("source") DesktopTask task, @NamedArg("target") EventTarget target, @NamedArg("eventType") EventType<? extends TaskEvent> eventType) {
      // The task serves as the event source and is also kept typed in a transient field.
      super(task, target, eventType);
      this.task = task;
   }

   /**
    * Returns the source {@code DesktopTask} of this event.
    * @return the source {@code DesktopTask} of this event.
    */
   public final DesktopTask getTask() {
      return this.task;
   }

   /**
    * The associated task state irrespective of its type or derived type.
    * @return the task state, which may be <code>null</code>
    */
   public final Object getTaskState() {
      // Event.copyFor clones the event shallowly, so every copy shares this holder. A state set by
      // a handler on a copy is seen by whoever fired the original.
      return this.sharedEventState.state;
   }

   /**
    * Setter for associated task state object.
    * @param state the task state
    */
   public final void setTaskState(Object state) {
      this.sharedEventState.state = state;
   }

   /**
    * Mutable data holding the task state of this event.
    */
   private final SharedEventState sharedEventState = new SharedEventState();

   /**
    * Mutable data holding the task state of an event.
    */
   static final class SharedEventState {

      /**
       * The associated task state irrespective of its type or derived type, which
       * may be <code>null</code>.
       */
      Object state = null;

   }

}
