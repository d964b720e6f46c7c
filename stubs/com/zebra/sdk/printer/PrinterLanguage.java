// Stand-in for the Zebra SDK's com.zebra.sdk.printer.PrinterLanguage: the printer's control language.
package com.zebra.sdk.printer;

public enum PrinterLanguage
{
	ZPL, CPCL
}
