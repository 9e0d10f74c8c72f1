/*
 * Checks PacketCodec against packets assembled byte by byte in the tests, so each expected value
 * comes from the wire layout rather than from the codec. A packet is a 32-byte header followed by
 * an AES body. The header holds the magic 0x21 0x31, a big-endian total length, four zero bytes,
 * the device id, the stamp, and 16 bytes for an MD5 checksum. The md5 and aes helpers build the
 * same cipher for every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The codec against packets built by hand from the protocol's definition. */
public class PacketCodecTest {
    private static final String TOKEN = "00112233445566778899aabbccddeeff";
    private static final byte[] TOKEN_BYTES = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};

    /**
     * Feeds the parts into one digest in order, so md5(a, b) is the hash of a followed by b.
     */
    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) md5.update(part);
        return md5.digest();
    }

    private static Cipher aes(int mode) throws Exception {
        byte[] key = md5(TOKEN_BYTES);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the MD5 of the token and the IV is the MD5 of that key followed by the token,
        // so both come from the token alone.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(md5(key, TOKEN_BYTES)));
        return cipher;
    }

    @Test
    public void requestIsHeaderChecksumAndEncryptedBody() throws Exception {
        byte[] json = "{\"id\":1,\"method\":\"get_status\",\"params\":[]}".getBytes();
        byte[] body = aes(Cipher.ENCRYPT_MODE).doFinal(json);
        // The JSON is 42 bytes, and PKCS5 pads it to a 48-byte body, so the length field holds 32
        // + 48 = 80.
        ByteBuffer expected = ByteBuffer.allocate(32 + body.length);
        expected.put(new byte[] {0x21, 0x31}).putShort((short) (32 + body.length));
        expected.put(new byte[] {0, 0, 0, 0, 0x01, 0x02, 0x03, 0x04}).putInt(0x5f000010);
        expected.put(TOKEN_BYTES).put(body);
        byte[] bytes = expected.array();
        // The checksum is taken while the token still fills bytes 16 to 31, and it then overwrites
        // those bytes.
        byte[] checksum = md5(bytes);
        System.arraycopy(checksum, 0, bytes, 16, 16);

        byte[] encoded = PacketCodec.encode(new PacketCodec.DecodedPacket(0x01020304L, 0x5f000010, TOKEN.getBytes(), json));

        assertArrayEquals(bytes, encoded);
    }

    @Test
    public void helloIsMagicLengthAndAllOnes() throws Exception {
        byte[] hello = new byte[32];
        Arrays.fill(hello, (byte) 0xff);
        // Only the magic and the length 0x0020 (a header of 32 bytes with no body) differ from
        // 0xff; device id -1 and stamp -1 fill their fields with 0xff.
        hello[0] = 0x21; hello[1] = 0x31; hello[2] = 0x00; hello[3] = 0x20;
        assertArrayEquals(hello, PacketCodec.encode(new PacketCodec.DecodedPacket(-1L, -1, TOKEN.getBytes(), null)));
    }

    @Test
    public void helloReplyGivesDeviceIdAndStamp() {
        byte[] reply = new byte[32];
        Arrays.fill(reply, 16, 32, (byte) 0xff);
        // Bytes 8 to 11 carry the device id and bytes 12 to 15 carry the stamp 0x4d2, which is
        // 1234.
        ByteBuffer.wrap(reply).put(new byte[] {0x21, 0x31, 0x00, 0x20, 0, 0, 0, 0, 0x03, 0x1c, 0x1a, 0x4d}).putInt(0x000004d2);
        PacketCodec.DecodedPacket packet = PacketCodec.decode(reply);
        assertEquals(0x031c1a4dL, packet.deviceId);
        assertEquals(1234, packet.timestamp);
    }

    @Test
    public void replyBodyDecryptsWithToken() throws Exception {
        byte[] json = "{\"id\":7,\"result\":[\"ok\"]}".getBytes();
        PacketCodec.DecodedPacket packet = PacketCodec.decode(aes(Cipher.ENCRYPT_MODE).doFinal(json), TOKEN.getBytes());
        assertArrayEquals(json, packet.payload);
    }
}
