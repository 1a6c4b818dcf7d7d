package de.bratano.ev3lib.commands;

/**
 * A class representing a response from a Direct
 * or System command.
 * <p>
 * The sequence number of the response allows to match
 * response and command.
 * <p>
 * The type of the response may be:
 * <ul>
 * <li>{@code ReplyType.DirectReply} : response is send as a reply to a direct command</li>
 * <li>{@code ReplyType.DirectReplyError} : direct command failed</li>
 * <li>{@code ReplyType.SystemReply} : response is send as a reply to a system command</li>
 * <li>{@code ReplyType.SystemReplyError} : system command failed</li>
 * </ul>
 * <p>
 * Response of system command also holds the orginal opcode of the commands (as convenience).
 */
public class Response {
    public int sequence;
    public EV3Enums.ReplyType replyType;

    public EV3Enums.SystemOpcode systemOpcode;
    public EV3Enums.SystemReplyStatus systemReplyStatus;

    /**
     * Payload only. processReply strips the 2 sequence bytes and the reply type byte, and for
     * system replies also the opcode and status bytes.
     */
    public byte[] data;

    /**
     * Used for direct replies. The system opcode and status stay null, and toString leaves out
     * null fields.
     */
    public Response(int sequence, EV3Enums.ReplyType replyType, byte[] data) {
        this.sequence = sequence;
        this.replyType = replyType;
        this.data = data;
    }

    /**
     * Used for system replies. In processReply the opcode and status come from payload bytes 3 and
     * 4.
     */
    public Response(int sequence, EV3Enums.ReplyType replyType, EV3Enums.SystemOpcode systemOpcode,
                    EV3Enums.SystemReplyStatus systemReplyStatus, byte[] data) {
        this.sequence = sequence;
        this.replyType = replyType;

        this.systemOpcode = systemOpcode;
        this.systemReplyStatus = systemReplyStatus;

        this.data = data;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("RESPONSE[sq=").append(Integer.toString(sequence));
        if (replyType != null) {
            result.append(",typ=").append(""+ replyType);
        }
        if (systemOpcode != null) {
            result.append(",sysop=").append("" + systemOpcode);
        }
        if (systemReplyStatus != null) {
            result.append(",sysstat=").append(""+ systemReplyStatus);
        }
        result.append(",DATA:").append(ByteUtils.bytesToString(data));
        result.append("]");
        return result.toString();
    }
}
