package cl.pelnorex.desktopfx.core;

import javafx.beans.NamedArg;
import javafx.event.Event;
import javafx.event.EventType;

/**
 * Multicast message event.
 */
public class MulticastEvent extends Event {

   private static final long serialVersionUID = 1L;

   /**
    * Presentation event when a multicast message is published, received or both.
    */
   public static final EventType<MulticastEvent> PUBLISHED = new EventType<>(Event.ANY, "RECEIVED");

   /**
    * Type of any multicast event.
    */
   public static final EventType<MulticastEvent> ANY = PUBLISHED;

   /**
    * Action name.
    */
   private final String name;

   /**
    * Associated data.
    */
   private transient Object data;

   /**
    * Constructs a multicast message event instance.
    * @param name assigned action name
    * @param data associated data
    */
   public MulticastEvent(@NamedArg("name") String name, @NamedArg("data") Object data) {
      // The type is always PUBLISHED. ANY is that same EventType, so handlers for either see
      // identical events.
      super(PUBLISHED);
      this.name = name;
      // Only the name survives serialization, because data is transient.
      this.data = data;
   }

   /**
    * Getter of action name.
    * @return action name
    */
   public final String getName() {
      return this.name;
   }

   /**
    * Getter of associated data cast to the supplied type.
    * @param <T> compatible data class
    * @param type data type to cast the associated data to
    * @return the associated data of supplied type, which may be <code>null</code>.
    * @throws NullPointerException if the supplied type is <code>null</code>
    * @throws ClassCastException if the associated data cannot be cast to the supplied type
    */
   public final <T> T getData(Class<T> type) {
      if (type == null) throw new NullPointerException("multicast data type is null");

      // A null data value comes back as null for any type. Otherwise a type mismatch throws
      // ClassCastException.
      return type.cast(this.data);
   }

}
