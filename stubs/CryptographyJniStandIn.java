/*
 * Stand-in for the native library libcryptographyjni, which can't be had here. cryptographyjni.c,
 * beside this file, hands each of SmAlgo's native calls to the static method of the same name
 * here, which does the work with BouncyCastle.
 */

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public final class CryptographyJniStandIn {
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Where named keys are kept, as SetKeyDir sets it. */
    private static File keyDir;

    public static int SetKeyDir(String path) {
        if (path == null || !new File(path).isDirectory()) {
            return 0;
        }
        keyDir = new File(path);
        return 1;
    }

    /** SM2 encryption to the 64-byte public key x‖y, giving C1‖C3‖C2. */
    public static byte[] SM2Encrypt(byte[] pk, byte[] plainData) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(pk), RANDOM));
        return engine.processBlock(plainData, 0, plainData.length);
    }

    public static byte[] SM3Hash(byte[] plainData) {
        SM3Digest digest = new SM3Digest();
        digest.update(plainData, 0, plainData.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /** A new key pair whose private key is kept under name in the key directory; gives its public key. */
    public static byte[] SM2KeyGen(byte[] name) throws IOException {
        if (keyDir == null) {
            return null;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        BigInteger d = ((ECPrivateKeyParameters) generator.generateKeyPair().getPrivate()).getD();
        Files.write(keyFile(name).toPath(), BigIntegers.asUnsignedByteArray(32, d));
        return publicKeyOf(d);
    }

    public static byte[] SM2PKExport(byte[] keyId) throws IOException {
        byte[] d = readKey(keyId);
        return d == null ? null : publicKeyOf(new BigInteger(1, d));
    }

    public static int SM2KeyDelete(byte[] name) {
        return keyDir != null && keyFile(name).delete() ? 1 : 0;
    }

    public static byte[] SM2Decrypt(byte[] name, byte[] cipher) throws IOException {
        byte[] d = readKey(name);
        return d == null ? null : SM2DecryptEx(d, cipher);
    }

    public static byte[] SM2DecryptEx(byte[] priKey, byte[] cipher) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, privateKey(priKey));
        try {
            return engine.processBlock(cipher, 0, cipher.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] SM2Sign(byte[] name, byte[] message) throws IOException, CryptoException {
        byte[] d = readKey(name);
        return d == null ? null : SM2SignEx(d, null, message);
    }

    /** SM2Signer derives the public key from the private one itself, so pk is not read. */
    public static byte[] SM2SignEx(byte[] priKey, byte[] pk, byte[] message) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(privateKey(priKey), RANDOM));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public static int SM2Verify(byte[] pk, byte[] message, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, publicKey(pk));
        signer.update(message, 0, message.length);
        return signer.verifySignature(sign) ? 1 : 0;
    }

    public static byte[] GetRandom(int randomLen) {
        byte[] out = new byte[randomLen];
        RANDOM.nextBytes(out);
        return out;
    }

    private static File keyFile(byte[] name) {
        return new File(keyDir, Hex.toHexString(name));
    }

    /** The private key kept under name, or null when there is none. */
    private static byte[] readKey(byte[] name) throws IOException {
        File file = keyDir == null ? null : keyFile(name);
        return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static ECPrivateKeyParameters privateKey(byte[] d) {
        return new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN);
    }

    private static byte[] publicKeyOf(BigInteger d) {
        return Arrays.copyOfRange(DOMAIN.getG().multiply(d).normalize().getEncoded(false), 1, 65);
    }

    private static ECPublicKeyParameters publicKey(byte[] pk) {
        return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Arrays.prepend(pk, (byte) 0x04)), DOMAIN);
    }
}
