/*
 * Robolectric tests for Printer2inch over a shadowed Bluetooth link. They connect with callbacks
 * that record outcomes in results, then print styled, aligned lines and compare the bytes that
 * reach the socket. They also feed input back through the socket and disconnect. Since
 * BluetoothChatService connects and reads on its own thread and reports through the main-looper
 * Handler, every check that depends on those messages first pumps the looper through await.
 * printLine layout is also checked as plain tag strings, including the exceptions raised once a
 * line is full.
 */
package com.daldatix.printerlib.PrinterSection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.daldatix.printerlib.DummyClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Printer2inchTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Filled in call order with "success" or the failure text, so a test can look for one exact
     * outcome.
     */
    private final List<String> results = new ArrayList<>();
    private final ConnectionStatus callbacks = new ConnectionStatus() {
        @Override
        public void onSucess() {
            results.add("success");
        }

        @Override
        public void onFailure(String msg) {
            results.add(msg);
        }
    };

    private static String spaces(int n) {
        return " ".repeat(n);
    }

    /** Runs the Handler's messages until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so
        // that messages posted from the connect thread get handled. The final assert fails if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** printLine on another thread, so a layout that never ends fails instead of hanging. */
    private static String printLine(iPrinter printer, String text) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // The 10 s timeout turns an endless layout into a TimeoutException, and unwrapping the
            // ExecutionException lets assertThrows see PrinterExceptions itself.
            return thread.submit(() -> printer.printLine(text)).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            // shutdownNow interrupts a layout that is still running after a timeout.
            thread.shutdownNow();
        }
    }

    private static BluetoothSocket socket() throws IOException {
        // Built for the same ADDRESS the printer connects to, and used here to read what the
        // printer wrote and to feed it input.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static byte[] sent(BluetoothSocket socket) throws IOException {
        // Reading drains the sink, so each call returns only the bytes written since the previous
        // call.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    private static byte[] bytes(String tags, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tags are space-separated hex bytes, so "1B 21 08" gives 0x1B, 0x21, 0x08, followed by
        // the text's bytes.
        for (String hex : tags.split(" "))
            out.write(Integer.parseInt(hex, 16));
        out.writeBytes(text.getBytes());
        return out.toByteArray();
    }

    @Test
    public void connectsPrintsReadsAndDisconnects() throws Exception {
        Printer2inch printer = new Printer2inch();
        assertFalse(printer.isConnected());
        printer.connect(iPrinter.ConnectionType.BT, ADDRESS, callbacks);
        // connect returns before the link is up, and "success" appears only once the Handler has
        // run the state messages.
        await(() -> results.contains("success"));
        assertEquals("Connected", printer.getConnectionStatus());
        assertTrue(printer.isConnected());

        BluetoothSocket socket = socket();
        printer.setCHARASTYLE(CharaStyle.Bold);
        printer.setAlign(Align.Middle);
        printer.printText(printer.printLine("HELLO"));
        // Bold is style byte 0x08, and Middle pads HELLO to 32 cells: 13 + 5 + 14.
        assertArrayEquals(bytes("1B 21 08", spaces(13) + "HELLO" + spaces(14)), sent(socket));

        printer.sendMessageTahi1(printer.reset() + "Hi");
        assertArrayEquals(bytes("1B 40", "Hi"), sent(socket));

        // Right-aligned text is not padded.
        printer.restCHARASTYLE();
        printer.setAlign(Align.Right);
        printer.printText(printer.printLine("Z"));
        assertArrayEquals(bytes("1B 21 00", spaces(31) + "Z"), sent(socket));

        // The printer reads these bytes on its connect thread and logs them, so the test waits for
        // that log line.
        shadowOf(socket).getInputStreamFeeder().write("BL=85".getBytes());
        await(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("READ MESSEGE OUT :BL=85")));

        printer.disonnected();
        // Idling delivers the STATE_NONE message that stop() posts, which is what turns the status
        // to "None".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("None", printer.getConnectionStatus());
        assertFalse(printer.isConnected());
    }

    @Test
    public void connectFailuresReachOnFailure() throws Exception {
        Printer2inch printer = new Printer2inch();
        printer.connect(iPrinter.ConnectionType.BT, "printer", callbacks);
        // A malformed address fails at once, with no looper pumping, so the first result is
        // already present.
        assertTrue(results.get(0).startsWith("Printer Exception "));

        BluetoothSocket socket = socket();
        socket.close();
        // The refused connect makes connectAndRead call stop(), and the resulting state 0 reaches
        // onFailure as "Device Connection failed".
        shadowOf(socket).setConnectException(new IOException("refused"));
        printer.connect(iPrinter.ConnectionType.BT, ADDRESS, callbacks);
        await(() -> results.contains("Device Connection failed"));
        assertEquals("None", printer.getConnectionStatus());
        assertFalse(printer.isConnected());
    }

    @Test
    public void printLineLaysOutTheLine() throws Exception {
        Printer2inch printer = new Printer2inch();
        String style = "<0x1B><0x21><0x00>";
        assertEquals(style + "AB", printer.printLine("AB"));
        // Middle after other text centres in the 30 free cells; Right fills the rest.
        printer.setAlign(Align.Middle);
        // After AB, 30 cells are free, and centring HI gives (30 - 2) / 2 = 14 leading spaces.
        assertEquals(style + spaces(14) + "HI", printer.printLine("HI"));
        printer.setAlign(Align.Right);
        // 2 + 14 + 2 = 18 cells are used, so 13 spaces put Z in the last of the 32 cells.
        assertEquals(style + spaces(13) + "Z", printer.printLine("Z"));

        assertEquals("<0x0A>", printer.printNewLine());
        // A new line resets the column, so Z needs 31 spaces.
        assertEquals(style + spaces(31) + "Z", printer.printLine("Z"));

        printer.printNewLine();
        printer.setAlign(Align.Middle);
        printer.setCHARASTYLE(CharaStyle.DoubleWidth);
        // DoubleWidth is 0x20, and ABCD centred in 16 wide cells gets (16 - 4) / 2 = 6 spaces.
        assertEquals("<0x1B><0x21><0x20>" + spaces(6) + "ABCD", printer.printLine("ABCD"));
        // After other text too the field is in wide cells: 2 cells used, XY centred in the 30 left.
        printer.printNewLine();
        printer.setAlign(Align.Left);
        assertEquals("<0x1B><0x21><0x20>A", printLine(printer, "A"));
        printer.setAlign(Align.Middle);
        assertEquals("<0x1B><0x21><0x20>" + spaces(6) + "XY", printer.printLine("XY"));
        printer.printNewLine();
        printer.setCHARASTYLE(CharaStyle.Bold);
        // Bold and DoubleWidth combine to 0x08 | 0x20 = 0x28.
        assertTrue(printer.printLine("ABCD").startsWith("<0x1B><0x21><0x28>"));
        printer.restCHARASTYLE();
        printer.printNewLine();
        assertTrue(printer.printLine("ABCD").startsWith(style));

        assertEquals("<0x1B><0x40>", printer.reset());
        printer.printNewLine();
        printer.setAlign(Align.Left);
        // 31 spaces plus X fill all 32 cells.
        printer.printLine(spaces(31) + "X");
        // On a full line Right has no cell left; Middle still takes one character, then no more.
        printer.setAlign(Align.Right);
        assertThrows(PrinterExceptions.class, () -> printLine(printer, "Z"));
        printer.setAlign(Align.Middle);
        assertEquals(style + "X", printLine(printer, "X"));
        assertThrows(PrinterExceptions.class, () -> printer.printLine("HI"));
    }

    @Test
    public void dummyClassLogsData() {
        new DummyClass().setData("x");
        // DummyClass logs under the tag "uuuuu".
        assertTrue(ShadowLog.getLogsForTag("uuuuu").stream().anyMatch(log -> log.msg.equals("setData: x")));
    }
}
