/*
 * Replacement for CkByteData of Chilkat's commercial library (com.chilkatsoft), which cannot be had:
 * a small holder of bytes with only the members that com.obrivio.utilities.ZipUtilities calls.
 */
package com.chilkatsoft;

public class CkByteData
{
	private byte[] data = new byte[0];

	void setData(byte[] data)
	{
		this.data = data;
	}

	public byte[] toByteArray()
	{
		return data.clone();
	}
}
