/*
 * Maps os.name onto EPlatform by prefix; "Mac OS X" is tested before the broader "Mac", which
 * would also match it. A missing property reads as empty and gives Others.
 */
package com.alibaba.alicrypto;

/**
 * Reads the operating system from the os.name system property.
 */
public class OSinfo {

    public static EPlatform getOSname() {
        String os = System.getProperty("os.name", "");
        // Modern macOS reports "Mac OS X"; older Apple systems report "Mac OS".
        if (os.startsWith("Mac OS X")) {
            return EPlatform.Mac_OS_X;
        }
        if (os.startsWith("Mac")) {
            return EPlatform.Mac_OS;
        }
        return EPlatform.Others;
    }
}
