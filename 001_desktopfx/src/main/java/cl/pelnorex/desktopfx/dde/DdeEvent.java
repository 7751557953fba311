package cl.pelnorex.desktopfx.dde;

import java.util.EventObject;

/** Evento que se env&iacute;a a todos los registrados de un t&oacute;pico DDE.
 *
 * @see DdeTopic#addDdeListener(cl.pelnorex.desktopfx.dde.DdeListener)
 * @see DdeListener#queryData(cl.pelnorex.desktopfx.dde.DdeEvent) */
public final class DdeEvent extends EventObject {
    
    private static final long serialVersionUID = 1L;
    
    private final String itemName;
    
    /**
     * Starts null, which callers read as an unresolved query. All listeners share and may
     * overwrite it.
     */
    private String itemData;
    
    public DdeEvent(DdeTopic topic, String itemName) {
        super(topic);
        // Only the item name is checked here. A null topic is rejected by the EventObject
        // constructor.
        if (itemName == null || itemName.isEmpty()) throw new IllegalArgumentException("itemName is null or empty");
        this.itemName = itemName;
    }
    
    /** El t&oacute;pico DDE asociado al evento.
     *
     * @return T&oacute;pico DDE relacionado con el evento */
    public final DdeTopic getTopic() {
        // The cast holds because the constructor only accepts a DdeTopic as source.
        return (DdeTopic)source;
    }
    
    /** El &iacute;tem DDE asociado al evento.
     *
     * @return &Iacute;tem DDE relacionado con el evento */
    public final String getItemName() {
        return itemName;
    }
    
    /** La informaci&oacute;n en texto del &iacute;tem DDE asociado al evento.
     *
     * @return Informaci&oacute;n del &iacute;tem DDE */
    public final String getItemData() {
        return itemData;
    }
    
    /** Especifica el valor de la informaci&oacute;n en texto del &iacute;tem DDE asociado al evento.
     *
     * @param itemData Informaci&oacute;n del &iacute;tem DDE */
    public final void setItemData(String itemData) {
        this.itemData = itemData;
    }
    
}
