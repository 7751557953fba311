/*
 * Wraps a JnlpDownloadListener so it can be handed to the JNLP DownloadService, forwarding each
 * DownloadServiceListener callback to it with the same arguments. JnlpDownloadService creates one
 * per loadExtensionPart call when a listener is given.
 */
package cl.pelnorex.desktopfx.jnlp;

import java.net.URL;

import javax.jnlp.DownloadServiceListener;

final class DownloadListenerAdapter implements DownloadServiceListener {

    private final JnlpDownloadListener listener;

    /**
     * Rejects null here so no callback can fail on a missing delegate; JnlpDownloadService passes
     * a null listener through unwrapped instead.
     */
    DownloadListenerAdapter(JnlpDownloadListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener is null");
        }
        this.listener = listener;
    }

    @Override
    public final void downloadFailed(URL url, String version) {
        listener.downloadFailed(url, version);
    }

    @Override
    public final void progress(URL url, String version, long readSoFar, long total, int overallPercent) {
        listener.progress(url, version, readSoFar, total, overallPercent);
    }

    @Override
    public final void upgradingArchive(URL url, String version, int patchPercent, int totalPercent) {
        listener.upgradingArchive(url, version, patchPercent, totalPercent);
    }

    @Override
    public final void validating(URL url, String version, long entry, long total, int validatingPercent) {
        listener.validating(url, version, entry, total, validatingPercent);
    }

}
