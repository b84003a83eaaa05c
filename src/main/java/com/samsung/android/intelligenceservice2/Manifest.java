/*
 * Holds the permission name strings for reading and writing place data, so code can refer to them
 * without repeating the literals.
 */
package com.samsung.android.intelligenceservice2;

public final class Manifest {
	public static final class permission {
		public static final String READ_PLACE =
				"com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE";
		public static final String WRITE_PLACE =
				"com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE";
	}
}
