/*
 * Holds one permission name string as a nested static constant.
 */
package com.obrivio.mVMDT;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.obrivio.mVMDT.permission.C2D_MESSAGE";
	}
}
