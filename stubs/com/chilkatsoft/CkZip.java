/*
 * Replacement for CkZip of Chilkat's commercial library (com.chilkatsoft), which cannot be had:
 * only the members that com.obrivio.utilities.ZipUtilities calls, zipping for real with java.util.zip.
 * UnlockComponent is Chilkat's licence check. This replacement holds no licence, so it always refuses
 * and ZipUtilities.zipFolder returns null.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CkZip
{
	private String lastError = "";
	private String zipName;
	// Entry name in the zip -> file on disk, in the order appended; read when the zip is written.
	private final List<String> entryNames = new ArrayList<String>();
	private final List<File> entryFiles = new ArrayList<File>();

	/** Licence check: always refused, there is no licence to unlock. */
	public boolean UnlockComponent(String unlockCode)
	{
		lastError = "UnlockComponent: this replacement of Chilkat's CkZip has no licence to unlock; "
				+ "the unlock code was not accepted.";
		return false;
	}

	public String lastErrorText()
	{
		return lastError;
	}

	/** Starts a new, empty zip named zipName (held in memory). */
	public boolean NewZip(String zipName)
	{
		this.zipName = zipName;
		entryNames.clear();
		entryFiles.clear();
		lastError = "";
		return true;
	}

	/** Adds the files under dir (and under its sub folders when recurse), named relative to dir. */
	public boolean AppendFiles(String dir, boolean recurse)
	{
		File root = new File(dir);
		if (zipName == null)
		{
			lastError = "AppendFiles: no zip was started with NewZip.";
			return false;
		}
		if (!root.isDirectory())
		{
			lastError = "AppendFiles: " + dir + " is not a directory.";
			return false;
		}
		append(root, "", recurse);
		lastError = "";
		return true;
	}

	private void append(File folder, String prefix, boolean recurse)
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isDirectory())
			{
				if (recurse)
					append(f, prefix + f.getName() + "/", true);
			}
			else
			{
				entryNames.add(prefix + f.getName());
				entryFiles.add(f);
			}
		}
	}

	/** Writes the zip with the appended files into data. */
	public boolean WriteToMemory(CkByteData data)
	{
		if (zipName == null)
		{
			lastError = "WriteToMemory: no zip was started with NewZip.";
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < entryNames.size(); i++)
			{
				zos.putNextEntry(new ZipEntry(entryNames.get(i)));
				zos.write(Files.readAllBytes(entryFiles.get(i).toPath()));
				zos.closeEntry();
			}
		}
		catch (IOException e)
		{
			lastError = "WriteToMemory: " + e;
			return false;
		}
		data.setData(bytes.toByteArray());
		lastError = "";
		return true;
	}
}
