package com.obrivio.mVMDT;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartJobTest extends AppTestBase
{
	@Test
	public void startFetchesConfigAndLoadsMainUrl() throws Exception
	{
		launch();
		assertTrue(loaded().get(0).endsWith("loading.html"));
	}
}
