/*
 * Holds an SM2 private and public key as raw byte arrays; the setters store, and the getters
 * return, the caller's arrays without copying them.
 */
package com.alibaba.alicrypto;

public class Sm2KeyPair {
    private byte[] PrivateKey;
    private byte[] PublicKey;

    public byte[] getPrivateKey() {
        return PrivateKey;
    }

    public byte[] getPublicKey() {
        return PublicKey;
    }

    public void setPrivateKey(final byte[] privateKey) {
        this.PrivateKey = privateKey;
    }

    public void setPublicKey(final byte[] publicKey) {
        this.PublicKey = publicKey;
    }
}
