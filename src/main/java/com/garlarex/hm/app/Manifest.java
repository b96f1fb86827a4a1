/*
 * Holds two custom permission name strings as constants in a nested permission class.
 */
package com.garlarex.hm.app;

public final class Manifest {

	public static final class permission {
		public static final String RECEIVE_ADM_MESSAGE = "com.garlarex.hm.app.permission.RECEIVE_ADM_MESSAGE";
		public static final String C2D_MESSAGE = "com.garlarex.hm.app.permission.C2D_MESSAGE";
	}
	
	
}
