package cl.pelnorex.desktopfx.dde;

import cl.pelnorex.desktopfx.app.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/** Especifica un t&oacute;pico DDE que puede ser agregado a un servicio.
 *
 * <p>Cada t&oacute;pico DDE es asociado a un servicio como punto de comunicaci&oacute;n.
 * Cuando un evento es agregado al t&oacute;pico, todos los registrados son notificados
 * en orden en que fueron registrados.</p>
 *
 * @see DdeService#createTopic(java.lang.String)
 * @see DdeListener */
public final class DdeTopic {
    
    private final String name;
    private final int handle;
    private final DdeService service;
    /**
     * Copy-on-write lets fireQuery iterate a snapshot on the FX thread while listeners are added
     * or removed elsewhere.
     */
    private final CopyOnWriteArrayList<DdeListener> listeners;
    
    DdeTopic(DdeService service, String name) throws Exception {
        if (name == null || name.isEmpty()) throw new NullPointerException("topicName is null or empty");
        this.service = service;
        this.name = name;
        this.listeners = new CopyOnWriteArrayList<>();
        // Created last. With the server running this blocks until the DDE thread makes the handle,
        // so it must not be called from that thread. Otherwise the handle is 0.
        this.handle = service.createStringHandle(name);
    }
    
    final int getHandle() {
        return handle;
    }
    
    final void freeHandle() {
        // Asynchronous through the DDE thread, and skipped entirely while the server is not
        // connected.
        service.freeStringHandle(handle);
    }
    
    /** Nombre del t&oacute;pico DDE.
     *
     * @return Nombre */
    public final String getName() {
        return name;
    }
    
    /** Elimina el t&oacute;pico del servicio al cual esta siendo asociado, y libera los recursos que esté usando.
     *
     * <p>Al liberar el t&oacute;pico el servicio no podr&aacute; notificar ning&uacute;n tipo de evento sobre él.</p> */
    public final void release() {
        //Remove the topic from the service first so its handle is no longer found once freed
        service.removeTopic(this);
        freeHandle();
    }
    
    /** Agrega un oyente a los eventos de este t&oacute;pico DDE. Es posible
     * agregar m&aacute;s de un oyente, los cuales ser&aacute;n notificados de los
     * eventos en el orden en que fueron agregados.
     *
     * @param listener El oyente a agregar
     * @throws NullPointerException si {@code listener} es {@code null} */
    public final void addDdeListener(DdeListener listener) {
        if (listener == null) throw new NullPointerException("listener is null");
        // The same listener may be added twice and is then called twice. Removing it drops only
        // one occurrence.
        listeners.add(listener);
    }
    
    /** Elimina un oyente de los eventos de este t&oacute;pico DDE.
     *
     * @param listener El oyente a eliminar
     * @throws NullPointerException si {@code listener} es {@code null} */
    public final void removeDdeListener(DdeListener listener) {
        if (listener == null) throw new NullPointerException("listener is null");
        listeners.remove(listener);
    }
    
    /** Notifica a todos los registrados una solicitud de datos de un &iacute;tem,
     * y retorna la respuesta obtenida.
     *
     * @param itemName El &iacute;tem solicitado
     * @return
     *  La respuesta al evento de todos los oyentes, o {@code null} si el evento
     *  queda no resuelto */
    final String fireQuery(String itemName) {
        // The event is created only if at least one listener exists. With none, the query returns
        // null.
        DdeEvent event = null;
        for (DdeListener listener : listeners) {
            if (event == null) //Delay creation up to this point
                event = new DdeEvent(this, itemName);
            try {
                // Listeners share one event, so each sees data set by earlier ones and may replace
                // or clear it. A throwing listener is logged and skipped, keeping any data it
                // already set.
                listener.queryData(event); //Let registered handle the event
            }
            catch (Throwable e) {
                Log.severe(e, "Exception while executing queryData"); //$NON-NLS-1$
            }
        }
        if (event != null)
            return event.getItemData(); //Last wins
        return null; //The query stays unresolved
    }
    
    /** Copia al portapapeles la informaci&oacute;n asociada a un &iacute;tem de este t&oacute;pico.
     * Este m&eacute;todo efectua una llamada a <a href="#fireQuery">{@code fireQuery()}</a>.
     * La informaci&oacute;n escrita al portapapeles es su representaci&oacute;n en forma de texto.
     *
     * @param itemName Nombre del &iacute;tem */
    public final void copyLink(String itemName) {
        if (itemName == null || itemName.isEmpty()) throw new NullPointerException("itemName is null or empty");
        String data;
        // An empty string still counts as resolved and is copied.
        if ((data = fireQuery(itemName)) == null) //Returning null is like not-resolved
            return;
        service.copyLink(name, itemName, data);
    }
    
    /** Notifica a todos los clientes DDE que la informaci&oacute;n
     * asociada con el t&oacute;pico ha cambiado. */
    public final void notifyChange() {
        // Posted asynchronously to the DDE thread and dropped while the server is not connected.
        service.postAdvise(handle);
    }
    
}
