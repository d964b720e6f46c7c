// Stand-in for the Zebra SDK's com.zebra.sdk.printer.ZebraPrinter: a printer reached over a Connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinter
{
	private final Connection connection;
	private final PrinterLanguage language;

	ZebraPrinter(Connection connection, PrinterLanguage language)
	{
		this.connection = connection;
		this.language = language;
	}

	public PrinterLanguage getPrinterControlLanguage()
	{
		return language;
	}

	/** Asks the printer now (~HS), on every call. */
	public PrinterStatus getCurrentStatus() throws ConnectionException
	{
		return new PrinterStatus(connection);
	}
}
