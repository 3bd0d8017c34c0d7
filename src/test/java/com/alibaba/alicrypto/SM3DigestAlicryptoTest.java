/*
 * Checks SM3DigestAlicrypto against known SM3 results: the digest of "abc" fed in different ways,
 * the empty-input digest computed by BouncyCastle's SM3Digest, and the pending state carried over
 * by copy and reset. One instance is reused after doFinal, so the tests also expect doFinal to
 * leave the digest ready for new input.
 */
package com.alibaba.alicrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SM3DigestAlicryptoTest {
    /**
     * The expected 32-byte SM3 digest of "abc", used by every test here.
     */
    private static final byte[] ABC_DIGEST =
            Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");

    private static byte[] finish(SM3DigestAlicrypto digest) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    void hashesAbcFedByteByByteOrAsASlice() {
        SM3DigestAlicrypto digest = new SM3DigestAlicrypto();
        for (byte b : "abc".getBytes(StandardCharsets.US_ASCII)) {
            digest.update(b);
        }
        // Three leading bytes check that doFinal writes at the given offset and returns 32, the
        // number of bytes written.
        byte[] out = new byte[3 + 32];
        assertEquals(32, digest.doFinal(out, 3));
        assertArrayEquals(ABC_DIGEST, Arrays.copyOfRange(out, 3, out.length));

        // Bytes 1 to 3 of "xabcx" are "abc". After the earlier doFinal this must again give
        // ABC_DIGEST, which shows the first message left nothing behind.
        digest.update("xabcx".getBytes(StandardCharsets.US_ASCII), 1, 3);
        assertArrayEquals(ABC_DIGEST, finish(digest));
    }

    @Test
    void emptyInputGivesTheEmptyMessageDigest() {
        byte[] expected = new byte[32];
        // The expected value comes from BouncyCastle rather than from a fixed constant.
        new SM3Digest().doFinal(expected, 0);
        assertArrayEquals(expected, finish(new SM3DigestAlicrypto()));
    }

    @Test
    void copyAndResetCarryThePendingInput() {
        SM3DigestAlicrypto digest = new SM3DigestAlicrypto();
        digest.update("ab".getBytes(StandardCharsets.US_ASCII), 0, 2);
        // The copy is taken with "ab" pending. other has "z" pending, and reset(digest) must
        // replace that with digest's "ab". Adding "c" to each of the three must then give the
        // digest of "abc".
        SM3DigestAlicrypto copy = (SM3DigestAlicrypto) digest.copy();
        SM3DigestAlicrypto other = new SM3DigestAlicrypto();
        other.update((byte) 'z');
        other.reset(digest);
        for (SM3DigestAlicrypto d : new SM3DigestAlicrypto[]{digest, copy, other}) {
            d.update((byte) 'c');
            assertArrayEquals(ABC_DIGEST, finish(d));
        }
    }
}
