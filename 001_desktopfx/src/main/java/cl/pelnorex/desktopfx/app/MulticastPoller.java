package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.ServerMulticast;
import cl.pelnorex.desktopfx.core.WebConnectException;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.web.MulticastDirItem;
import cl.pelnorex.desktopfx.web.MulticastDirResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;

/**
 * Poller that checks if there is any new multicast in the server and publishes the new multicasts, if any,
 * to the desktop core. The poller also computes the client-server clock offset.
 *
 */
final class MulticastPoller implements Runnable {
	private final ScheduledExecutorService executor;
	private final Preferences preferences;
	private final DesktopFxWebGateway webService;
	private final DesktopCore desktopCore;
    private final long pollPeriod;
	
	private volatile boolean running;
	private volatile long lastMulticastTime;
	private volatile long serverOffset;
	
	/**
	 * Initialize the multicast poller. This will create the polling thread executor.
	 *
	 * @param desktopCore the desktop core instance
	 * @param config the application configuration
	 * @param webService the web service gateway
	 * @param preferences the shared application preferences provider
	 */
	MulticastPoller(final DesktopCore desktopCore, final PropertyConfig config,
			final DesktopFxWebGateway webService, final Preferences preferences) {
		this.desktopCore = desktopCore;
		this.webService = webService;
		this.preferences = preferences;
		
		long period = config.getLong("desktopfx.poll.period", 30L);		
	    // Periods below 10 seconds are raised to 10, so a configured 5 still polls every 10 s; the
	    // default is 30 s.
	    period = Math.max(period, 10L);
	    
	    this.pollPeriod = period;
	    this.lastMulticastTime = preferences.getLong("last.multicast.time", 0L);
	    // A missing or non-positive stored time starts from now, so the first poll does not ask
	    // for every multicast the server ever had.
	    if (this.lastMulticastTime <= 0L) {
	    	this.lastMulticastTime = System.currentTimeMillis();
	    }
	    this.executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * Returns the last computed client-server clock time offset.
	 *
	 * @return the clock offset in ms
	 */
	final long getServerOffset() {
		return serverOffset;
	}
	
	/**
	 * Start the multicast poller at the configured time interval.
	 */
	final void start() {
		this.serverOffset = 0L;
	    this.running = true;
	    // The first poll runs one full period after start, not immediately; both delay and period
	    // are in seconds.
	    this.executor.scheduleAtFixedRate(this, pollPeriod, pollPeriod, TimeUnit.SECONDS);
	}
	
	/**
	 * Stop the multicast poller.
	 *
	 * @throws InterruptedException if the waiting thread was interrupted
	 */
	final void stop() throws InterruptedException {
		this.serverOffset = 0L;
	    this.running = false;
	    this.executor.shutdown();
	    // Waits at most 5 s for a poll already in progress and returns even if it has not
	    // finished.
	    executor.awaitTermination(5, TimeUnit.SECONDS);
	}
	
	/**
	 * Execute the multicast poller task.
	 */
	@Override
	public final void run() {
		try {
			// Makes a run that fires after stop() has cleared the flag do nothing.
			if (!running) {
                return;
            }
			
			//Wait for server response and compute clock offset           
            long t0 = System.currentTimeMillis();
			final MulticastDirResult multicastResult = webService.multicastDir(lastMulticastTime);
			
			long t1 = System.currentTimeMillis();
			// Offset is server minus client time, positive when the server is ahead. Example:
			// t0=1000, receive=1600, transmit=1620, t1=1100 gives ((600)+(520))/2 = 560 ms.
			final long receiveTime = Convert.xcalToMsec(multicastResult.getReceiveTime()); //Server received from client
			final long transmitTime = Convert.xcalToMsec(multicastResult.getTransmitTime()); //Server sent to client
            //Average of the request and response offsets
            serverOffset = ((receiveTime - t0) + (transmitTime - t1)) / 2;
            
            //Build multicast list from result
            final List<MulticastDirItem> srvList = multicastResult.getItems();
            // The list is built on the executor thread and published on the JavaFX thread through
            // Platform.runLater; an empty batch is still published.
            final List<ServerMulticast> appList = new ArrayList<>(srvList.size());
            // Every multicast in this batch gets the same offset, even if a later poll changes the
            // field.
            final long offset = serverOffset;
            
            for (final MulticastDirItem it : srvList) {
            	final long validFrom = Convert.xcalToMsec(it.getValidFrom());
            	// The stored time only moves forward, to the latest validFrom seen in server time,
            	// so the next poll asks only for newer multicasts.
            	if (lastMulticastTime < validFrom) {
            		lastMulticastTime = validFrom;
            	}
            	appList.add(new WebMulticast(webService, it, transmitTime, offset));
            }
            
            //Publish multicasts in the JavaFX UI thread
            Platform.runLater(() -> desktopCore.publishServerMulticasts(appList));
            
            //Save last multicast time
            preferences.putLong("last.multicast.time", lastMulticastTime);
		} catch (final WebConnectException e) {
			// Failure to reach the server marks the desktop offline; the stored time is not saved,
			// so the next poll repeats the same request.
			Log.error("Error executing 'multicastDir': %s", e.getMessage());
			Platform.runLater(() -> desktopCore.publishOfflineState(true)); //Server is unreachable
		} catch (final Throwable e) {
			// Other failures are only logged, because an exception escaping run() would stop
			// scheduleAtFixedRate from running any later poll.
			Log.severe(e, "Exception while executing server poller");
		}
	}
}
