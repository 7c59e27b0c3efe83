/*
 * Sorts the running operating system into one of four kinds by matching the lower-cased os.name
 * property, with OTHER for anything unmatched.
 */
package com.solnetro.utils.configuration;

/**
 * Tells the operating system from the os.name property.
 */
public class OSDetector {
    public enum OsType {
        WINDOWS, MAC_OS, LINUX, OTHER
    }

    public static OsType getOsType() {
        // A missing property becomes an empty string, which matches no test and ends as OTHER.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows"))
            return OsType.WINDOWS;
        if (osName.startsWith("mac"))
            return OsType.MAC_OS;
        if (osName.contains("linux"))
            return OsType.LINUX;
        return OsType.OTHER;
    }
}
