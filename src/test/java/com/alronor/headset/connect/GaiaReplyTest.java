/*
 * Feeds replies from HeadsetStandIn into a live GAIA link and checks what GaiaConnectionManager
 * keeps from them; a separate test checks the bytes GaiaClient writes to its socket. Each reply
 * test opens the link through the full launch, sends command codes with the ACK bit set and waits
 * with await, because the replies are handled on another thread. Failed statuses, refused changes
 * and non-shutter actions are checked for what must not happen.
 */
package com.alronor.headset.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.alronor.headset.AndroidSystem;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.lib.gaia.link.core.GaiaClient;
import com.alronor.headset.standin.HeadsetStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/** GaiaConnectionManager's handling of the headset's replies, and the GAIA frames on the link. */
@RunWith(RobolectricTestRunner.class)
public class GaiaReplyTest {
    /**
     * OR-ed into a command code to mark it as acknowledged, both in replies sent to the app and in
     * what the app sends back.
     */
    private static final int ACK = 0x8000;

    @Rule
    public final AndroidSystem system = new AndroidSystem();

    private GaiaConnectionManager openLink() throws Exception {
        final GaiaConnectionManager gaia = system.launch().getGaiaConnect();
        AndroidSystem.await(() -> gaia.isLinkReady());
        return gaia;
    }

    @Test
    public void statusRepliesFillLevelsVersionsAndVolumesOnlyOnSuccess() throws Exception {
        final GaiaConnectionManager gaia = openLink();
        HeadsetStandIn headset = system.headset;
        headset.send(769 | ACK, 0, 12);
        // Status byte 0 is a success; the reply with status 3 that follows must leave soundLevel
        // at 12.
        AndroidSystem.await(() -> gaia.soundLevel == 12);
        headset.send(769 | ACK, 3, 99);
        headset.send(770 | ACK, 0, 0x01, 0x2C);
        // The bytes 0x01 and 0x2C give 1 * 256 + 44 = 300; the test relies on replies being
        // handled in order, so by then the status-3 reply has also been handled.
        AndroidSystem.await(() -> gaia.secondLevel == 300);
        assertEquals(12, gaia.soundLevel);
        headset.send(771 | ACK, 0, 0, 0, 0, 0, 0, 0, '1', 'A');
        AndroidSystem.await(() -> "111".equals(gaia.getDeviceInfo().model));
        // Bytes 4, 2 and 1 after status 0 become "4.2.1".
        headset.send(768 | ACK, 0, 4, 2, 1);
        AndroidSystem.await(() -> "4.2.1".equals(gaia.getDeviceInfo().firmwareVersion));
        headset.send(387 | ACK, 0, 5, 6, 7);
        AndroidSystem.await(() -> "5/6/7".equals(gaia.getDeviceInfo().manufacturingDate));
        assertArrayEquals(new byte[]{5, 6, 7}, gaia.getDeviceInfo().payload);
        // A failed 387 reply; the successful 769 after it marks that the failed reply has been
        // handled, and payload must still be {5, 6, 7}.
        headset.send(387 | ACK, 1, 9, 9, 9);
        headset.send(769 | ACK, 0, 4);
        AndroidSystem.await(() -> gaia.soundLevel == 4);
        assertArrayEquals(new byte[]{5, 6, 7}, gaia.getDeviceInfo().payload);
    }

    @Test
    public void ledRepliesFollowTheHeadsetAndARefusedLedChangeIsNotReadBack() throws Exception {
        final GaiaConnectionManager gaia = openLink();
        // Value 1 turns both ledEnabled and the stored preference off, and value 0 turns them on.
        system.headset.send(647 | ACK, 0, 1);
        AndroidSystem.await(() -> gaia.getDeviceInfo().ledEnabled == false && !HeadsetPrefs.isLedOn(system.app));
        system.headset.send(647 | ACK, 0, 0);
        AndroidSystem.await(() -> gaia.getDeviceInfo().ledEnabled);
        // Value 7 is sent, then a refused 519 reply with status 5 and an accepted one with status
        // 0; only the accepted one may trigger a 647 query, and the stored LED state stays on.
        system.headset.send(647 | ACK, 0, 7);
        system.headset.send(519 | ACK, 5);
        system.headset.send(519 | ACK, 0);
        AndroidSystem.await(() -> system.headset.payloadsOf(647).size() == 1);
        assertTrue(HeadsetPrefs.isLedOn(system.app));
        // Gives a late second 647 query time to show up before counting again.
        Thread.sleep(100);
        assertEquals(1, system.headset.payloadsOf(647).size());
    }

    @Test
    public void everyUserActionIsAcknowledgedButOnlyTheShutterCodeIsBroadcast() throws Exception {
        openLink();
        // A user action whose code is not the shutter's must still be acknowledged with {0, 1},
        // but must not be broadcast as the shutter action.
        system.headset.send(16387, 1, 0x60, 0xC0);
        AndroidSystem.await(() -> system.headset.payloadsOf(16387 | ACK).size() == 1);
        for (Intent broadcast : shadowOf(system.app).getBroadcastIntents()) {
            assertFalse("org.smardi.cliqr.shutter_press".equals(broadcast.getAction()));
        }
        assertArrayEquals(new int[]{0, 1}, system.headset.payloadsOf(16387 | ACK).get(0));
    }

    @Test
    public void framesOnTheLinkCarryVendorCommandLengthAndPayload() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The socket is obtained before the client connects so its output sink captures the frame;
        // the test relies on the client then using this same shadowed socket.
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(HeadsetStandIn.ADDRESS).createRfcommSocketToServiceRecord(GaiaClient.GAIA_UUID));
        final GaiaClient client = new GaiaClient();
        try {
            // A malformed address throws IOException before any link is made.
            client.connect("not an address");
            throw new AssertionError("connected to a bad address");
        } catch (IOException expected) {
            // refused before any link
        }
        client.connect(HeadsetStandIn.ADDRESS);
        AndroidSystem.await(() -> client.isConnected());
        InputStream sink = socket.getOutputStreamSink();
        client.send(10, 259, new int[]{22, 7, 7});
        byte[] frame = new byte[11];
        assertEquals(11, sink.read(frame));
        // 11 bytes: 0xFF, 1, 0, then the payload length 3, vendor 10 as 0 and 10, command 259 =
        // 0x0103 as 1 and 3, and finally the payload 22, 7, 7.
        assertArrayEquals(new byte[]{(byte) 0xFF, 1, 0, 3, 0, 10, 1, 3, 22, 7, 7}, frame);
        client.disconnect();
        assertFalse(client.isConnected());
    }
}
