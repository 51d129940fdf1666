/*
 * Stand-in for the GAIA library's received frame, which the first commit uses and no registry
 * serves. A frame is 0xFF, version, flags, payload length, vendor id (2 bytes), command id
 * (2 bytes) and the payload; an acknowledgement sets the command's 0x8000 bit and carries its
 * status as payload byte 0.
 */
package com.alronor.headset.lib.gaia.link.core;

public class GaiaResponse {
    static final int ACK_BIT = 0x8000;

    final int vendor;
    private final int command;
    private final byte[] payload;

    GaiaResponse(int vendor, int command, byte[] payload) {
        this.vendor = vendor;
        this.command = command;
        this.payload = payload;
    }

    /** The command id without the acknowledgement bit. */
    public int getCommand() {
        return command & ~ACK_BIT;
    }

    public boolean isAcknowledgement() {
        return (command & ACK_BIT) != 0;
    }

    /** The status of an acknowledgement; null for a command or notification. */
    public GaiaProtocol.Status getStatus() {
        return isAcknowledgement() && payload.length > 0 ? GaiaProtocol.Status.fromCode(payload[0] & 0xFF) : null;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getPayloadByte(int index) {
        return payload[index];
    }

    /** The event of a notification, payload byte 0. */
    public GaiaProtocol.Action getEvent() {
        return GaiaProtocol.Action.fromCode(payload.length > 0 ? payload[0] & 0xFF : 0);
    }

    /** The big-endian 16-bit value at offset. */
    public int getPayloadValue(int offset) {
        return ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
    }
}
