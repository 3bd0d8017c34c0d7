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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CTRModeCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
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
    /** Imported SM4 and HMAC keys, in memory under their handles. */
    private static final Map<Integer, byte[]> sm4Keys = new ConcurrentHashMap<>();
    private static final Map<Integer, byte[]> hmacKeys = new ConcurrentHashMap<>();
    private static final AtomicInteger lastHandle = new AtomicInteger();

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

    /** Imports a 16-byte SM4 key sent with SM2Encrypt to the key kept under name; gives its handle. */
    public static int SM4KeyImport(byte[] name, byte[] cipherData) throws IOException {
        byte[] key = SM2Decrypt(name, cipherData);
        return key == null || key.length != 16 ? 0 : keep(sm4Keys, key);
    }

    public static int SM4KeyDelete(int keyHandle) {
        return sm4Keys.remove(keyHandle) == null ? 0 : 1;
    }

    public static byte[] SM4EncryptECB(int keyHandle, byte[] plainData) {
        return padded(new SM4Engine(), true, keyHandle, null, plainData);
    }

    public static byte[] SM4DecryptECB(int keyHandle, byte[] cipher) {
        return padded(new SM4Engine(), false, keyHandle, null, cipher);
    }

    public static byte[] SM4EncryptCBC(int keyHandle, byte[] iv, byte[] plainData) {
        return padded(CBCBlockCipher.newInstance(new SM4Engine()), true, keyHandle, iv, plainData);
    }

    public static byte[] SM4DecryptCBC(int keyHandle, byte[] iv, byte[] cipher) {
        return padded(CBCBlockCipher.newInstance(new SM4Engine()), false, keyHandle, iv, cipher);
    }

    public static byte[] SM4EncryptCTR(int keyHandle, byte[] iv, int offset, byte[] plainData) {
        return ctr(keyHandle, iv, offset, plainData);
    }

    public static byte[] SM4DecryptCTR(int keyHandle, byte[] iv, int offset, byte[] cipher) {
        return ctr(keyHandle, iv, offset, cipher);
    }

    public static byte[] SM4EncryptGCM(int keyHandle, byte[] iv, byte[] additional, byte[] plainData) {
        return gcm(true, keyHandle, iv, additional, plainData);
    }

    public static byte[] SM4DecryptGCM(int keyHandle, byte[] iv, byte[] additional, byte[] cipher) {
        return gcm(false, keyHandle, iv, additional, cipher);
    }

    /** Imports an HMAC key of any length sent with SM2Encrypt to the key kept under name. */
    public static int HmacKeyImport(byte[] name, byte[] cipherData) throws IOException {
        byte[] key = SM2Decrypt(name, cipherData);
        return key == null ? 0 : keep(hmacKeys, key);
    }

    public static int HmacKeyDelete(int keyHandle) {
        return hmacKeys.remove(keyHandle) == null ? 0 : 1;
    }

    /** HMAC-SM3 for algorithm 1, the only code SmAlgo passes. */
    public static byte[] HmacEx(byte[] key, int algorithm, byte[] plainData) {
        if (algorithm != 1) {
            return null;
        }
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(plainData, 0, plainData.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }

    public static byte[] Hmac(int keyHandle, int algorithm, byte[] plainData) {
        byte[] key = hmacKeys.get(keyHandle);
        return key == null ? null : HmacEx(key, algorithm, plainData);
    }

    private static int keep(Map<Integer, byte[]> keys, byte[] key) {
        int handle = lastHandle.incrementAndGet();
        keys.put(handle, key);
        return handle;
    }

    /** SM4 with PKCS#7 padding, in ECB or, with an iv, in the mode of cipher. */
    private static byte[] padded(BlockCipher cipher, boolean encrypt, int keyHandle, byte[] iv, byte[] data) {
        byte[] key = sm4Keys.get(keyHandle);
        if (key == null) {
            return null;
        }
        CipherParameters params = iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv);
        PaddedBufferedBlockCipher padded = new PaddedBufferedBlockCipher(cipher);
        padded.init(encrypt, params);
        byte[] out = new byte[padded.getOutputSize(data.length)];
        try {
            int length = padded.processBytes(data, 0, data.length, out, 0);
            return Arrays.copyOf(out, length + padded.doFinal(out, length));
        } catch (InvalidCipherTextException e) {
            return null;
        }
    }

    /** SM4-CTR whose first counter block is iv, from byte offset in the key stream. */
    private static byte[] ctr(int keyHandle, byte[] iv, int offset, byte[] data) {
        byte[] key = sm4Keys.get(keyHandle);
        if (key == null) {
            return null;
        }
        CTRModeCipher cipher = SICBlockCipher.newInstance(new SM4Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        cipher.seekTo(offset);
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /** SM4-GCM with a 16-byte tag after the ciphertext; null when the tag does not match. */
    private static byte[] gcm(boolean encrypt, int keyHandle, byte[] iv, byte[] additional, byte[] data) {
        byte[] key = sm4Keys.get(keyHandle);
        if (key == null) {
            return null;
        }
        AEADBlockCipher cipher = GCMBlockCipher.newInstance(new SM4Engine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, iv, additional));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            return Arrays.copyOf(out, length + cipher.doFinal(out, length));
        } catch (InvalidCipherTextException e) {
            return null;
        }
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
