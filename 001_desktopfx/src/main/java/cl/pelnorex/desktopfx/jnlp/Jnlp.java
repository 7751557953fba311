/*
 * Looks up the JNLP BasicService and DownloadService once, in static field initializers, and turns
 * any lookup failure into null so that callers never see the exception. The other methods read
 * those cached services and fall back to null or false when a service is absent.
 */
package cl.pelnorex.desktopfx.jnlp;

import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.ServiceManager;

public final class Jnlp
{
private Jnlp() { }

/**
 * Set once when the class loads; null whenever ServiceManager.lookup threw, and every accessor
 * below checks for that.
 */
private static final BasicService basicService = lookupBasicService();

private static BasicService lookupBasicService()
    {
    try
        {
        return ((BasicService)ServiceManager.lookup(BasicService.class.getName()));
        }
    catch(Throwable ignore) { return(null); }
    }

public static boolean isAvailable()
    { return((getCodeBase() != null) ? true : false); }

public static URL getCodeBase()
    {
    if (basicService != null)
        return(basicService.getCodeBase());
    else return(null);
    }

/**
 * Reports false when the service is absent, so a missing service reads as online.
 */
public static boolean isOffline()
    {
    if (basicService != null)
        return(basicService.isOffline());
    else return(false);
    }

// ------------------------------------------------------------------------------------------------

private static final DownloadService downloadService = lookupDownloadService();

private static DownloadService lookupDownloadService()
    {
    try
        {
        return
            ((DownloadService)ServiceManager.lookup(DownloadService.class.getName()));
        }
    catch(Throwable ignore) { return(null); }
    }

public static DownloadService getDownloadService()
    { return(downloadService); }

}
