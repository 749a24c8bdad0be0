// Stand-in for the OpenVPN library's connection status levels.
package o8;

public enum b_2 {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
