package cl.pelnorex.desktopfx.dde;

import javafx.application.Platform;

/** Runs topic queries on the FX thread. */
final class FxQueryTask implements Runnable {
    
    private volatile Throwable failure;
    private volatile String itemName;
    
    private volatile String result;
    private volatile DdeTopic topic;
    
    /** This is called by the Dde thread. */
    synchronized final String queryOnFxThread(DdeTopic topic, String itemName) throws Exception {
        if (topic == null) throw new NullPointerException("DDE topic is null");
        if (itemName == null || itemName.isEmpty()) throw new NullPointerException("itemName is null or empty");
        // On the FX thread, waiting for runLater would block forever, so the query runs inline.
        if (Platform.isFxApplicationThread()) //Already on the FX thread
            return topic.fireQuery(itemName);
        this.itemName = itemName;
        this.topic = topic;
        this.result = null;
        this.failure = null;
        // Both methods share this lock. run() cannot notify until wait() below releases it, so the
        // wakeup is not lost. Only one query runs at a time, since the fields are reused.
        Platform.runLater(this);
        wait();
        //Check response at calling thread: rethrow failure to mimic behavior
        Throwable temp;
        if ((temp = failure) != null) {
            if (temp instanceof Error)
                throw (Error)temp;
            else
                throw (Exception)temp;
        }
        // Null when no listener resolved the item.
        return result; //Null if the query stays unresolved
    }
    
    /** This is invoked at the FX thread. */
    @Override
    public synchronized final void run() {
        try {
            result = topic.fireQuery(itemName);
        }
        catch (Throwable e) {
            failure = e; //Mimic behavior at calling thread
        }
        finally {
            notifyAll(); //Inform work finished to calling thread
        }
    }
    
}
