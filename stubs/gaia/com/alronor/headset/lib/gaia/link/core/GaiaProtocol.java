/*
 * Stand-in for the GAIA library's protocol constants, which the first commit uses and no registry
 * serves. Written from the app's calls and the GAIA frame; only what the app calls is here.
 */
package com.alronor.headset.lib.gaia.link.core;

public class GaiaProtocol {

    /** The acknowledgement status codes; each one's ordinal is its code on the wire. */
    public enum Status {
        SUCCESS, NOT_SUPPORTED, NOT_AUTHENTICATED, INSUFFICIENT_RESOURCES, AUTHENTICATING,
        INVALID_PARAMETER, INCORRECT_STATE, IN_PROGRESS;

        static Status fromCode(int code) {
            return code >= 0 && code < values().length ? values()[code] : null;
        }
    }

    /** The notification events; each one's ordinal is the event's code on the wire. */
    public enum Action {
        UNKNOWN, USER_ACTION;

        static Action fromCode(int code) {
            return code > 0 && code < values().length ? values()[code] : UNKNOWN;
        }
    }

    public static String toHex(byte value) {
        return String.format("%02X", value & 0xFF);
    }
}
