/*
 * Exposes the package's C2D_MESSAGE permission name as a single string constant.
 */
package com.elravo.gobandroid;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.elravo.gobandroid.permission.C2D_MESSAGE";
	}
}
