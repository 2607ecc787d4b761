/*
 * File paths: an HWeb folder on external storage holding logs, cache and a UID file, plus a UID
 * file in internal storage. UUIDFileLocal calls mVMDT.getAppContext() when the class loads, so
 * that context must exist before first use.
 */
package com.obrivio.constants;

import android.os.Environment;

import com.obrivio.mVMDT.mVMDT;

public final class FileConstants {
	public static final String PrimaryDir = Environment.getExternalStorageDirectory() + "/HWeb/";
	public static final String LogDir = PrimaryDir + "Logs/";
	public static final String CacheDir = PrimaryDir + "/Cache/";
	public static final String UUIDFile = PrimaryDir + "UID";
	public static final String UUIDFileLocal = mVMDT.getAppContext().getFilesDir().getAbsolutePath() + "/UID";
}
