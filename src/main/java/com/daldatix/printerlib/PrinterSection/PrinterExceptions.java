/*
 * Checked exception holding only a message; printLine throws it when a piece overruns the line
 * width.
 */
package com.daldatix.printerlib.PrinterSection;

public class PrinterExceptions extends Exception{
    public PrinterExceptions(String exception)
    {
        super(exception);
    }
}
