/*
 * Three platform kinds, filled in by OSinfo.getOSname from os.name.
 */
package com.alibaba.alicrypto;

/**
 * The operating systems that SmAlgo tells apart when it picks the native library.
 */
public enum EPlatform {
    Mac_OS,
    Mac_OS_X,
    Others
}
