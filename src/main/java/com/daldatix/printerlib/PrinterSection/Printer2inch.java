package com.daldatix.printerlib.PrinterSection;

/**
 * Printer refers the functional aspects of the Printer
 */
public class Printer2inch extends Printer {

    /**
     * A 2-inch line is 32 character cells, matching printText's fixed pad width.
     */
    public Printer2inch(){
       super();
        MARGIN=32;
    }
}
