package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.util.OsType;

/**
 * Native methods of the desktopfx library (Windows: registry, volume serial number and DDE).
 * The library is loaded only on Windows; elsewhere, and when it is missing, every native call throws
 * {@link UnsatisfiedLinkError}, which the callers take as "not available".
 */
public final class Jni {

	private Jni() {
	}

	/**
	 * Loads the desktopfx native library on Windows. A missing library is logged, not thrown.
	 */
	static void loadDesktopLibrary() {
		if (OsType.isWindows()) {
			try {
				System.loadLibrary("desktopfx");
			}
			catch (Throwable e) {
				Log.severe(e, "Could not load the desktopfx native library");
			}
		}
	}

	/* Registry and station */
	static native String regRead(int hkey, String path, String name);
	static native void regWrite(int hkey, String path, String name, String value);
	static native int getSerialNumber();

	/* DDE (the native side calls back DdeServer.ddeCallback) */
	public static native void ddeRunServer(Object server, String serviceName, int flags);
	public static native void ddePostMessage(int message);
	public static native void ddeCopyLink(String applName, String topicName, String itemName, String data);
	public static native int ddeCreateStringHandle(int instanceId, String value);
	public static native void ddeFreeStringHandle(int instanceId, int handle);
	public static native void ddePostAdvise(int instanceId, int topicHandle, int itemHandle);
	public static native String ddeQueryString(int instanceId, int handle);
	public static native int ddeCreateDataHandle(int instanceId, byte[] data, int itemHandle, int format, int flags);

}
