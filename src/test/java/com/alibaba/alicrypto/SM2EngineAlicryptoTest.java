/*
 * Checks SM2EngineAlicrypto against BouncyCastle's SM2Engine. A ciphertext it writes must decrypt
 * with the plain engine under the same key pair, and it must refuse the modes, directions and call
 * order it does not support. newKeyPair is also used by SmAlgoTest to build its raw keys.
 */
package com.alibaba.alicrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.jupiter.api.Test;

class SM2EngineAlicryptoTest {

    /**
     * Each call makes a fresh random pair on sm2p256v1, so no test shares keys with another.
     */
    static AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(
                new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")), new SecureRandom()));
        return generator.generateKeyPair();
    }

    @Test
    void encryptsASliceThatBouncyCastleDecrypts() throws Exception {
        AsymmetricCipherKeyPair keyPair = newKeyPair();
        SM2EngineAlicrypto engine = new SM2EngineAlicrypto(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(keyPair.getPublic(), new SecureRandom()));
        // Offset 2 and length 9 select bytes 2 to 10 of "--hello SM2--", which are "hello SM2".
        // Only those bytes should be encrypted, so the dashes must not come back.
        byte[] cipher = engine.processBlock("--hello SM2--".getBytes(StandardCharsets.UTF_8), 2, 9);

        SM2Engine decryptor = new SM2Engine(SM2Engine.Mode.C1C3C2);
        decryptor.init(false, keyPair.getPrivate());
        assertArrayEquals("hello SM2".getBytes(StandardCharsets.UTF_8),
                decryptor.processBlock(cipher, 0, cipher.length));
    }

    @Test
    void refusesOtherModesDecryptionAndUseBeforeInit() {
        // Only C1C3C2 is accepted, and the constructor rejects C1C2C3.
        assertThrows(IllegalArgumentException.class, () -> new SM2EngineAlicrypto(SM2Engine.Mode.C1C2C3));
        SM2EngineAlicrypto engine = new SM2EngineAlicrypto(SM2Engine.Mode.C1C3C2);
        // Decryption (forEncryption false) is refused at init.
        assertThrows(IllegalArgumentException.class, () -> engine.init(false, newKeyPair().getPrivate()));
        // The only init call on this engine failed, so this checks that processBlock refuses an
        // engine that was never initialized.
        assertThrows(IllegalArgumentException.class, () -> engine.processBlock(new byte[1], 0, 1));
    }
}
