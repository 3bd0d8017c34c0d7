/*
 * Stand-in for the native library libcryptographyjni, which can't be had here. cryptographyjni.c,
 * beside this file, hands each of SmAlgo's native calls to the static method of the same name
 * here, which does the work with BouncyCastle.
 */

import java.io.File;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.Arrays;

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

    private static ECPublicKeyParameters publicKey(byte[] pk) {
        return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Arrays.prepend(pk, (byte) 0x04)), DOMAIN);
    }
}
