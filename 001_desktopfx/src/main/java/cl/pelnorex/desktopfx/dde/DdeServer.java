package cl.pelnorex.desktopfx.dde;

import cl.pelnorex.desktopfx.app.Jni;
import cl.pelnorex.desktopfx.app.Log;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/** DDE server based on JNI implementation. */
final class DdeServer implements Runnable {
    
    private static final Charset UTF16LE_CHARSET = Charset.forName("UTF-16LE");
    private static final Charset LATIN1_CHARSET = Charset.forName("ISO-8859-1");
    
    private volatile int serviceHandle;
    private volatile int instanceId;
    private final DdeService service;
    private final FxQueryTask fxQuery;
    private final HandleRequest requests;
    private final Semaphore started;
    private volatile Thread thread;
    private final ConcurrentLinkedQueue<Runnable> pending;
    
    DdeServer(DdeService service) {
        this.service = service;
        this.started = new Semaphore(0);
        this.fxQuery = new FxQueryTask();
        this.requests = new HandleRequest();
        this.pending = new ConcurrentLinkedQueue<>();
    }
    
    final void start() {
        if (!isConnected()) {
            thread = new Thread(this, "DdeThread");
            thread.setDaemon(true);
            thread.start(); //Launch DDE thread
            started.acquireUninterruptibly();
        }
    }
    
    final void stop() {
        if (isConnected()) {
            Jni.ddePostMessage(18);
            started.acquireUninterruptibly();
        }
    }
    
    final void copyLink(String applName, String topicName, String itemName, String data) {
        if (isConnected()) { //Native code places the link on the Clipboard
            Jni.ddeCopyLink(applName, topicName, itemName, data);
        }
        else { //Use standard JavaFX to access Clipboard
            ClipboardContent content = new ClipboardContent();
            content.putString(data);
            Clipboard.getSystemClipboard().setContent(content);
        }
    }
    
    final int createStringHandle(String str) throws Exception {
        if (isConnected()) //Use DDE to create handle
            return requests.requestStringHandle(str);
        return 0; //Without active DDE service this should be a no-op
    }
    
    final void freeStringHandle(int value) {
        runOnDdeThread(()->Jni.ddeFreeStringHandle(this.instanceId, value));
    }
    
    final void postAdvise(int value) {
        runOnDdeThread(()->Jni.ddePostAdvise(this.instanceId, value, 0));
    }
    
    private boolean isConnected() {
        return instanceId != 0;
    }
    
    /** Execute a runnable asynchronously in the server's thread.
     *
     * @param runnable The code to be run on the thread */
    private void runOnDdeThread(Runnable runnable) {
        if (isConnected() && runnable != null) { //Not run when not connected
            if (Thread.currentThread() == thread) {
                runnable.run(); //Already at DDE thread
                return;
            }
            pending.add(runnable); //Run when possible at the thread
            Jni.ddePostMessage(45059);
        }
    }
    
    @Override
    public final void run() {
        try {
            Jni.ddeRunServer(this, service.getName(), 3936256);
        }
        catch (Throwable e) {
            Log.severe(e, "Exception while executing ddeRunServer"); //$NON-NLS-1$
        }
        finally { //Ensure release code is always called
            //Signal main thread service stopped
            this.serviceHandle = 0;
            this.instanceId = 0;
            this.started.release();
        }
    }
    
    /** This is called by the DDE thread. */
    final int ddeCallback(int type, int format, int conversation, int string1, int string2, int data, int data1, int data2) {
        try {
            switch(type) {
                case 4144:
                    if (format != 1 && format != 13) //Allow standard text and Unicode
                        return 0;
                    if (service.findTopic(string1) == null) //Confirm that topic is registered
                        return 0;
                    return 1;
                case 4194:
                    if (data2 != 0)
                        return 0;
                    if (string2 != serviceHandle) //Must agree with service
                        return 0;
                    if (service.findTopic(string1) == null) //Confirm that topic is registered
                        return 0;
                    return 1;
                case 8226:
                    return provideData(format, string1, string2);
                case 8368:
                    return provideData(format, string1, string2);
                case 45056: //Server registered
                    this.instanceId = data1;
                    this.serviceHandle = data2;
                    this.started.release(); //Signal main thread service started
                    return 0;
                case 45057: //Server shutting down
                    service.releaseTopics();
                    this.instanceId = 0;
                    this.serviceHandle = 0;
                    return 0;
                case 45058: //String handles must be created at this thread
                    requests.completeStringHandle(this.instanceId);
                    return 0;
                case 45059: //Run queued runnables
                    Runnable runnable;
                    while ((runnable = pending.poll()) != null) {
                        try {
                            runnable.run();
                        }
                        catch (Throwable e) {
                            Log.severe(e, "Error while executing asynchronous runnable");
                        }
                    }
                    return 0;
                default:
                    return 0;
            }
        }
        catch (Throwable e) {
            Log.severe(e, "Exception while executing ddeCallback"); //$NON-NLS-1$
            return 0; //Ensure exception is never thrown up to native code
        }
    }
    
    private int provideData(int format, int topicHandle, int itemHandle) throws Exception {
        if (format != 1 && format != 13)
            return 0; //Return not supported data transfer
        DdeTopic topic;
        if ((topic = service.findTopic(topicHandle)) == null)
            return 0; //Return not supported data transfer
        String itemName;
        if ((itemName = Jni.ddeQueryString(instanceId, itemHandle)) == null)
            return 0; //Return not supported data transfer
        String result;
        if ((result = fxQuery.queryOnFxThread(topic, itemName)) == null)
            return 0; //Return not supported data transfer
        //Data is sent NUL-terminated
        byte[] bytes = (result + "\u0000").getBytes(format == 1 ? LATIN1_CHARSET : UTF16LE_CHARSET);
        return Jni.ddeCreateDataHandle(instanceId, bytes, itemHandle, format, 0);
    }
    
}
