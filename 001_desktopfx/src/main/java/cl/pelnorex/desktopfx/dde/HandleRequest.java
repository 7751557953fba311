package cl.pelnorex.desktopfx.dde;

import cl.pelnorex.desktopfx.app.Jni;

/** Hands the creation of DDE string handles over to the DDE thread. */
final class HandleRequest {
    
    private volatile Throwable failure;
    private volatile int handle;
    private volatile String name;
    
    /** This is called by the requesting thread and waits for the DDE thread. */
    synchronized final int requestStringHandle(String name) throws Exception {
        if (name == null) throw new NullPointerException("str is null");
        // Must not be called on the DDE thread, because it waits for a message only that thread
        // processes.
        this.name = name; //So the main DDE thread has the string to create
        this.handle = 0; //Being created
        this.failure = null;
        // The lock is held until wait(), so completeStringHandle cannot notify before this thread
        // is waiting.
        Jni.ddePostMessage(45058);
        wait();
        //Check response at calling thread: rethrow failure to mimic behavior
        Throwable temp;
        if ((temp = failure) != null) {
            if (temp instanceof Error)
                throw (Error)temp;
            else
                throw (Exception)temp;
        }
        return handle;
    }
    
    /** This is called by the DDE thread. */
    synchronized final void completeStringHandle(int instanceId) {
        try {
            // On failure the handle stays 0 and the failure is rethrown to the requester.
            this.handle = Jni.ddeCreateStringHandle(instanceId, name);
        }
        catch (Throwable e) {
            this.failure = e; //Mimic behavior at calling thread
        }
        finally {
            notifyAll(); //Inform work finished to calling thread
        }
    }
    
}
