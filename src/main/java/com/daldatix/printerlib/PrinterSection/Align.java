package com.daldatix.printerlib.PrinterSection;

/**
 * Align refers the align of printing
 */
public enum Align {

    /**
     * Printer.setAlign maps these to 0, 1 and 2, in this order.
     */
    Left,Middle,Right
}
