// Replacement for the USB serial driver library's reader: a thread that reads the port and hands
// each chunk to its listener, until it is stopped or a read fails.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    /** How long one read waits, so that a stop is seen soon. */
    private static final int READ_TIMEOUT = 100;

    public interface Listener {
        void onNewData(byte[] data);

        /** The exception that stopped the reader. */
        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(this, "SerialInputOutputManager");
        thread.start();
    }

    /** Returns once the reader has ended, unless the reader itself asks. */
    public void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[port.getReadEndpoint().getMaxPacketSize()];
        try {
            while (running) {
                int length = port.read(buffer, READ_TIMEOUT);
                Listener current = listener;
                if (length > 0 && current != null) {
                    current.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            running = false;
            Listener current = listener;
            if (current != null) {
                current.onRunError(e);
            }
        }
    }
}
