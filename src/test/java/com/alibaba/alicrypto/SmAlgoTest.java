package com.alibaba.alicrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

class SmAlgoTest {
    private static final byte[] MESSAGE = "message for SmAlgo".getBytes(StandardCharsets.UTF_8);

    private final SmAlgo smAlgo = SmAlgo.getInstance();
    private final AsymmetricCipherKeyPair keyPair = SM2EngineAlicryptoTest.newKeyPair();
    private final byte[] privateKey =
            BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD());
    private final byte[] publicKey = Arrays.copyOfRange(
            ((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(false), 1, 65);

    private static byte[] name(String name) {
        return name.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void getInstanceReturnsASetUpInstance() {
        assertNotNull(smAlgo);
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
        assertEquals(1, smAlgo.sm2KeyDelete(name("kept")));
        assertNull(smAlgo.sm2PKExport(name("kept")));
        assertEquals(0, smAlgo.sm2KeyDelete(name("kept")));
    }

    @Test
    void decryptsByNameOrWithARawPrivateKey() {
        byte[] cipher = smAlgo.sm2Encrypt(smAlgo.sm2KeyGen(name("decrypt")), MESSAGE);
        assertArrayEquals(MESSAGE, smAlgo.sm2Decrypt(name("decrypt"), cipher));
        assertNull(smAlgo.sm2Decrypt(name("missing"), cipher));

        assertArrayEquals(MESSAGE, smAlgo.sm2DecryptEx(privateKey, smAlgo.sm2Encrypt(publicKey, MESSAGE)));
        assertNull(smAlgo.sm2DecryptEx(privateKey, cipher));
    }

    @Test
    void signaturesVerifyOnlyForTheSignedMessage() {
        byte[] pk = smAlgo.sm2KeyGen(name("signer"));
        byte[] signature = smAlgo.sm2Sign(name("signer"), MESSAGE);
        assertEquals(1, smAlgo.sm2Verify(pk, MESSAGE, signature));
        assertEquals(0, smAlgo.sm2Verify(pk, name("another message"), signature));

        assertEquals(1, smAlgo.sm2Verify(publicKey, MESSAGE, smAlgo.sm2SignEx(privateKey, publicKey, MESSAGE)));
    }

    @Test
    void getRandomGivesTheLengthAsked() {
        assertEquals(48, smAlgo.getRandom(48).length);
    }
}
