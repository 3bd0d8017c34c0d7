/*
 * Drives the SmAlgo singleton through each operation: SM2 keys kept by name, encryption,
 * decryption, signing and verification, random bytes, SM4 in ECB, CBC, CTR and GCM, and HMAC.
 * Named keys persist between calls, so each test uses its own names, and a call by name needs an
 * earlier sm2KeyGen under that name. The raw-key variants take a BouncyCastle pair turned into
 * SmAlgo's layout: a 32-byte private scalar and a 64-byte public key. SM4 and HMAC keys reach
 * SmAlgo only encrypted to a named SM2 key, and come back as integer handles.
 */
package com.alibaba.alicrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SmAlgoTest {
    private static final byte[] MESSAGE = "message for SmAlgo".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SM4_KEY = Hex.decode("0123456789abcdeffedcba9876543210");

    private final SmAlgo smAlgo = SmAlgo.getInstance();
    private final AsymmetricCipherKeyPair keyPair = SM2EngineAlicryptoTest.newKeyPair();
    /**
     * The scalar is padded to exactly 32 unsigned bytes, so a d with leading zero bytes still has
     * the full length.
     */
    private final byte[] privateKey =
            BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD());
    /**
     * The uncompressed point is 0x04 followed by x and y, 65 bytes in all; dropping byte 0 leaves
     * the 64-byte x‖y.
     */
    private final byte[] publicKey = Arrays.copyOfRange(
            ((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(false), 1, 65);

    private static byte[] name(String name) {
        return name.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void getInstanceReturnsASetUpInstance() {
        assertNotNull(smAlgo);
        // These tests read 1 as success and 0 as nothing done.
        assertEquals(1, smAlgo.alicryptoSetup());
    }

    @Test
    void alicryptoInitGeneratesAKeyThatExports() {
        assertEquals(1, smAlgo.alicryptoInit(name("init")));
        assertEquals(64, smAlgo.sm2PKExport(name("init")).length);
    }

    @Test
    void keyGenKeepsAKeyUntilItIsDeleted() {
        byte[] pk = smAlgo.sm2KeyGen(name("kept"));
        assertArrayEquals(pk, smAlgo.sm2PKExport(name("kept")));
        // The first delete returns 1. After it the name exports null, and a second delete returns
        // 0.
        assertEquals(1, smAlgo.sm2KeyDelete(name("kept")));
        assertNull(smAlgo.sm2PKExport(name("kept")));
        assertEquals(0, smAlgo.sm2KeyDelete(name("kept")));
    }

    @Test
    void decryptsByNameOrWithARawPrivateKey() {
        byte[] cipher = smAlgo.sm2Encrypt(smAlgo.sm2KeyGen(name("decrypt")), MESSAGE);
        assertArrayEquals(MESSAGE, smAlgo.sm2Decrypt(name("decrypt"), cipher));
        // An unknown name gives null, not an exception.
        assertNull(smAlgo.sm2Decrypt(name("missing"), cipher));

        assertArrayEquals(MESSAGE, smAlgo.sm2DecryptEx(privateKey, smAlgo.sm2Encrypt(publicKey, MESSAGE)));
        // This ciphertext was made for the key named "decrypt", so the unrelated raw private key
        // must fail, with null.
        assertNull(smAlgo.sm2DecryptEx(privateKey, cipher));
    }

    @Test
    void signaturesVerifyOnlyForTheSignedMessage() {
        byte[] pk = smAlgo.sm2KeyGen(name("signer"));
        byte[] signature = smAlgo.sm2Sign(name("signer"), MESSAGE);
        assertEquals(1, smAlgo.sm2Verify(pk, MESSAGE, signature));
        // The same signature checked against a different message must give 0.
        assertEquals(0, smAlgo.sm2Verify(pk, name("another message"), signature));

        // sm2SignEx takes the public key as well as the private one; the result must verify with
        // the plain public key.
        assertEquals(1, smAlgo.sm2Verify(publicKey, MESSAGE, smAlgo.sm2SignEx(privateKey, publicKey, MESSAGE)));
    }

    @Test
    void getRandomGivesTheLengthAsked() {
        assertEquals(48, smAlgo.getRandom(48).length);
    }

    /** Sends key with sm2Encrypt to a generated SM2 key and imports it as an SM4 key. */
    private int importSm4Key(byte[] key) {
        return smAlgo.sm4KeyImport(name("sm4"), smAlgo.sm2Encrypt(smAlgo.sm2KeyGen(name("sm4")), key));
    }

    @Test
    void sm4EcbOfAnImportedKeyMatchesTheStandardVector() {
        int handle = importSm4Key(SM4_KEY);
        // Any handle from 1 upward passes.
        assertTrue(handle >= 1);
        byte[] cipher = smAlgo.sm4EncryptECB(handle, SM4_KEY);
        // The standard SM4 example encrypts its own key 0123…3210 as the plaintext. Only the first
        // 16 bytes are compared, because the output may carry a padding block after them.
        assertArrayEquals(Hex.decode("681edf34d206965e86b3e94f536e4246"), Arrays.copyOf(cipher, 16));
        assertArrayEquals(SM4_KEY, smAlgo.sm4DecryptECB(handle, cipher));
    }

    @Test
    void sm4CbcCtrAndGcmRoundTrip() {
        int handle = importSm4Key(SM4_KEY);
        byte[] iv = smAlgo.getRandom(16);
        // One random iv is used for both directions.
        assertArrayEquals(MESSAGE, smAlgo.sm4DecryptCBC(handle, iv, smAlgo.sm4EncryptCBC(handle, iv, MESSAGE)));

        byte[] ctr = smAlgo.sm4EncryptCTR(handle, iv, 0, MESSAGE);
        assertArrayEquals(MESSAGE, smAlgo.sm4DecryptCTR(handle, iv, 0, ctr));
        // MESSAGE is 18 bytes. Decrypting ciphertext bytes 5 to 17 with offset 5 must give message
        // bytes 5 to 17, so the offset places the position in the key stream.
        assertArrayEquals(Arrays.copyOfRange(MESSAGE, 5, MESSAGE.length),
                smAlgo.sm4DecryptCTR(handle, iv, 5, Arrays.copyOfRange(ctr, 5, ctr.length)));

        byte[] additional = name("header");
        byte[] gcm = smAlgo.sm4EncryptGCM(handle, iv, additional, MESSAGE);
        assertArrayEquals(MESSAGE, smAlgo.sm4DecryptGCM(handle, iv, additional, gcm));
        // Flipping one bit of the first byte must break the authentication, and decryption must
        // then give null rather than throw.
        gcm[0] ^= 1;
        assertNull(smAlgo.sm4DecryptGCM(handle, iv, additional, gcm));
    }

    @Test
    void aDeletedSm4HandleGivesNull() {
        int handle = importSm4Key(SM4_KEY);
        // Deleting a handle returns 1. After that, encryption with the handle gives null and a
        // second delete returns 0.
        assertEquals(1, smAlgo.sm4KeyDelete(handle));
        assertNull(smAlgo.sm4EncryptECB(handle, MESSAGE));
        assertEquals(0, smAlgo.sm4KeyDelete(handle));
    }

    @Test
    void hmacWithAnImportedKeyEqualsHmacEx() {
        byte[] key = name("an HMAC key of any length");
        // The HMAC key is 25 bytes, so unlike an SM4 import no fixed length is needed.
        int handle = smAlgo.hmacKeyImport(name("hmac"), smAlgo.sm2Encrypt(smAlgo.sm2KeyGen(name("hmac")), key));
        // A fixed expected MAC. hmacEx with the raw key and hmac with the imported handle must
        // both equal it.
        byte[] expected = Hex.decode("cd4785cad2dad93ad195d91fe3cf37afeb2cdc935fbbdbf793581006fc1b252d");
        assertArrayEquals(expected, smAlgo.hmacEx(key, MESSAGE));
        assertArrayEquals(expected, smAlgo.hmac(handle, MESSAGE));
    }
}
