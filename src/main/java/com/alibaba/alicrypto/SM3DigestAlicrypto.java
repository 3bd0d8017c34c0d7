/*
 * Implements the Bouncy Castle digest interface for SM3. It buffers every input byte in memory and
 * hashes the whole message in one native sm3Hash call at doFinal. An empty message skips the
 * native call and returns the stored constant digest. copy and reset(Memoable) carry state only as
 * the buffered bytes, and doFinal clears the buffer so the object is ready for the next message.
 */
package com.alibaba.alicrypto;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.util.Memoable;

public class SM3DigestAlicrypto implements ExtendedDigest, Memoable {

    private SmAlgo smAlgo = SmAlgo.getInstance();
    private final static byte[] keyId = new byte[]{
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    private static final int DIGEST_LENGTH = 32;
    private static final int BYTE_LENGTH = 64;

    // The digest value of empty string
    private static final byte[] hashZero = new byte[]{
            0x1A, (byte) 0xB2, 0x1D, (byte) 0x83,
            0x55, (byte) 0xCF, (byte) 0xA1, 0x7F,
            (byte) 0x8E, 0x61, 0x19, 0x48,
            0x31, (byte) 0xE8, 0x1A, (byte) 0x8F,
            0x22, (byte) 0xBE, (byte) 0xC8, (byte) 0xC7,
            0x28, (byte) 0xFE, (byte) 0xFB, 0x74,
            0x7E, (byte) 0xD0, 0x35, (byte) 0xEB,
            0x50, (byte) 0x82, (byte) 0xAA, 0x2B};
    // Used to store the updated data
    private int length;
    private byte[] buffer;

    /**
     * Every construction, including the one inside copy, reruns the native whitebox setup, which
     * rewrites the key files.
     */
    public SM3DigestAlicrypto() {

        smAlgo.alicryptoSetup();
        this.length = 0;
        this.buffer = null;
    }

    @Override
    public String getAlgorithmName() {
        return "SM3";
    }

    @Override
    public int getByteLength() {
        return BYTE_LENGTH;
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    public Memoable copy() {
        SM3DigestAlicrypto ret = new SM3DigestAlicrypto();
        ret.setBuffer(buffer);
        return ret;
    }

    @Override
    public void reset(Memoable other) {
        SM3DigestAlicrypto digest = (SM3DigestAlicrypto) other;
        // Copies the other digest's pending bytes; when the other digest is empty its getBuffer
        // gives null, which ends in reset().
        setBuffer(digest.getBuffer());
    }

    public void setBuffer(byte[] in) {
        if (in != null) {
            this.length = in.length;
            this.buffer = new byte[this.length];
            System.arraycopy(in, 0, this.buffer, 0, this.length);
        } else {
            reset();
        }
    }

    public byte[] getBuffer() {
        byte[] ret = null;
        // Returns a copy rather than the internal array, and null instead of an empty array when
        // nothing is buffered.
        if (this.length != 0) {
            ret = new byte[this.length];
            System.arraycopy(this.buffer, 0, ret, 0, this.length);
        }
        return ret;
    }

    @Override
    public void reset() {
        this.length = 0;
        this.buffer = null;
    }

    @Override
    public void update(byte in) {
        byte[] inArray = new byte[1];
        inArray[0] = in;
        // ArrayUtils.addAll clones the second array when the first is null and otherwise allocates
        // a new array holding both, so each update copies everything buffered so far; feeding n
        // single bytes copies about n²/2 bytes.
        this.buffer = ArrayUtils.addAll(this.buffer, inArray);
        this.length++;
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        // A null array is ignored; inOff and len are checked only by arraycopy.
        if (in != null) {
            byte[] message = new byte[len];
            System.arraycopy(in, inOff, message, 0, len);
            this.buffer = ArrayUtils.addAll(this.buffer, message);
            this.length = this.length + len;
        }
    }

    @Override
    public int doFinal(byte[] out, int outOff) {

        if (this.buffer == null || this.buffer.length == 0) {
            // In either branch, out must have room for 32 bytes starting at outOff.
            System.arraycopy(hashZero, 0, out, outOff, DIGEST_LENGTH);
        } else {
            byte[] digest = smAlgo.sm3Hash(this.buffer);
            System.arraycopy(digest, 0, out, outOff, DIGEST_LENGTH);
        }
        reset();
        return DIGEST_LENGTH;
    }
}
