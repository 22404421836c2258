package com.daldatix.printerlib.PrinterSection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the Bluetooth link to the printer: connects an RFCOMM socket on a background thread, which
 * then reads what the printer sends back, and writes in the caller's thread. States and data reach
 * Printer's Handler as its MESSAGE_* messages.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";
    // Serial port profile, spoken by the printer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // arg1 codes of MESSAGE_STATE_CHANGE, as Printer's Handler reads them.
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private Thread mThread;

    public BluetoothChatService(Printer printer, Handler handler) {
        mHandler = handler;
    }

    /**
     * Reports a state once, when it changes.
     */
    private synchronized void setState(int state) {
        if (mState == state)
            return;
        mState = state;
        mHandler.obtainMessage(Printer.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device) {
        setState(STATE_CONNECTING);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(device);
            }
        });
        mThread.start();
    }

    private void connectAndRead(BluetoothDevice device) {
        InputStream in;
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                mSocket = socket;
            }
            socket.connect();
            in = socket.getInputStream();
            synchronized (this) {
                // stop() may have come while connecting.
                if (mState != STATE_CONNECTING)
                    return;
                mOutStream = socket.getOutputStream();
            }
        } catch (IOException e) {
            Log.e(TAG, "connect failed", e);
            stop();
            return;
        }

        Message msg = mHandler.obtainMessage(Printer.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Printer.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);

        byte[] buffer = new byte[1024];
        try {
            int bytes;
            while ((bytes = in.read(buffer)) != -1) {
                mHandler.obtainMessage(Printer.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
            }
        } catch (IOException e) {
            Log.e(TAG, "connection lost", e);
        }
        stop();
    }

    public void write(byte out) {
        write(new byte[]{out});
    }

    /**
     * Sends the bytes when connected; otherwise they are dropped.
     */
    public void write(byte[] buffer) {
        OutputStream out;
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            out = mOutStream;
        }
        try {
            out.write(buffer);
            mHandler.obtainMessage(Printer.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    /**
     * Closes the socket and ends the reading thread, then reports state 0.
     */
    public synchronized void stop() {
        if (mThread != null)
            mThread.interrupt();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
            mSocket = null;
        }
        mOutStream = null;
        setState(STATE_NONE);
    }
}
