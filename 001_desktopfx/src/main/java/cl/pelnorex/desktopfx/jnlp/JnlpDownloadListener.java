/*
 * Callbacks for download failure, progress, patching and validation, matching
 * DownloadServiceListener's methods one to one so DownloadListenerAdapter can forward each call.
 */
package cl.pelnorex.desktopfx.jnlp;

import java.net.URL;

/**
 * Listener para descargas JNLP.
 */
public interface JnlpDownloadListener {

    public void downloadFailed(URL url, String version);

    public void progress(URL url, String version, long readSoFar, long total, int overallPercent);

    public void upgradingArchive(URL url, String version, int patchPercent, int totalPercent);

    public void validating(URL url, String version, long entry, long total, int validatingPercent);

}
