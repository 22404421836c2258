/*
 * Callback pair telling the caller whether a printer connection attempt succeeded or failed, with
 * a message on failure.
 */
package com.daldatix.printerlib.PrinterSection;

public interface ConnectionStatus {


    void onSucess();

    void onFailure(String msg);
}
