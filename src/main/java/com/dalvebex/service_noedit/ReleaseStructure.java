/*
 * Describes a firmware image for one part of the device: its file path, the parameter-name prefix
 * used to find the installed version, the available major, minor and patch numbers, and an
 * optional flash buffer. needsUpdating looks up the three installed-version parameters and returns
 * true only when the available version is strictly newer, comparing major, then minor, then patch.
 */
package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.S;

public class ReleaseStructure {
    final String pathName;
    final String paramName;
    int major;
    int minor;
    int patch;

    /**
     * The suffixes are appended to paramName, so a prefix "X" looks up "X major", "X minor" and "X
     * patch".
     */
    static final String MAJOR = " major";
    static final String MINOR = " minor";
    static final String PATCH = " patch";

    /**
     * Null when no buffer was given, or when it was empty or not a multiple of 4 bytes: 12 bytes
     * are kept, 10 are dropped.
     */
    byte[] flashBuffer;

    public boolean revertFw = false;

    public ReleaseStructure(String pathN, String paramN, int major, int minor, int patch, byte[] flashBuf) {
        pathName = pathN;
        paramName = paramN;

        this.major = major;
        this.minor = minor;
        this.patch = patch;

        // Also here we want to check that the flashBuffer if specified
        // is size%4 == 0 and length
        flashBuffer = flashBuf;
        if (flashBuffer != null && (flashBuffer.length == 0 || flashBuffer.length % 4 != 0)) {
            flashBuffer = null;
        }


    }


    // Overloaded ctor for reverting firmware
    public ReleaseStructure(String pathN, String paramN, byte[] flashBuf) {
        pathName = pathN;
        paramName = paramN;

        revertFw = true;

        // Also here we want to check that the flashBuffer if specified
        // is size%4 == 0 and length
        flashBuffer = flashBuf;
        if (flashBuffer != null && (flashBuffer.length == 0 || flashBuffer.length % 4 != 0)) {
            flashBuffer = null;
        }
    }

    public boolean needsUpdating() {
        ParameterStructure psMajor = S.globals().getParameter(paramName + MAJOR);
        ParameterStructure psMinor = S.globals().getParameter(paramName + MINOR);
        ParameterStructure psPatch = S.globals().getParameter(paramName + PATCH);

        // When any version parameter is missing, the log names all three keys and no update is
        // reported.
        if (psMajor == null || psMinor == null || psPatch == null) {
            Dbg.log("Missing version param! [" + paramName + MAJOR + "], [" + paramName + MINOR + "] or [" + paramName + PATCH + "]");
            return false;
        }

        return needsUpdating(psMajor.getValue(), psMinor.getValue(), psPatch.getValue());

    }

    public boolean needsUpdating(double eMaj, double eMin, double ePatch) {
        // Casting truncates, so an installed minor read as 3.9 compares as 3.
        int eMajor = (int) eMaj;
        int eMinor = (int) eMin;
        int ePatch_int = (int) ePatch;

        Dbg.log("Existing Fw version -> " + eMajor + " " + eMinor + " " + ePatch_int +
                " Available -> " + this.major + " " + this.minor + " " + this.patch +
                " file [" + pathName + "]");

        // Available 1.4.0 against installed 1.3.9 returns true at the minor step, 2.0.0 against
        // 1.9.9 returns true at the major step, and equal versions fall through to false.
        if (major > eMajor) {
            return true;
        } else if (major == eMajor) {
            if (minor > eMinor) {
                return true;
            } else if (minor == eMinor) {
                if (patch > ePatch_int) {
                    return true;
                }
            }
        }
        return false;
    }
}
