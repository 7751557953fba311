/*
 * Runs as a JavaFX background task that downloads a named extension part through the JNLP download
 * service. The service calls back into this listener while it works, and each callback is turned
 * into the task's progress and message. call() asks for the download only when the JNLP basic
 * service is available, and in either case it ends at full progress.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.jnlp.JnlpBasicService;
import cl.pelnorex.desktopfx.jnlp.JnlpDownloadListener;
import cl.pelnorex.desktopfx.jnlp.JnlpDownloadService;

import java.net.URL;

import javafx.concurrent.Task;

final class PartDownloadTask extends Task<Void> implements JnlpDownloadListener {
  private final String partName;
  private final URL pluginUrl;

  PartDownloadTask(String partName, URL pluginUrl) {
    if (partName == null || partName.isEmpty())
      throw new NullPointerException("partName is null or empty");
    if (pluginUrl == null) throw new NullPointerException("plugins URL is null");
    this.partName = partName;
    this.pluginUrl = pluginUrl;
  }

  /**
   * Progress is a percentage out of 100, so a callback of 40 becomes progress 0.4. A null url
   * leaves the previous message in place.
   */
  private void reportProgress(URL url, int percent) {
    updateProgress(percent, 100);
    if (url != null) updateMessage(url.toExternalForm());
  }

  @Override
  public final void downloadFailed(URL url, String version) {
    // A failed download is reported at 100 percent, the same as a finished one.
    reportProgress(url, 100);
  }

  @Override
  public final void progress(URL url, String version, long readSoFar, long total, int percent) {
    reportProgress(url, percent);
  }

  @Override
  public final void upgradingArchive(URL url, String version, int patchPercent, int percent) {
    reportProgress(url, percent);
  }

  @Override
  public final void validating(URL url, String version, long entry, long total, int percent) {
    reportProgress(url, percent);
  }

  @Override
  protected final Void call() throws Exception {
    if (JnlpBasicService.isAvailable())
      JnlpDownloadService.loadExtensionPart(pluginUrl, null, partName, this);
    // This is reached even when no download was started, so the task always ends at full progress.
    updateProgress(100, 100);
    Thread.sleep(80);
    return null;
  }
}
