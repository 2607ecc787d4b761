package com.obrivio.networking;

public abstract class AsyncNotifier
{

	/**
	 * Package-private constructor, so only classes in com.obrivio.networking can subclass this.
	 */
	AsyncNotifier()
	{
	}

	public abstract void LogMessage(String Data);
	
	public abstract void DataReceived( String receiveBuffer );

	public abstract void Connected();

}
