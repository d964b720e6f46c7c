// Stand-in for the Zebra SDK's com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException: the printer
// reported a control language other than ZPL or CPCL (line_print), or none.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception
{
	public ZebraPrinterLanguageUnknownException(String message)
	{
		super(message);
	}
}
