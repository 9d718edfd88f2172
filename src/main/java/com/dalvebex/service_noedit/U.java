/*
 * Helpers that narrow a signed value to its low 8, 16 or 32 bits, either as an unsigned long or,
 * for int8(int), as a re-signed byte. The byte and int overloads widen with sign extension first,
 * so the mask alone decides the result.
 */
package com.dalvebex.service_noedit;

/**
 * Helper funcs for bit oriented programming.
 */
public class U {
    /**
     * The mask turns the signed byte into 0..255; for example, (byte) -1 gives 255.
     */
    public static int int8(byte x) {
        return x & 0xFF;
    }

    public static int int8(int x) {
        // The result is the low 8 bits read as a signed byte, so it lies in -128..127; for
        // example, 0xFF gives -1.
        return (byte) (x & 0xFF);
    }

    public static long long8(byte x) {
        return roll(x, 0xFFl);
    }

    public static long long8(int x) {
        return roll(x, 0xFFl);
    }

    public static long long8(long x) {
        return roll(x, 0xFFl);
    }

    public static long long16(byte x) {
        return roll(x, 0xFFFFl);
    }
    public static long long16(int x) {
        return roll(x, 0xFFFFl);
    }

    public static long long16(long x) {
        return roll(x, 0xFFFFl);
    }

    public static long long32(byte x) {
        // Sign extension fills the upper bits before masking, so (byte) -1 gives 0xFFFFFFFF.
        return roll(x, 0xFFFFFFFFl);
    }
    public static long long32(int x) {
        return roll(x, 0xFFFFFFFFl);
    }

    public static long long32(long x) {
        return roll(x, 0xFFFFFFFFl);
    }

    private static long roll(byte val, long mask) {
        return roll((long) val, mask);
    }

    private static long roll(int val, long mask) {
        return roll((long) val, mask);
    }

    /**
     * Long arguments unbox, so a null here would throw.
     */
    private static Long roll(Long val, Long mask) {
        return (0l | val) & (0l | mask);
    }
}
