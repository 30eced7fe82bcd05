/*
 * Exposes one permission-name string constant through the nested Manifest.permission class.
 */
package com.nineoldandroids;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String GetuiService = "getui.permission.GetuiService";
	}
}
