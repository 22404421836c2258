/*
 * Lays out text for a narrow Bluetooth receipt printer and sends it as ESC/POS bytes. Callers
 * connect with a callback, set alignment and character style, build the pieces of a line with
 * printLine, and send the finished line with printText. reset and printNewLine return tag strings
 * to be passed on for sending. Strings carry control bytes as tags such as <0x1B>, which
 * sendMessageTahi1 turns into raw bytes for the BluetoothChatService. usedCells and lineStarted
 * carry layout state across printLine calls until printText or printNewLine clears them, so the
 * pieces of one line must be built in order. Connection state arrives as mHandler messages, which
 * update connectionState and call the ConnectionStatus callback.
 */
package com.daldatix.printerlib.PrinterSection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for printer models; subclasses set MARGIN, the line width in character cells. usedCells
 * counts cells already used on the current line, and lineStarted is 1 once something sits on it.
 * printText and printNewLine reset both.
 */
public abstract class Printer implements iPrinter {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket socket;
    BluetoothDevice device;
    /**
     * Holds the last message passed to sendMessageTahi1.
     */
    String receivedmsg = "";
    /**
     * doublewidth, doubleheight and bold must each be 0 or 1, since printLine joins them as binary
     * digits of the style byte; setCHARASTYLE sets them and restCHARASTYLE clears them.
     */
    int doublewidth = 0;
    int count;
    int doubleheight = 0;
    int bold = 0;
    int font = 0;
    int lineStarted=0,usedCells=0,MARGIN=0;
    /**
     * Created only by connectBT; disonnected and sendMessageTahi1 use it, so a BT connect must
     * come first.
     */
    BluetoothChatService mChatService;
    private ConnectionType connectionType;
    /**
     * Stored by connect before connectBT runs, so connect-time exceptions and later handler
     * messages can both reach it.
     */
    ConnectionStatus connectionStatus;

    int[] tosnd;
    /**
     * Current alignment as setAlign stores it: 0 left, 1 middle, 2 right; it stays in force across
     * lines until changed.
     */
    int ALIGN=0;
    /**
     * 0 none, 2 connecting, 3 connected; written only by mHandler, read by isConnected and
     * getConnectionStatus.
     */
    int connectionState;
    /**
     * Sent, printcmd first and then bytearr, when sendMessageTahi1 meets a <0xPG> tag and bytearr
     * is non-empty.
     */
    byte[] printcmd;
    byte[] bytearr;

    @Override
    public boolean isConnected() {
        // True only at state 3, which mHandler stores when a MESSAGE_STATE_CHANGE carries arg1 3.
        return connectionState == 3;
    }

    @Override
    public boolean connect(ConnectionType connectionType,String address, ConnectionStatus connectionStatus) {

        // Set before connectBT because connectBT reports exceptions through this callback.
        this.connectionStatus = connectionStatus;
        switch (connectionType) {
            case BT:
                connectBT(address);
                this.connectionType = ConnectionType.BT;
                break;
            case USB:

                break;
            case TCP:

                break;


        }

        // Returns false in every case; the outcome reaches the caller later through
        // connectionStatus.
        return false;
    }

    @Override
    public boolean disonnected() {

        // mChatService exists only after a BT connect, so this needs one first.
        mChatService.stop();
        return true;
    }

    private void connectBT(final String address) {
        try {
            // mHandler is passed in so that messages the service sends it update connectionState
            // and fire the callbacks.
            mChatService = new BluetoothChatService(this, mHandler);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice rejects a malformed MAC address with IllegalArgumentException, and a
            // device without Bluetooth gives a null adapter; either ends in onFailure through the
            // catch below.
            device =mBluetoothAdapter.getRemoteDevice(address);
            mChatService.connect(device);
        }catch(Exception e){
            connectionStatus.onFailure("Printer Exception "+e.getMessage());
        }
        Log.d("innn", "connectBT: connect trying");

    }

    @Override
    public String reset() throws PrinterExceptions {
        // ESC @, the ESC/POS initialise command, as a tag string; nothing is sent here, and layout
        // state and style flags are left as they are.
        String string = "<0x1B><0x40>";
        return string;
    }

