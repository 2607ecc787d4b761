/*
 * Callbacks a client implements to receive parsed relay messages and log text.
 */
package com.obrivio.networking;

public abstract class RelayMessageNotifier
{

	public abstract void MessageReceived(int MessageType, String Sender, String Message);

	public abstract void LogMessage(String Data);

}
