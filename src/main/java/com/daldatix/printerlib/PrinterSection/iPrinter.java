/*
 * Contract for a printer: connect with a ConnectionType, an address and a callback, then lay out
 * text. setAlign and setCHARASTYLE change state that later printLine calls apply. printLine,
 * printNewLine and reset return tag strings such as <0x0A>, while printText sends its argument.
 * disonnected closes the connection.
 */
package com.daldatix.printerlib.PrinterSection;

public interface iPrinter {



    String reset() throws PrinterExceptions;

    boolean printText(String string) throws PrinterExceptions;

    void setAlign(Align align) throws PrinterExceptions;

    String printLine(String string) throws PrinterExceptions;

    String printNewLine() throws PrinterExceptions;

    void restCHARASTYLE() throws PrinterExceptions;

    void setCHARASTYLE(CharaStyle charaStyle) throws PrinterExceptions;


    public enum ConnectionType {
        TCP, BT, USB
    }

    public enum BaudRate {
        Rate_9600, Rate_19200, Rate_38400, Rate_57600, Rate_115200
    }



    /**
     * Connection
     *
     */
    boolean connect(ConnectionType connectionType, String address,ConnectionStatus connectionStatus);

    boolean isConnected();

    boolean disonnected();
}
