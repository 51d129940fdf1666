/*
 * Stand-in for the GAIA library's link to the headset, which the first commit uses and no
 * registry serves. It opens an RFCOMM socket to the headset's GAIA service, writes GAIA frames
 * and hands each received frame, and each change of the link, to the handler on the main looper.
 */
package com.alronor.headset.lib.gaia.link.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class GaiaClient {
    public static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");
    private static final int START_OF_FRAME = 0xFF;
    private static final int VERSION = 0x01;
    private static final int VENDOR_CSR = 10;
    private static final int REGISTER_NOTIFICATION = 0x4001;

    /** What a message to the handler is: msg.what is the ordinal. */
    public enum MessageType {
        UNHANDLED, CONNECTED, DISCONNECTED, ERROR, DEBUG;

        public static MessageType fromCode(int code) {
            return code >= 0 && code < values().length ? values()[code] : UNHANDLED;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;
    private Thread reader;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    /** Connects to the headset at address off the caller's thread; CONNECTED or ERROR follows. */
    public void connect(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("Not a Bluetooth address: " + address);
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                link(device);
            }
        }, "gaia-link");
        thread.setDaemon(true);
        synchronized (this) {
            reader = thread;
        }
        thread.start();
    }

    private void link(BluetoothDevice device) {
        BluetoothSocket opened;
        try {
            opened = device.createRfcommSocketToServiceRecord(GAIA_UUID);
            opened.connect();
            synchronized (this) {
                socket = opened;
                out = opened.getOutputStream();
            }
        } catch (IOException e) {
            deliver(MessageType.ERROR, e, null);
            return;
        }
        deliver(MessageType.CONNECTED, null, null);
        try {
            DataInputStream in = new DataInputStream(opened.getInputStream());
            while (true) {
                deliver(MessageType.UNHANDLED, readFrame(in), opened);
            }
        } catch (IOException e) {
            close(opened);
        }
    }

    private static GaiaResponse readFrame(DataInputStream in) throws IOException {
        while (in.readUnsignedByte() != START_OF_FRAME) {
            // skip to the start of the next frame
        }
        in.readUnsignedByte(); // version
        int flags = in.readUnsignedByte();
        byte[] payload = new byte[in.readUnsignedByte()];
        int vendor = in.readUnsignedShort();
        int command = in.readUnsignedShort();
        in.readFully(payload);
        if ((flags & 1) != 0) {
            in.readUnsignedByte(); // checksum
        }
        return new GaiaResponse(vendor, command, payload);
    }

    /** Closes the link; DISCONNECTED is delivered once for each link that was open. */
    public void disconnect() throws IOException {
        BluetoothSocket open;
        synchronized (this) {
            open = socket;
            if (reader != null) {
                reader.interrupt();
            }
        }
        close(open);
    }

    private void close(BluetoothSocket open) {
        synchronized (this) {
            if (open == null || socket != open) {
                return;
            }
            socket = null;
            out = null;
        }
        try {
            open.close();
        } catch (IOException e) {
            // the link is dropped either way
        }
        deliver(MessageType.DISCONNECTED, null, null);
    }

    /** Posts a message to the handler; a frame read on a link that has closed since is dropped. */
    private void deliver(final MessageType type, final Object obj, final BluetoothSocket link) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GaiaClient.this) {
                    if (link != null && socket != link) {
                        return;
                    }
                }
                Handler target = handler;
                if (target != null) {
                    target.dispatchMessage(target.obtainMessage(type.ordinal(), obj));
                }
            }
        });
    }

    public void sendCommand(int vendor, int command, int... payload) throws IOException {
        send(vendor, command, payload);
    }

    public void send(int vendor, int command, int[] payload) throws IOException {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(vendor, command, bytes);
    }

    public void send(int vendor, int command, byte[] payload) throws IOException {
        OutputStream target;
        synchronized (this) {
            target = out;
        }
        if (target == null) {
            throw new IOException("GAIA link is not connected");
        }
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) START_OF_FRAME;
        frame[1] = VERSION;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (vendor >> 8);
        frame[5] = (byte) vendor;
        frame[6] = (byte) (command >> 8);
        frame[7] = (byte) command;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        synchronized (target) {
            target.write(frame);
            target.flush();
        }
    }

    /** Registers for the notifications of this event. */
    public void send(GaiaProtocol.Action action) throws IOException {
        send(VENDOR_CSR, REGISTER_NOTIFICATION, new int[]{action.ordinal()});
    }

    /** Acknowledges a received command with status and values. */
    public void sendResponse(GaiaResponse response, GaiaProtocol.Status status, int... values) throws IOException {
        int[] payload = new int[values.length + 1];
        payload[0] = status.ordinal();
        System.arraycopy(values, 0, payload, 1, values.length);
        send(response.vendor, response.getCommand() | GaiaResponse.ACK_BIT, payload);
    }
}
