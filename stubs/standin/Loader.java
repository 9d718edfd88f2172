package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The device stand-in's firmware loader: the Gimbal hands it the raw link after the reboot command
 * until a bootstrap reset. A small program of ours written from the loader framing the app's
 * flasher uses; not the real loader.
 *
 * Frame, both ways: a header of type, length and the CRC-8 of those two bytes (polynomial 0x07,
 * initial 0xFF); then, when the length is not 0, that many payload bytes followed by their CRC-16
 * (polynomial 0x1021, initial 0xFFFF, high byte first). A header is searched for byte by byte, so
 * bytes that do not start a valid header (such as the normal protocol's frames) are skipped.
 *
 * Requests and answers:
 * READ_VERSION -> ECHO_VERSION [loader id (4 bytes), major, minor, revision (2 bytes)];
 * CREATE_CACHE -> ACK, the cache is emptied; WRITE_DATA [bytes] -> ACK, the bytes are appended to
 * the cache; GET_POSITION -> ECHO_POSITION [cache length (4 bytes)]; VERIFY_CACHE [CRC-32] -> ACK
 * when it matches the CRC-32 of the cache (polynomial 0x04C11DB7, initial 0xFFFFFFFF, MSB first,
 * no final XOR); SAVE_CACHE [name] -> ACK, the cache becomes the saved image; BOOTSTRAP_RESET
 * [15 command bytes] -> ACK, the loader ends. ACK and NAK carry the request's type; a payload whose
 * CRC-16 fails and a cache that fails its verify are answered NAK. Numbers are big-endian.
 */
public class Loader {
    static final int ACK = 0, NAK = 1, BOOTSTRAP_RESET = 2, ECHO_VERSION = 3, READ_VERSION = 4, CREATE_CACHE = 5,
            SAVE_CACHE = 6, WRITE_DATA = 7, VERIFY_CACHE = 8, ECHO_POSITION = 9, GET_POSITION = 10;

    /** The loader ids of the hardware types: 5 and 6, and 7 and 8. */
    static final long LOADER_ID_TYPE_5 = 2069206912L;
    static final long LOADER_ID_TYPE_7 = 0xEC197765L;
    static final int MAJOR = 1, MINOR = 0, REVISION = 3;

    /** The last image saved (SAVE_CACHE), and its name. */
    public volatile byte[] image = null;
    public volatile String imageName = null;
    /** Set to make the cache memory faulty: the first byte of each write is stored inverted. */
    public volatile boolean faultyCache = false;

    private volatile boolean running = false;
    private long id;
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();

    private final byte[] head = new byte[3];
    private int headCount = 0;
    private int type;
    private byte[] body = null;
    private int got = 0;

    /** Starts the loader for the given hardware type. */
    synchronized void start(int hardwareType) {
        id = hardwareType == 7 || hardwareType == 8 ? LOADER_ID_TYPE_7 : LOADER_ID_TYPE_5;
        cache.reset();
        headCount = 0;
        body = null;
        running = true;
    }

    /** True from the reboot command until the bootstrap reset. */
    public boolean running() {
        return running;
    }

    /** Feeds one received byte; returns the answer frame to send, or null. */
    synchronized byte[] receive(int b) {
        if (body != null) {
            body[got++] = (byte) b;
            if (got < body.length)
                return null;
            byte[] p = Arrays.copyOf(body, body.length - 2);
            int crc = ((body[body.length - 2] & 0xFF) << 8) | (body[body.length - 1] & 0xFF);
            body = null;
            return crc == crc16(p, p.length) ? handle(type, p) : frame(NAK, new byte[] {(byte) type});
        }
        head[0] = head[1];
        head[1] = head[2];
        head[2] = (byte) b;
        if (++headCount < 3 || (head[2] & 0xFF) != crc8(head, 2))
            return null;
        headCount = 0;
        type = head[0] & 0xFF;
        int len = head[1] & 0xFF;
        if (len == 0)
            return handle(type, new byte[0]);
        body = new byte[len + 2];
        got = 0;
        return null;
    }

    private byte[] handle(int type, byte[] p) {
        switch (type) {
            case READ_VERSION:
                return frame(ECHO_VERSION, new byte[] {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id,
                        MAJOR, MINOR, (byte) (REVISION >> 8), (byte) REVISION});
            case CREATE_CACHE:
                cache.reset();
                return ack(type);
            case WRITE_DATA:
                if (faultyCache)
                    p[0] = (byte) ~p[0];
                cache.write(p, 0, p.length);
                return ack(type);
            case GET_POSITION:
                return frame(ECHO_POSITION, int32(cache.size()));
            case VERIFY_CACHE:
                byte[] c = cache.toByteArray();
                return Arrays.equals(p, int32(crc32(c, c.length))) ? ack(type) : frame(NAK, new byte[] {(byte) type});
            case SAVE_CACHE:
                image = cache.toByteArray();
                imageName = new String(p, StandardCharsets.US_ASCII);
                return ack(type);
            case BOOTSTRAP_RESET:
                running = false;
                return ack(type);
            default:
                return null;
        }
    }

    private static byte[] ack(int type) {
        return frame(ACK, new byte[] {(byte) type});
    }

    /** Header, then the payload and its CRC-16 when there is one. */
    static byte[] frame(int type, byte[] p) {
        byte[] f = new byte[3 + p.length + (p.length > 0 ? 2 : 0)];
        f[0] = (byte) type;
        f[1] = (byte) p.length;
        f[2] = (byte) crc8(f, 2);
        System.arraycopy(p, 0, f, 3, p.length);
        if (p.length > 0) {
            int crc = crc16(p, p.length);
            f[f.length - 2] = (byte) (crc >> 8);
            f[f.length - 1] = (byte) crc;
        }
        return f;
    }

    private static byte[] int32(long v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static int crc8(byte[] d, int n) {
        int crc = 0xFF;
        for (int i = 0; i < n; i++) {
            crc ^= d[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return crc;
    }

    static int crc16(byte[] d, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** CRC-32 as the verify uses it. */
    public static long crc32(byte[] d, int n) {
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < n; i++) {
            crc ^= (long) (d[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++)
                crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL : (crc << 1) & 0xFFFFFFFFL;
        }
        return crc;
    }
}
