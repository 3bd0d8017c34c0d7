/*
 * One key pair on the sm2p256v1 curve serves both sides: its public half goes to
 * SM2EngineAlicrypto for encryption and its private half to BouncyCastle's SM2Engine for
 * decryption. Both engines use the C1C3C2 layout, so the ciphertext one writes is the one the
 * other parses. The SM3 digest is taken over the original input bytes, not over the decrypted
 * ones.
 */
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.alibaba.alicrypto.SM2EngineAlicrypto;
import com.alibaba.alicrypto.SM3DigestAlicrypto;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encrypts the text given on the command line with SM2EngineAlicrypto, decrypts it with
 * BouncyCastle's SM2Engine, and prints the text that came back and its SM3 digest.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any key is
        // generated.
        byte[] text = args[0].getBytes(StandardCharsets.UTF_8);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(
                new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")), new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

        // The mode must match the decryptor's on the next lines; a C1C2C3 ciphertext would be
        // split at the wrong places and would not decrypt.
        SM2EngineAlicrypto encryptor = new SM2EngineAlicrypto(SM2Engine.Mode.C1C3C2);
        // The random source feeds the per-message ephemeral key, so the ciphertext differs on
        // every run even for the same text.
        encryptor.init(true, new ParametersWithRandom(keyPair.getPublic(), new SecureRandom()));
        byte[] cipher = encryptor.processBlock(text, 0, text.length);

        SM2Engine decryptor = new SM2Engine(SM2Engine.Mode.C1C3C2);
        decryptor.init(false, keyPair.getPrivate());
        byte[] decrypted = decryptor.processBlock(cipher, 0, cipher.length);
        System.out.println("decrypted: " + new String(decrypted, StandardCharsets.UTF_8));

        SM3DigestAlicrypto digest = new SM3DigestAlicrypto();
        digest.update(text, 0, text.length);
        // The output buffer is sized from getDigestSize, and doFinal fills it from offset 0.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        System.out.println("SM3: " + Hex.toHexString(hash));
    }
}
