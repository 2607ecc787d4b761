package com.obrivio.utilities;

import static org.junit.Assert.assertNull;

import com.obrivio.structures.HWebLogging;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chilkat's licence check stays in force: the zip of the log folder is refused, so the upload reports failure. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilitiesTest
{
	@Test
	public void zipFolderIsRefusedWithoutLicence() throws Exception
	{
		File dir = Files.createTempDirectory("logs").toFile();
		Files.write(new File(dir, "log.txt").toPath(), "line\n".getBytes("UTF-8"));
		assertNull(ZipUtilities.zipFolder(dir.getPath(), HWebLogging.getInstance()));
	}
}
