package cl.pelnorex.desktopfx.face;

/*
 * Panel positions.
 */
enum PanelPosition
{
	HIDDEN, TOP, BOTTOM;
	
	/**
	 * Gets the enum for the specified name.<br>
	 * @param name - the name of the enum element.<br>
	 * @param dv - the default element if the name is empty or not found.<br>
	 * @return the enum element for the specified name.<br>
	 */
	static PanelPosition fromName(String name, PanelPosition dv)
	{
		// Matching is exact and case-sensitive. Null, empty or unknown names return dv, which may
		// itself be null.
		if(name != null && !name.isEmpty())
		{
			for(PanelPosition position: PanelPosition.values())
			{
				if(name.equals(position.name()))
				{
					return position;
				}
			}
		}
		return dv;
	}
}
