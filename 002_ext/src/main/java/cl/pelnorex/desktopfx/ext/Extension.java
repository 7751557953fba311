package cl.pelnorex.desktopfx.ext;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.ExtensionBase;

/**
 * DesktopFX extension that does nothing on start and stop.
 *
 * project: desktopfx
 */

public final class Extension extends ExtensionBase
{
	/**
	 * The desktop argument is ignored, so no state is kept.
	 */
	@Override
    public final void start(Desktop desktop) throws Exception
	{
		return;
	}
	
	/**
	 * Nothing was set up in start, so there is nothing to release.
	 */
	@Override
	public final void stop() throws Exception
	{
		return;
	}
}
