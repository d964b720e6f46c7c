// Stand-in for the status object of the Zebra SDK's ZebraPrinter.getCurrentStatus(). It sends the ZPL host
// status query ~HS; the printer answers three strings, each <STX>...<ETX><CR><LF>. String 1 is
// aaa,b,c,... with b = paper out flag and c = pause flag; string 2 is mmm,n,o,... with o = head up flag.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class PrinterStatus
{
	public final boolean isHeadOpen;
	public final boolean isPaperOut;
	public final boolean isPaused;

	PrinterStatus(Connection connection) throws ConnectionException
	{
		byte[] query = "~HS".getBytes(StandardCharsets.US_ASCII);
		String answer = new String(connection.sendAndWaitForResponse(query, 2000, '\u0003', 3), StandardCharsets.US_ASCII);
		String[] strings = answer.split("\u0003");
		if (strings.length < 3)
		{
			throw new ConnectionException("No complete host status from the printer: " + answer);
		}
		String[] one = strings[0].substring(strings[0].indexOf('\u0002') + 1).split(",");
		String[] two = strings[1].substring(strings[1].indexOf('\u0002') + 1).split(",");
		if (one.length < 3 || two.length < 3)
		{
			throw new ConnectionException("Malformed host status from the printer: " + answer);
		}
		isPaperOut = one[1].equals("1");
		isPaused = one[2].equals("1");
		isHeadOpen = two[2].equals("1");
	}
}
