/*
 * Stand-in for the headset, a device that is not rebuilt: under Robolectric it pairs a PBH-200 as
 * a connected HEADSET-profile device and answers the app's GAIA frames on the shadow RFCOMM
 * socket. Every command gets SUCCESS; it keeps the volumes set by 259 (read by 387) and the LED
 * set by 519 (read by 647, 0 meaning on), and gives the API version (768) and module id (771) it
 * was made with. It can press its button and reboot.
 */
package com.alronor.headset.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeadsetStandIn {
    public static final String NAME = "PBH-200";
    public static final String ADDRESS = "00:02:5B:00:A5:A5";
    private static final UUID GAIA = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    private final int[] apiVersion;
    private final String moduleId;
    private int[] volumes = {12, 8, 5};
    private int led = 0;
    private final List<int[]> received = new ArrayList<>();
    private BluetoothDevice device;
    private volatile ShadowBluetoothSocket socket;

    public HeadsetStandIn(int[] apiVersion, String moduleId) {
        this.apiVersion = apiVersion;
        this.moduleId = moduleId;
    }

    /** Turns Bluetooth on and pairs this headset as a connected HEADSET-profile device. */
    public BluetoothDevice pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        listen();
        return device;
    }

    /** Opens the next GAIA socket and answers each frame the app writes on it. */
    private void listen() throws IOException {
        final ShadowBluetoothSocket current = shadowOf(device.createRfcommSocketToServiceRecord(GAIA));
        socket = current;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream in = new DataInputStream(current.getOutputStreamSink());
                while (socket == current) {
                    try {
                        byte[] header = new byte[8];
                        in.readFully(header);
                        int[] frame = new int[1 + (header[3] & 0xFF)];
                        frame[0] = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
                        for (int i = 1; i < frame.length; i++) {
                            frame[i] = in.readUnsignedByte();
                        }
                        synchronized (received) {
                            received.add(frame);
                        }
                        if ((frame[0] & 0x8000) == 0) {
                            answer(frame[0], frame);
                        }
                    } catch (IOException e) {
                        // the app's writing thread ended; wait for the next one
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        }, "headset-standin");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void answer(int command, int[] frame) throws IOException {
        switch (command) {
            case 259:
                volumes = new int[]{frame[1], frame[2], frame[3]};
                send(command | 0x8000, 0);
                break;
            case 387:
                send(command | 0x8000, 0, volumes[0], volumes[1], volumes[2]);
                break;
            case 519:
                led = frame[1];
                send(command | 0x8000, 0);
                break;
            case 645:
            case 647:
                send(command | 0x8000, 0, led);
                break;
            case 768:
                send(command | 0x8000, 0, apiVersion[0], apiVersion[1], apiVersion[2]);
                break;
            case 771:
                int[] module = new int[7 + moduleId.length()];
                for (int i = 0; i < moduleId.length(); i++) {
                    module[7 + i] = moduleId.charAt(i);
                }
                send(command | 0x8000, module);
                break;
            default:
                // every other command succeeds; reads get zero values
                send(command | 0x8000, 0, 0, 0, 0);
                break;
        }
    }

    /** Sends the app a frame with this command id (0x8000 set for an acknowledgement). */
    public synchronized void send(int command, int... payload) throws IOException {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 1;
        frame[3] = (byte) payload.length;
        frame[5] = 10;
        frame[6] = (byte) (command >> 8);
        frame[7] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            frame[8 + i] = (byte) payload[i];
        }
        OutputStream out = socket.getInputStreamFeeder();
        out.write(frame);
        out.flush();
    }

    /** The payloads of the frames the app sent with this command id (0x8000 set for acks). */
    public List<int[]> payloadsOf(int command) {
        List<int[]> payloads = new ArrayList<>();
        synchronized (received) {
            for (int[] frame : received) {
                if (frame[0] == command) {
                    int[] payload = new int[frame.length - 1];
                    System.arraycopy(frame, 1, payload, 0, payload.length);
                    payloads.add(payload);
                }
            }
        }
        return payloads;
    }

    public synchronized boolean isLedOn() {
        return led == 0;
    }

    /** The remote camera button: notification 16387, USER_ACTION, 0x60C1. */
    public void pressButton() throws IOException {
        send(16387, 1, 0x60, 0xC1);
    }

    /** Tells the app it reboots (an unasked 514 acknowledgement), drops the link and listens again. */
    public void reboot() throws IOException {
        send(514 | 0x8000, 0);
        ShadowBluetoothDevice.reset();
        listen();
    }
}