    /**
     * Sends the line padded with spaces to 32 cells unless right-aligned or already full. For
     * example, usedCells 10 adds 22 spaces. The width is fixed at 32, not MARGIN.
     */
    @Override
    public boolean printText(String string) throws PrinterExceptions {
        // Right-aligned output already reaches the end of its field and a full line needs nothing
        // more, so both are sent unpadded.
        if(ALIGN==2||usedCells>=32)
        {
            sendMessageTahi1(string);
            // Clearing both makes the next printLine start on a fresh line.
            usedCells=0;
            lineStarted=0;
        }
        else
        {
            for(int i=usedCells;i<32;i++)
                string=string+" ";
            sendMessageTahi1(string);
            usedCells=0;
            lineStarted=0;
        }
        return true;
    }

    /**
     * Turns a tag string into bytes: the text is split at each '<', and each piece's tag <0xHH> is
     * written as one byte followed by the piece's remaining text. For example "<0x1B><0x21><0x28>
     * AB" gives pieces "", "0x1B>", "0x21>" and "0x28>  AB", writing 0x1B, 0x21, then 0x28 and "
     * AB". A piece without a complete tag, such as text ahead of the first '<', is not written, so
     * text to print must follow a tag; printLine output always starts with one.
     */
    public void sendMessageTahi1(String mesg) {
        receivedmsg = mesg;

        // Empty input sends nothing.
        if (receivedmsg.length() > 0) {
            String[] split = mesg.split("<");
            String printmsg = "";
            String tag="";

            try {
                for (int i = 0; i < split.length; i++) {

                    // Puts back the '<' that split removed, so the pattern can find the tag.
                    String piece = "<" + split[i];
                    Pattern pattern = Pattern.compile("<(.*?)>");
                    Matcher matcher = pattern.matcher(piece);
                    Log.e("", " inside try catch  inside for malliiiiiiiiii");
                    printmsg = "...........";
                    if (matcher.find()) {
                        printmsg = piece.replace("<" + matcher.group(1) + ">", "");
                        tag=matcher.group(1);
                        Log.e("dfsdf","lengthis"+tag);
                        // A <0xPG> tag writes printcmd and bytearr instead of a parsed byte, and
                        // the text after it in the piece is not written.
                        if (!tag.equals("0xPG")) {
                            try {
                                String hex = matcher.group(1).replace("0x", "");
                                // Parses the hex digits and keeps the low 8 bits, so "1B" writes
                                // 27; a tag that is not hex throws before any write, so that
                                // piece's text is skipped as well. The text is encoded with the
                                // platform default charset.
                                mChatService.write((byte) Integer.parseInt(hex, 16));
                                mChatService.write(printmsg.getBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            Log.e("dfsdf","lengthis"+bytearr);
                            if(bytearr!=null&&bytearr.length>0)
                            {

                                mChatService.write(printcmd);

                                mChatService.write(bytearr);
                            }
                        }
                    }
                    Log.e("", "remaining string: " + printmsg);

                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setAlign(Align align) throws PrinterExceptions {

        switch (align)
        {
            case Left:
                ALIGN=0;
                break;
            case Middle:
                ALIGN=1;
                break;
            case Right:
                ALIGN=2;
                break;
        }

    }

    /**
     * Builds, without sending, a style tag "<0x1B><0x21><0xNN>" plus the laid-out text, and
     * advances usedCells. The style byte packs doublewidth, doubleheight and bold as 0x20, 0x10 and
     * 0x08; double width with bold gives 0x28.
     */
    @Override
    public String printLine(String string) throws PrinterExceptions {
        int stringlength=string.length();
        String []column;
        Integer []margin;
        Integer []align;
        // Defaults are one column spanning MARGIN with the current alignment; each branch below
        // replaces the field width, and Middle switches to right-alignment inside its field, so
        // printCOLUMN only ever gets 0 or 2 from here.
        column=new String[]{string};
        margin=new Integer[]{MARGIN};
        align=new Integer[]{ALIGN};
        // Left: the field is the text's own length, so it starts where the previous piece ended.
        // With double width, usedCells counts two cells per character.
        if(ALIGN==0)
        {
            lineStarted=1;
            if(doublewidth==1)
            {
                margin=new Integer[]{stringlength};usedCells=usedCells+stringlength*2;
            }
            else
            {
                margin=new Integer[]{stringlength};usedCells=usedCells+stringlength;
            }
        }
        // Middle on an empty line right-aligns inside a field ending half the text past the
        // centre. With MARGIN 32, "HELLO" gets a field of 16+2=18: 13 spaces then HELLO, and
        // usedCells becomes 18.
        if (ALIGN==1&&lineStarted==0)
        {
                align=new Integer[]{2};
                // usedCells is in cells and the field in wide cells. Four characters give usedCells
                // 20 and a 10-wide field: 6 wide spaces, then the text.
                if(doublewidth==1)
                {
                    usedCells=usedCells+MARGIN/2+stringlength;

                    margin=new Integer[]{usedCells/2};
                }
                else
                {
                    int r=MARGIN/2+stringlength/2;
                    usedCells=usedCells+r;
                    margin=new Integer[]{r};
                }
                lineStarted=1;
                String byteString = "0" + doublewidth + doubleheight + bold + "000";
                int i = Integer.parseInt(byteString, 2);
                String hexString = Integer.toString(i, 16);
                // appendZero keeps the tag two digits wide: bold alone gives "8", written <0x08>.
                hexString = appendZero(hexString);
                String cmd = "<0x1B><0x21><0x" + hexString + ">" + printCOLUMN(column, margin, align);
                return cmd;
            }

            else if(ALIGN==1&&lineStarted==1)
            {
                // Negative when earlier pieces overran MARGIN, which the next check rejects.
                int remainlength=MARGIN-usedCells;
                if(usedCells>MARGIN)
                    throw new PrinterExceptions("Length larger than Margin");


                else{
                    align=new Integer[]{2};
                    // The field is in wide cells when double width, and holds at least one
                    // character, so a full line still gets the text.
                    if(doublewidth==1)
                    {
                        // With usedCells 20 and "AB", 12 cells remain, the field is (6+2)/2=4 wide
                        // cells (two wide spaces then AB), and usedCells becomes 28.
                        int r=Math.max(1,(remainlength/2+stringlength)/2);
                        usedCells=usedCells+remainlength/2+stringlength;
                        margin=new Integer[]{r};
                    }
                    else
                    {
                        // With MARGIN 32, usedCells 10 and "AB", 22 cells remain, the field is
                        // 11+1=12 (10 spaces then AB), and usedCells becomes 22.
                        int r=Math.max(1,remainlength/2+stringlength/2);
                        usedCells=usedCells+r;
                        margin=new Integer[]{r};
                    }

                    String byteString = "0" + doublewidth + doubleheight + bold + "000";
                    int i = Integer.parseInt(byteString, 2);
                    String hexString = Integer.toString(i, 16);
                    hexString = appendZero(hexString);
                    String cmd = "<0x1B><0x21><0x" + hexString + ">" + printCOLUMN(column, margin, align);
                    return cmd;
                }

        }
        // Right on an empty line takes the full width. With something already on the line it fills
        // only what is left, then marks the line full (usedCells = MARGIN, lineStarted 0).
        if(ALIGN==2) {
            if (lineStarted==0)
            {
                if(doublewidth==1)
                {
                    margin=new Integer[]{MARGIN/2};
                }
                else
                    {
                        // Only the single-width branch clears usedCells.
                        margin=new Integer[]{MARGIN};usedCells=0;
                    }
            }
            else if(lineStarted==1)
            {
                int remainlength = MARGIN - usedCells;
                // No free cell for a character (a wide one takes two) throws, as Middle does.
                if(remainlength<doublewidth+1)
                    throw new PrinterExceptions("Length larger than Margin");
                if(doublewidth==1)
                {

                    // An odd remainder loses its last cell: 13 free cells give a 6-wide field.
                    margin=new Integer[]{remainlength/2};
                    usedCells=MARGIN;
                }
                else
                {
                    // With MARGIN 32 and usedCells 20, "AB" gets a 12-cell field: 10 spaces then
                    // AB, ending at the line's last cell.
                    margin=new Integer[]{remainlength};usedCells=MARGIN;
                }

                align = new Integer[]{ALIGN};
                String byteString = "0" + doublewidth + doubleheight + bold + "000";
                int i = Integer.parseInt(byteString, 2);
                String hexString = Integer.toString(i, 16);
                hexString = appendZero(hexString);
                String cmd = "<0x1B><0x21><0x" + hexString + ">" + printCOLUMN(column, margin, align);
                lineStarted=0;
                return cmd;
            }

            // Right on an empty line ends here, leaving lineStarted 0 so a later piece is also
            // laid out as on an empty line.
            String byteString = "0" + doublewidth + doubleheight + bold + "000";
            int i = Integer.parseInt(byteString, 2);
            String hexString = Integer.toString(i, 16);
            hexString = appendZero(hexString);
            String cmd = "<0x1B><0x21><0x" + hexString + ">" + printCOLUMN(column, margin, align);
            return cmd;
        }
        // Left ends here: the field equals the text length, so printCOLUMN returns the text as is,
        // except that a leading space is moved to the end.
        String byteString = "0" + doublewidth + doubleheight + bold + "000";
        int i = Integer.parseInt(byteString, 2);
        String hexString = Integer.toString(i, 16);
        hexString = appendZero(hexString);
        String cmd = "<0x1B><0x21><0x" + hexString + ">" + printCOLUMN(column, margin, align);
        return cmd;

    }

    @Override
    public String printNewLine() throws PrinterExceptions {
        // Layout state is cleared when the tag is built, before it is sent.
        usedCells=0;
        lineStarted=0;
        String string = "<0x0A>";
        return string;
    }

    /**
     * The First function to print the columns..
     * Input the column array, width and the alignment to print
     * String [] string = {"left","center","right"}
     * Integer [] width = {8,8,16} // 8 columns for “Left” in double mode, 8 columns for “Center” in double mode and 16 columns for “Right” in double mode
     * Integer [] align = {"0","1","2"} // whereas 0 = left, 1 = center and 2 = right
     */
    private static String printCOLUMN(String[] column, Integer[] margin, Integer[] align) {
        String cmd = "";
        String left = "";
        String cent = "";
        String right = "";
        Boolean moreRows = true;
        int nullcheck = 0;
        try {
            for (int i = 0; i < column.length; i++) {


                // Empty columns become one space so they still fill their field; if every column
                // was empty the result is an empty string. The caller's array is changed in place.
                if(column[i].equals(""))
                {
                    column[i]=" ";nullcheck++;
                }
            }
            if(nullcheck==column.length)
            {
                return cmd;
            }
            // Each pass emits one row of every column, with no line break between rows; text
            // longer than its field continues in the next row.
            while (moreRows == true) {
                for (int j = 0; j < margin.length; j++) {
                    left = "";
                    cent = "";
                    right = "";
                    for (int k = 0; k < margin[j]; k++) {
                        // Left copies up to margin characters and pads after them; a leading space
                        // is moved to the end, so " AB" in a 3-wide field gives "AB ".
                        if (align[j] == 0) {
                            if (k < column[j].length())
                                left = left + column[j].charAt(k);
                            else
                                left = left + " ";
                            if (k == margin[j] - 1) {
                                if (left.charAt(0) == ' ')
                                    left = left.substring(1, left.length()) + " ";
                                cmd = cmd + left;
                            }
                        }
                        // Centre padding alternates end and front, starting at the end, so "AB" in
                        // 6 cells gives "  AB  ".
                        if (align[j] == 1) {
                            if (k < column[j].length())
                                cent = cent + column[j].charAt(k);
                            else {
                                if (cent.length() % 2 == 0)
                                    cent = cent + " ";
                                else
                                    cent = " " + cent;
                            }
                            if (k == margin[j] - 1)
                                cmd = cmd + cent;
                        }
                        // Right writes pad spaces to the output at once and appends the text at
                        // the field's end; a trailing space in the text moves to the front, so
                        // "AB" in 5 cells gives "   AB".
                        if (align[j] == 2) {
                            if (k < column[j].length())
                                right = right + column[j].charAt(k);
                            else
                                cmd = cmd + " ";
                            if (k == margin[j] - 1) {
                                if (right.charAt(right.length() - 1) == ' ')
                                    right = " " + right.substring(0, right.length() - 1);
                                cmd = cmd + right;
                            }
                        }
                    }
                }
                // A column still longer than its field drops the printed part and forces another
                // row; one that fit becomes spaces of its length, so later rows leave it blank.
                // With field 4, "ABCDEF" gives "ABCD" then "EF  ".
                moreRows = false;
                for (int j = 0; j < margin.length; j++) {
                    if (column[j].length() > margin[j]) {
                        column[j] = column[j].substring(margin[j], column[j].length());
                        moreRows = true;
                    } else {
                        String space = "";
                        for (int j2 = 0; j2 < column[j].length(); j2++) {
                            space = space + " ";
                        }
                        column[j] = space;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during layout replaces the whole result with the text "Exptn!".
            cmd = "Exptn!";
        }
        return cmd;
    }

    @Override
    public void restCHARASTYLE() {
        // Clears all three flags at once; setCHARASTYLE sets one flag per call, so styles add up
        // until this runs.
        doublewidth = 0;
        doubleheight = 0;
        bold = 0;
    }

    @Override
    public void setCHARASTYLE(CharaStyle charastyle) {
        switch (charastyle) {
            case Bold:
                bold = 1;
                break;
            case DoubleHeight:
                doubleheight = 1;
                break;
            case DoubleWidth:
                doublewidth = 1;
                break;
        }
    }
    private static String appendZero(String hexString) {

        // The style byte is at most 0x38, so at most one zero is needed.
        if (hexString.length() == 1) {
            return "0" + hexString;
        }
        return hexString;
    }


    /**
     * Codes that mHandler switches on in msg.what; MESSAGE_WRITE and MESSAGE_TOAST have no case,
     * so such messages are ignored.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Bundle key under which a MESSAGE_DEVICE_NAME message carries the device name.
     */
    public static final String DEVICE_NAME = "device_name";


    /**
     * Set from MESSAGE_DEVICE_NAME and used only in a log line.
     */
    private String mConnectedDeviceName = null;


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the Printer, so
     * that thread needs one; the callbacks run on it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // arg1 carries the new state; 1 and 0 both store 0, so connectionState only
                    // ever holds 0, 2 or 3.
                    switch (msg.arg1) {
                        // connected
                        case 3:
                            connectionState = 3;
                            Log.e("innn", "handleMessage: Connected " + mConnectedDeviceName);
                            if (connectionStatus != null) {
                                connectionStatus.onSucess();

                            }

                            break;
                        // connecting
                        case 2:
                            connectionState = 2;

                            Log.e("innn", "handleMessage: Connecting ");

                            break;
                        // listening or no connection
                        case 1:
                        case 0:
                            connectionState = 0;
                            if (connectionStatus != null) {
                                // Called for both 1 and 0, so any move into these states, not only
                                // a failed attempt, reaches onFailure.
                                connectionStatus.onFailure("Device Connection failed");

                            }

                            Log.e("innn", "handleMessage: none");

                            break;
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are valid; the text, with every "BL=" removed once
                    // it has at least five characters, is only logged.
                    String myreadmessageout = new String(readBuf, 0, msg.arg1);
                    Log.e("", "READ MESSEGE OUT :" + myreadmessageout);
                    System.out.println("dcd" + " myread " + myreadmessageout);
                    if (myreadmessageout.length() >= 5) {
                        myreadmessageout=myreadmessageout.trim().replace("BL=","");
                        Log.e("", "READ MESSEGE :" + myreadmessageout);
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    try {
                        // Blocks the handler's thread for 500 ms before it can handle the next
                        // message.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }
    };


    private void setCmd(byte val) {
        tosnd[count] = val;
        count++;
    }

    public String getConnectionStatus() {
        String responsestring="";

        // Maps the stored state to a label; any other value gives an empty string.
        switch (connectionState) {
            case 0:
                responsestring= "None";
                break;
            case 2:
                responsestring= "Connecting";

                break;
            case 3:
                responsestring= "Connected";
                break;
        }
        return responsestring;
    }





}
