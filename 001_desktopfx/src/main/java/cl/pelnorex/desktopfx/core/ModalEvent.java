package cl.pelnorex.desktopfx.core;

import javafx.beans.NamedArg;
import javafx.event.Event;
import javafx.event.EventType;

/**
 * Result of a modal task execution.
 */
public class ModalEvent extends Event {

   private static final long serialVersionUID = 1L;

   /**
    * Presentation event when a modal task is terminated.
    */
   public static final EventType<ModalEvent> TERMINATED = new EventType<>(Event.ANY, "TERMINATED");

   /**
    * Type of any modal event.
    */
   public static final EventType<ModalEvent> ANY = TERMINATED;

   /**
    * Object returned on modal termination.
    */
   private transient Object result;

   /**
    * Constructs a modal event instance.
    * @param result assigned result
    */
   public ModalEvent(@NamedArg("result") Object result) {
      // The type is always TERMINATED, and ANY refers to the same EventType.
      super(TERMINATED);
      // The result is transient, so it does not survive serialization of the event.
      this.result = result;
   }

   /**
    * Getter of result object cast to the supplied type.
    * @param <T> compatible result class
    * @param type result type to cast the result object to
    * @return the correct result of supplied type, which may be <code>null</code>.
    * @throws NullPointerException if the supplied type is <code>null</code>
    * @throws ClassCastException if the event result cannot be cast to the supplied type
    */
   public final <T> T getResult(Class<T> type) {
      if (type == null) throw new NullPointerException("result type is null");

      // Class.cast returns null for a null result and throws ClassCastException for an
      // incompatible one.
      return type.cast(this.result);
   }

}
