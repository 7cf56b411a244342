/*
 * Holds a message id and body and moves them over data streams in a fixed frame: 8-byte serial,
 * 8-byte timestamp, then the inverted body length and the id as little-endian 16-bit values, then
 * the body. If asked, writePacket first scrambles the body in place with encrypt. readPacket reads
 * a frame, undoes the scrambling with decrypt and returns a new Packet carrying the serial and
 * timestamp it read. Both sides must agree on isEncrypt.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

/**
 * 数据包序列化处理类
 */
public final class Packet {

    public short id;

    public byte[] data;

    public long timestamp;

    public long serial;

    private static int counter = 0;

    public static final long nextStamp() {
        long stamp = 0;
        try {
            stamp = System.currentTimeMillis();
            // Milliseconds shifted left 20 bits leave room for the counter in the low bits, so
            // stamps taken in the same millisecond still differ until the counter wraps.
            stamp = (stamp << 20) | Packet.counter;
        } finally {
            // counter++ compares the old value: from 65534 the counter becomes 65535, and from
            // 65535 it resets to 0.
            Packet.counter = (Packet.counter++ < 65535) ? Packet.counter : 0;
        }
        return stamp;
    }

    public Packet(short id, byte[] data) {
        if (data.length > Short.MAX_VALUE) {
            // Bodies above Short.MAX_VALUE (32767) bytes are rejected.
            throw new ArrayIndexOutOfBoundsException("数据包长度超过限制,请分包发送");
        }
        this.id = id;
        this.data = data;
        this.timestamp = nextStamp();
    }

    public final short invertedLength() {
        // The complement of the length as a short: a length of 5 gives -6 (0xFFFA).
        return (short) ~(this.data.length);
    }

    public final int getLength() {
        return this.data.length;
    }

    public static final Packet readPacket(DataInputStream in, boolean isEncrypt) throws Exception {
        long serial = in.readLong();
        long timestamp = in.readLong();
        int len = (in.read() + (in.read() << 8));
        // Undoes the complement written by writePacket: bytes 0xFA and 0xFF give 0xFFFA, and
        // ~0xFFFA & 0xFFFF is 5.
        len = ~len & 0xFFFF;
        short id = (short) (in.read() + (in.read() << 8));

        int received = 0;
        byte[] body = new byte[len];
        // read may return fewer bytes than asked, so this loops until the body is complete.
        while (received < len) {
            int n = in.read(body, received, len - received);
            // The stream ended before the whole body arrived.
            if (n < 0) {
                throw new EOFException();
            }
            received += n;
        }

        if (isEncrypt) {
            decrypt(body, id, (short) len);
        }

        Packet packet = new Packet(id, body);
        packet.timestamp = timestamp;
        packet.serial = serial;

        return packet;
    }

    public static final void writePacket(DataOutputStream output, Packet msg, boolean isEncrypt) throws Exception {

        if (isEncrypt) {
            // encrypt rewrites msg.data itself, so after writing, the packet holds the scrambled
            // bytes.
            encrypt(msg.data, msg.id, (short) msg.getLength());
        }
        short length = msg.invertedLength();

        output.writeLong(msg.serial);
        output.writeLong(msg.timestamp);
        output.write(length);
        output.write(length >>> 8);
        output.write(msg.id);
        output.write(msg.id >>> 8);
        output.write(msg.data);


    }

    public static final void encrypt(byte[] bytes, short id, short len) {
        // The seed is the XOR of the low and high bytes of len and id; len 4 with id 0x0102 gives
        // 4^0^2^1 = 7. Each output byte is the seed XOR the input byte, and that output becomes
        // the next seed.
        byte lastByte = (byte) ((byte) len ^ (byte) (len >>> 8) ^ (byte) id ^ (byte) (id >>> 8));
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (lastByte ^ bytes[i]);
            lastByte = bytes[i];
        }
    }

    public static final void decrypt(byte[] bytes, short id, short len) {
        byte lastByte = (byte) ((byte) len ^ (byte) (len >>> 8) ^ (byte) id ^ (byte) (id >>> 8));
        for (int i = 0; i < len; i++) {
            // Keeps the scrambled byte before overwriting it, since it is the seed for the next
            // byte, mirroring encrypt.
            byte tmp = bytes[i];
            bytes[i] = (byte) (bytes[i] ^ lastByte);
            lastByte = tmp;
        }
    }

}
