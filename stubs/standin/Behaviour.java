package standin;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in's settings behaviour: autotune, compass calibration, "target here", the remote's
 * channels and the Wi-Fi name and password taken from a configuration packet. Knows only the ids
 * and offsets of Globals' parameter table (the protocol: Comms' class comment).
 *
 * Time is compressed: an autotune takes 2 s, each compass calibration stage 0.4 s.
 */
public class Behaviour {
    private static final int TICK_MS = 100;
    private static final int AUTOTUNE_STEP = 5;        // percent per tick
    private static final int CAL_TICKS_PER_STAGE = 4;
    private static final int CAL_DONE = 7;

    private final Gimbal g;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-behaviour");
        t.setDaemon(true);
        return t;
    });
    private int calTicks = 0;

    /** The Wi-Fi name and password the last configuration packet gave; null for the factory ones. */
    public volatile String networkName = null;
    public volatile String networkPassword = null;
    /** Yaw and pitch (degrees) where the last "target here" set the target; null before any. */
    public volatile double[] target = null;

    Behaviour(Gimbal gimbal) {
        g = gimbal;
        for (int os = 1; os <= 5; os += 2)
            g.set(0x15, os, 2, 1500);   // the remote's sticks at rest
        ticker.scheduleAtFixedRate(() -> {
            synchronized (g) {
                tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    void stop() {
        ticker.shutdownNow();
    }

    /** Called (under the gimbal's lock) after the app wrote into id at os, before the answer. */
    void written(int id, int os) {
        if (id != 0x21)
            return;
        if (os == 22 && g.get(0x21, 22, 1, false) == 1)
            g.set(0x21, 26, 1, 0);                     // autotune starts from 0 %
        if (os == 6) {
            calTicks = 0;
            if (g.get(0x21, 6, 1, false) != 1)
                g.set(0x21, 6, 1, 0);                  // anything but a start cancels
        }
        if (os == 19 && g.get(0x21, 19, 1, false) == 1) {
            target = new double[] {g.get(0x13, 1, 2, true) / 10.0, g.get(0x13, 3, 2, true) / 10.0};
            g.set(0x21, 19, 1, 0);                     // taken; ready for the next
        }
    }

    private void tick() {
        if (g.get(0x21, 22, 1, false) == 1) {
            int progress = Math.min(100, g.get(0x21, 26, 1, false) + AUTOTUNE_STEP);
            g.set(0x21, 26, 1, progress);
            if (progress == 100)
                g.set(0x21, 22, 1, 0);                 // done
        }
        int stage = g.get(0x21, 6, 1, false);
        if (stage >= 1 && stage < CAL_DONE && ++calTicks == CAL_TICKS_PER_STAGE) {
            calTicks = 0;
            g.set(0x21, 6, 1, stage + 1);
        }
    }

    /** A packet from the configuration port: 'S' len name len password sets, 'R' resets. */
    void configPacket(byte[] p) {
        if (p.length >= 2 && p[0] == 'S') {
            int n = p[1] & 0xFF;
            if (p.length < 3 + n || p.length != 3 + n + (p[2 + n] & 0xFF))
                return;
            networkName = new String(p, 2, n, StandardCharsets.US_ASCII);
            networkPassword = new String(p, 3 + n, p[2 + n] & 0xFF, StandardCharsets.US_ASCII);
            System.out.println("stand-in: Wi-Fi name now " + networkName + " (password of "
                    + networkPassword.length() + " characters)");
        } else if (p.length == 1 && p[0] == 'R') {
            networkName = null;
            networkPassword = null;
            System.out.println("stand-in: Wi-Fi name and password reset to the factory ones");
        }
    }
}
