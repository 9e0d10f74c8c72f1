package unnamed;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The miio packet: a 32-byte header (magic 0x2131, length, device id, stamp, MD5 checksum) and an
 * AES-128-CBC body whose key is MD5(token) and iv MD5(key + token). Tokens are handed in as the
 * bytes of their 32 hex digits.
 */
public class PacketCodec {
    public static final int HEADER_LENGTH = 32;

    public static class DecodedPacket {
        public final long deviceId;
        public final int timestamp;
        public final byte[] token;
        public final byte[] payload;

        public DecodedPacket(long deviceId, int timestamp, byte[] token, byte[] payload) {
            this.deviceId = deviceId;
            this.timestamp = timestamp;
            this.token = token;
            this.payload = payload;
        }
    }

    /** A packet without payload is a hello: every byte after the length is 0xff. */
    public static byte[] encode(DecodedPacket packet) throws Exception {
        if (packet.payload == null) {
            ByteBuffer hello = ByteBuffer.allocate(HEADER_LENGTH);
            hello.putShort((short) 0x2131).putShort((short) HEADER_LENGTH);
            while (hello.hasRemaining()) hello.put((byte) 0xff);
            return hello.array();
        }
        byte[] token = tokenBytes(packet.token);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, token).doFinal(packet.payload);
        ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + body.length);
        buf.putShort((short) 0x2131).putShort((short) (HEADER_LENGTH + body.length));
        buf.putLong(packet.deviceId).putInt(packet.timestamp);
        buf.put(token).put(body);
        byte[] out = buf.array();
        System.arraycopy(md5(out), 0, out, 16, 16);
        return out;
    }

    /** Reads the header of a whole packet, such as the answer to a hello. */
    public static DecodedPacket decode(byte[] packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet);
        buf.position(4);
        return new DecodedPacket(buf.getLong(), buf.getInt(), Arrays.copyOfRange(packet, 16, HEADER_LENGTH), null);
    }

    /** Decrypts a body (the packet without its header) with the token. */
    public static DecodedPacket decode(byte[] body, byte[] token) throws Exception {
        return new DecodedPacket(0, 0, token, cipher(Cipher.DECRYPT_MODE, tokenBytes(token)).doFinal(body));
    }

    private static Cipher cipher(int mode, byte[] token) throws Exception {
        byte[] key = md5(token);
        byte[] keyAndToken = Arrays.copyOf(key, 32);
        System.arraycopy(token, 0, keyAndToken, 16, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(md5(keyAndToken)));
        return cipher;
    }

    private static byte[] tokenBytes(byte[] hexDigits) {
        byte[] token = new byte[16];
        for (int i = 0; i < 16; i++) {
            token[i] = (byte) Integer.parseInt(new String(hexDigits, 2 * i, 2), 16);
        }
        return token;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
