package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Device stand-in: a small program of ours that plays the gimbal's side of Comms' link protocol
 * for runs and tests; not the real device.
 *
 * It keeps one byte buffer per message id (byte 0 = id), answers a READ with the whole buffer,
 * applies a WRITE of (id, offset, size, bytes), streams the ids of the last STREAM and answers
 * terminal frames. The protocol is in Comms' class comment, the ids and offsets in Globals. The
 * core ({@link #receive} plus an attached output stream) does not depend on the transport:
 * {@link #listen} serves it over TCP, a Bluetooth bridge calls {@link #attach} and
 * {@link #receive} itself. After the reboot command
 * the link belongs to the {@link Loader} until its bootstrap reset; both restarts drop a TCP link.
 */
public class Gimbal {
    public static final int LINK_PORT = 8080;
    public static final int CONFIG_PORT = 4321;

    static final int START = 0xA5;
    static final int READ = 'R', WRITE = 'W', STREAM = 'S', TERM = 'T', PARAM = 'P', TEXT = 'X';
    static final int COMMAND = 0xD1;

    /** Set by the reboot command ([0xD1, 4]). */
    public volatile boolean rebootRequested = false;
    /** Bytes of the last configuration packet received on the configuration port. */
    public volatile byte[] lastConfigPacket = null;
    /** The firmware loader, which has the link from the reboot command to its bootstrap reset. */
    public final Loader loader = new Loader();

    private final Map<Integer, byte[]> buffers = new TreeMap<>();
    private Map<Integer, byte[]> stored = null;

    private OutputStream out = null;
    private final byte[] frame = new byte[259];
    private int frameLen = 0;

    private ScheduledExecutorService scheduler = null;
    private ScheduledFuture<?> stream = null;

    private ServerSocket linkServer = null;
    private ServerSocket configServer = null;
    private Socket client = null;
    /** Aiming, moving and timelapse runs, see Motion. */
    private final Motion motion = new Motion(this);
    /** Autotune, compass calibration, target here, remote and Wi-Fi name, see Behaviour. */
    public final Behaviour behaviour = new Behaviour(this);

    /** Builds the buffers with the values a gimbal reports at start. */
    public Gimbal() {
        set(0x10, 1, 1, 5);             // Hardware Type
        set(0x10, 2, 1, 2);             // License Type
        text(0x10, 3, 8, "MV123456");   // Serial Number
        set(0x10, 11, 2, 2016);         // Calibration Year
        set(0x10, 13, 1, 8);            // Calibration Month
        set(0x10, 14, 1, 29);           // Calibration Day
        set(0x10, 15, 1, 5);            // Software Rev Major
        set(0x10, 16, 1, 0);            // Software Rev Minor
        set(0x10, 17, 1, 1);            // Config Page
        set(0x10, 18, 1, 3);            // Comms Rev
        text(0x10, 19, 12, "a1b2c3d4e5f6"); // MAC
        set(0x10, 31, 1, 2);            // Radio Type
        set(0x11, 1, 2, 1620);          // Battery Voltage
        set(0x11, 3, 1, 4);             // Cells
        set(0x11, 4, 1, 4);             // Calculated Cells
        set(0x11, 5, 1, 0);             // Motion Booting
        set(0x11, 6, 1, 0);             // Safety
        set(0x11, 7, 2, 5);             // Pointing Accuracy
        set(0x11, 9, 2, 0);             // Machine Fail
        set(0x11, 11, 2, 25);           // GPS Hacc
        set(0x11, 13, 1, 0);            // Timelapse Progress
        set(0x11, 14, 1, 0);            // Shooting Mode
        set(0x21, 27, 1, 0);            // Target Enable
    }

    // ---- values ----

    /** Buffer of id, created as [id] on first use; grown (zero filled) to at least size bytes. */
    private byte[] buf(int id, int size) {
        byte[] b = buffers.get(id);
        if (b == null) {
            b = new byte[] {(byte) id};
            buffers.put(id, b);
        }
        if (b.length < size) {
            b = Arrays.copyOf(b, size);
            buffers.put(id, b);
        }
        return b;
    }

    /** A copy of the buffer of id. */
    public synchronized byte[] buffer(int id) {
        return buf(id, 0).clone();
    }

    /** Reads a big-endian value; bytes beyond the buffer's end read as 0. */
    public synchronized int get(int id, int os, int size, boolean signed) {
        byte[] b = buf(id, 0);
        int v = 0;
        for (int i = 0; i < size; i++)
            v = (v << 8) | (os + i < b.length ? b[os + i] & 0xFF : 0);
        if (signed && size < 4 && (v & (1 << (size * 8 - 1))) != 0)
            v -= 1 << (size * 8);
        return v;
    }

    /** Writes a big-endian value and sends 'P' of id if a link is attached. */
    public synchronized void set(int id, int os, int size, int value) {
        byte[] b = buf(id, os + size);
        for (int i = 0; i < size; i++)
            b[os + i] = (byte) (value >> (8 * (size - 1 - i)));
        sendParam(id);
    }

    /** Reads a text parameter (size bytes of ASCII, up to the first 0). */
    public synchronized String text(int id, int os, int size) {
        byte[] b = buf(id, 0);
        int n = 0;
        while (n < size && os + n < b.length && b[os + n] != 0)
            n++;
        return new String(b, os, n, StandardCharsets.US_ASCII);
    }

    /** Writes a text parameter (cut or zero padded to size) and sends 'P' of id if a link is attached. */
    public synchronized void text(int id, int os, int size, String s) {
        byte[] b = buf(id, os + size);
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++)
            b[os + i] = i < t.length ? t[i] : 0;
        sendParam(id);
    }

    // ---- link core ----

    /** Attaches the link's output; the parser starts afresh and INFO (0x10) is sent. */
    public synchronized void attach(OutputStream os) {
        out = os;
        frameLen = 0;
        if (!loader.running())
            sendParam(0x10);
    }

    /** Detaches the link's output (if it is still os). */
    public synchronized void detach(OutputStream os) {
        if (out == os)
            out = null;
    }

    /** Feeds len bytes received from the app into the frame parser. */
    public synchronized void receive(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            if (!loader.running()) {
                step(data[i] & 0xFF);
                continue;
            }
            byte[] answer = loader.receive(data[i] & 0xFF);
            if (answer != null)
                sendRaw(answer);
            if (!loader.running()) {
                // Bootstrap reset: the device restarts with the normal protocol.
                dropLink();
                return;
            }
        }
    }

    /** One byte of the parser: collects 0xA5, type, len, payload, chk in frame[]. */
    private void step(int b) {
        if (frameLen == 0 && b != START)
            return;
        frame[frameLen++] = (byte) b;
        if (frameLen < 3 || frameLen < 4 + (frame[2] & 0xFF))
            return;
        int n = frameLen;
        frameLen = 0;
        int chk = 0;
        for (int i = 1; i < n - 1; i++)
            chk ^= frame[i] & 0xFF;
        if (chk == (frame[n - 1] & 0xFF)) {
            handle(frame[1] & 0xFF, Arrays.copyOfRange(frame, 3, n - 1));
        } else {
            // Bad frame: search again from the byte after its 0xA5.
            byte[] rest = Arrays.copyOfRange(frame, 1, n);
            for (byte r : rest)
                step(r & 0xFF);
        }
    }

    private void handle(int type, byte[] p) {
        if (type == READ && p.length >= 1) {
            sendParam(p[0] & 0xFF);
        } else if (type == WRITE && p.length >= 3) {
            int id = p[0] & 0xFF, os = p[1] & 0xFF, size = p[2] & 0xFF;
            int n = Math.min(size, p.length - 3);
            byte[] b = buf(id, os + size);
            System.arraycopy(p, 3, b, os, n);
            behaviour.written(id, os);
            sendParam(id);
            motion.written(id, os);
        } else if (type == STREAM && p.length >= 2) {
            int period = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
            int[] ids = new int[p.length - 2];
            for (int i = 0; i < ids.length; i++)
                ids[i] = p[2 + i] & 0xFF;
            stream(period, ids);
        } else if (type == TERM) {
            term(p);
        }
    }

    /** Replaces the stream: 'P' of each id every period ms; period 0 or no ids stops it. */
    private void stream(int period, int[] ids) {
        if (stream != null)
            stream.cancel(false);
        stream = null;
        if (period == 0 || ids.length == 0)
            return;
        if (scheduler == null)
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-stream");
                t.setDaemon(true);
                return t;
            });
        stream = scheduler.scheduleAtFixedRate(() -> {
            synchronized (this) {
                for (int id : ids)
                    sendParam(id);
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    /** Terminal frame: a [0xD1, cmd] command or a line of text. */
    private void term(byte[] p) {
        if (p.length == 2 && (p[0] & 0xFF) == COMMAND) {
            int cmd = p[1] & 0xFF;
            if (cmd == 1) {
                stored = copy(buffers);
                return;
            }
            if (cmd == 0) {
                if (stored != null) {
                    buffers.clear();
                    buffers.putAll(copy(stored));
                }
                for (int id : buffers.keySet())
                    sendParam(id);
                return;
            }
            if (cmd == 4) {
                rebootRequested = true;
                enterLoader();
                return;
            }
            if (cmd == 32)
                return;
        }
        String line = new String(p, StandardCharsets.US_ASCII).replaceAll("[\r\n]+$", "");
        send(TEXT, ("echo: " + line + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static Map<Integer, byte[]> copy(Map<Integer, byte[]> m) {
        Map<Integer, byte[]> c = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : m.entrySet())
            c.put(e.getKey(), e.getValue().clone());
        return c;
    }

    /** Called after the reboot command: the device restarts into its loader. */
    protected void enterLoader() {
        stream(0, new int[0]);
        loader.start(get(0x10, 1, 1, false));
        dropLink();
    }

    /** A restart drops a TCP link (the app connects again); a bridged link stays up. */
    private void dropLink() {
        if (client == null)
            return;
        try {
            client.close();
        } catch (IOException e) {
            // already closed
        }
        client = null;
        out = null;
    }

    /** Writes bytes as they are (the loader's frames); a failed write drops the link. */
    private void sendRaw(byte[] b) {
        if (out == null)
            return;
        try {
            out.write(b);
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    private void sendParam(int id) {
        if (out != null)
            send(PARAM, buf(id, 0));
    }

    /** Sends one frame (payload cut to 255 bytes); a failed write drops the link. */
    private synchronized void send(int type, byte[] payload) {
        if (out == null)
            return;
        int len = Math.min(payload.length, 255);
        byte[] f = new byte[len + 4];
        f[0] = (byte) START;
        f[1] = (byte) type;
        f[2] = (byte) len;
        int chk = type ^ len;
        for (int i = 0; i < len; i++) {
            f[3 + i] = payload[i];
            chk ^= payload[i] & 0xFF;
        }
        f[len + 3] = (byte) chk;
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    // ---- TCP ----

    /** Listens for the link on host:port and for configuration packets on host:CONFIG_PORT. */
    public void listen(String host, int port) throws IOException {
        listen(host, port, CONFIG_PORT);
    }

    /** Listens for the link on host:port (one client; a new one replaces the old) and for
     *  configuration packets on host:configPort. */
    public void listen(String host, int port, int configPort) throws IOException {
        linkServer = server(host, port);
        configServer = server(host, configPort);
        final ServerSocket ls = linkServer, cs = configServer;
        thread("standin-link", () -> {
            while (!ls.isClosed())
                serve(ls.accept());
        });
        thread("standin-config", () -> {
            while (!cs.isClosed()) {
                try (Socket s = cs.accept()) {
                    lastConfigPacket = s.getInputStream().readAllBytes();
                    behaviour.configPacket(lastConfigPacket);
                }
            }
        });
    }

    /** Binds host:port, waiting up to 5 s for a listener closed just before to let go of it. */
    private static ServerSocket server(String host, int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(host, port));
                return s;
            } catch (java.net.BindException e) {
                s.close();
                if (attempt == 50)
                    throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void thread(String name, Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // socket closed: the thread ends
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Makes s the link's client, closing the previous one, and reads from it in a thread. */
    private void serve(Socket s) throws IOException {
        final OutputStream os = s.getOutputStream();
        final InputStream is = s.getInputStream();
        synchronized (this) {
            if (client != null)
                client.close();
            client = s;
            attach(os);
        }
        thread("standin-client", () -> {
            byte[] b = new byte[1024];
            try {
                int n;
                while ((n = is.read(b)) > 0)
                    receive(b, n);
            } finally {
                detach(os);
                s.close();
            }
        });
    }

    /** Stops listening, stops the stream and drops the client. */
    public synchronized void close() {
        try {
            if (linkServer != null)
                linkServer.close();
            if (configServer != null)
                configServer.close();
            if (client != null)
                client.close();
        } catch (IOException e) {
            // already closed
        }
        linkServer = configServer = null;
        client = null;
        out = null;
        if (scheduler != null)
            scheduler.shutdownNow();
        scheduler = null;
        stream = null;
        motion.stop();
        behaviour.stop();
    }

    /** Runs the stand-in on 127.0.0.1, ports 8080 (link) and 4321 (configuration), until killed. */
    public static void main(String[] args) throws Exception {
        new Gimbal().listen("127.0.0.1", LINK_PORT, CONFIG_PORT);
        System.out.println("Device stand-in listening on 127.0.0.1:" + LINK_PORT
                + " (link) and :" + CONFIG_PORT + " (configuration packet)");
        Thread.currentThread().join();
    }
}
