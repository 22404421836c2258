package com.daldatix.printerlib.PrinterSection;

/**
 * CharaStyle refers the font style of printing
 */
public enum CharaStyle {

    /**
     * <b>Bold</b>, <b>DoubleHeight</b>, <b>DoubleWidth</b>
     */
    Bold,DoubleHeight,DoubleWidth
}
