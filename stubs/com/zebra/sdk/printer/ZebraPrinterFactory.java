// Stand-in for the Zebra SDK's com.zebra.sdk.printer.ZebraPrinterFactory: asks the printer for its control
// language with the SGD query ! U1 getvar "device.languages" (answer: the value in double quotes).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class ZebraPrinterFactory
{
	public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException
	{
		byte[] query = "! U1 getvar \"device.languages\"\r\n".getBytes(StandardCharsets.US_ASCII);
		String answer = new String(connection.sendAndWaitForResponse(query, 2000, '"', 2), StandardCharsets.US_ASCII);
		int first = answer.indexOf('"');
		int last = answer.lastIndexOf('"');
		String language = first < last ? answer.substring(first + 1, last) : "";
		if (language.contains("zpl"))
		{
			return new ZebraPrinter(connection, PrinterLanguage.ZPL);
		}
		if (language.equals("line_print"))
		{
			return new ZebraPrinter(connection, PrinterLanguage.CPCL);
		}
		throw new ZebraPrinterLanguageUnknownException("Unknown printer language: \"" + language + "\"");
	}
}
