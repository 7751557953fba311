package cl.pelnorex.desktopfx.dde;

import java.util.EventListener;

/** Permite escuchar eventos DDE relacionados con un &uacute;nico t&oacute;pico.
 *
 * @see DdeService#createTopic(java.lang.String) */
public interface DdeListener extends EventListener {
    
    /** Invocado cuando un cliente DDE necesita datos
     * de un &iacute;tem DDE asociado al t&oacute;pico.
     *
     * @param event El evento generado por la invocaci&oacute;n */
    public abstract void queryData(DdeEvent event);
    
}
