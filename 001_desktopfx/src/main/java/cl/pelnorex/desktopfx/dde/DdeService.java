package cl.pelnorex.desktopfx.dde;

import cl.pelnorex.desktopfx.app.DesktopCore;
import cl.pelnorex.desktopfx.app.Log;

import java.util.concurrent.ConcurrentHashMap;

/** Especifica un servicio DDE que puede ser iniciado, interrumpido e implementado.
 * La implementación de un servicio incluye crear los t&oacute;picos y definir los
 * &iacute;tems necesarios.
 *
 * @see DdeTopic
 * @see DdeListener */
public final class DdeService {
    
    private final String name;
    private final DdeServer server;
    private final ConcurrentHashMap<Integer,DdeTopic> topics;
    
    public DdeService(Object owner) {
        // The owner must be a DesktopCore instance. Anything else, null included, raises
        // NullPointerException.
        if (!(owner instanceof DesktopCore)) throw new NullPointerException("owner is null");
        // Keyed by native string handle. findTopic reads it from the DDE thread while topics are
        // added or removed from other threads.
        this.topics = new ConcurrentHashMap<>(100, 0.75f, 2);
        // Fixed service name. It is also the application name used by copyLink.
        this.name = "JDesktop"; //$NON-NLS-1$
        this.server = new DdeServer(this);
    }
    
    /** Nombre del servicio DDE.
     *
     * @return Nombre */
    public final String getName() {
        return name;
    }
    
    /** Obtiene un t&oacute;pico DDE a partir de su manejador interno.
     *
     * @param value Manejador interno
     * @return El t&oacute;pico, o {@code null} en caso de no existir registrado */
    final DdeTopic findTopic(int value) {
        // An unknown handle gives null, which makes the connect checks and data requests answer 0.
        return topics.get(value);
    }
    
    /** Crea un nuevo t&oacute;pico DDE.
     *
     * @param name Nombre del t&oacute;pico
     * @return El nuevo t&oacute;pico
     * @throws Exception
     *  Si ocurre un error durante la llamada a la función nativa
     * @see #removeTopic(cl.pelnorex.desktopfx.dde.DdeTopic) */
    public final DdeTopic createTopic(String name) throws Exception {
        if (name == null || name.isEmpty()) throw new NullPointerException("name is null or empty");
        DdeTopic topic = new DdeTopic(this, name);
        DdeTopic previous;
        // While the server is not running every handle is 0. A second topic therefore replaces the
        // first under key 0, and freeing the old handle does nothing.
        if ((previous = topics.put(topic.getHandle(), topic)) != null) //Replaced topic
            previous.freeHandle();
        return topic;
    }
    
    /** Elimina un t&oacute;pico DDE anteriormente agregado por el m&eacute;todo {@link #createTopic(java.lang.String)}.
     *
     * @param topic T&oacute;pico DDE previamente agregado. */
    final void removeTopic(DdeTopic topic) {
        topics.remove(topic.getHandle());
    }
    
    /** Libera todos los t&oacute;picos registrados en el servicio.
     *
     * @see #removeTopic(cl.pelnorex.desktopfx.dde.DdeTopic) */
    final void releaseTopics() {
        // One failing free must not stop the rest. The map is cleared afterwards even for topics
        // whose free failed.
        for (DdeTopic topic : topics.values()) {
            try { //Fault-tolerant
                topic.freeHandle();
            }
            catch (Throwable e) {
                Log.severe(e, "Could not detach DDE topic: " + topic.getName()); //$NON-NLS-1$
            }
        }
        topics.clear();
    }
    
    /** Permite que el servicio DDE acepte conexiones entrantes asociadas a él.
     *
     * @see #stop() */
    public final void start() {
        server.start();
    }
    
    /** Evita que el servicio DDE acepte conexiones entrantes asociadas a él.
     *
     * @see #start() */
    public final void stop() {
        server.stop();
    }
    
    final int createStringHandle(String str) throws Exception {
        if (str == null) throw new NullPointerException("string is null");
        // Gives 0 when the server is not running.
        return server.createStringHandle(str);
    }
    
    final void freeStringHandle(int value) {
        server.freeStringHandle(value);
    }
    
    final void postAdvise(int value) {
        server.postAdvise(value);
    }
    
    final void copyLink(String topicName, String itemName, String itemData) {
        if (topicName == null || topicName.isEmpty()) throw new NullPointerException("topicName is null or empty");
        if (itemName == null || itemName.isEmpty()) throw new NullPointerException("itemName is null or empty");
        if (itemData == null) throw new NullPointerException("data is null");
        server.copyLink(this.name, topicName, itemName, itemData);
    }
    
}
