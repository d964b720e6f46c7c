// Stand-in for the Zebra SDK's com.zebra.sdk.comm.Connection (the SDK can't be had): a link to a printer.
package com.zebra.sdk.comm;

public interface Connection
{
	void open() throws ConnectionException;

	boolean isConnected();

	void close() throws ConnectionException;

	void write(byte[] data) throws ConnectionException;

	/**
	 * Writes a query, then reads the answer until it holds endCount bytes equal to end, or until
	 * timeoutMillis pass, or until the printer closes; returns what was read.
	 */
	byte[] sendAndWaitForResponse(byte[] data, int timeoutMillis, char end, int endCount) throws ConnectionException;
}
