/*
 * Adapts SM2 public-key encryption to an engine-style init/processBlock pair that delegates to the
 * native SmAlgo singleton. Only the C1C3C2 layout and only encryption are accepted; anything else
 * throws IllegalArgumentException. init must run first, because it builds the 64-byte x‖y key that
 * processBlock passes, with a copy of the input slice, to the native encryption.
 */
package com.alibaba.alicrypto;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;

public class SM2EngineAlicrypto {

    private SmAlgo smAlgo;
    private byte[] pk;

    public SM2EngineAlicrypto(SM2Engine.Mode mode) {

        if (mode == SM2Engine.Mode.C1C3C2) {
            smAlgo = SmAlgo.getInstance();
            // Reruns the whitebox setup on every engine construction, although getInstance already
            // ran it once.
            smAlgo.alicryptoSetup();
        } else {
            throw new IllegalArgumentException("Unsupport Mode");
        }
    }

    public void init(boolean forEncryption, CipherParameters param) {
        if (forEncryption) {
            ParametersWithRandom rParam = (ParametersWithRandom) param;

            ECKeyParameters ecKey = (ECKeyParameters) rParam.getParameters();
            ECDomainParameters ecParams = ecKey.getParameters();

            // Multiplying Q by the cofactor h turns a point whose order divides h into infinity;
            // when h is 1, s is simply Q.
            ECPoint s = ((ECPublicKeyParameters) ecKey).getQ().multiply(ecParams.getH());

            // NB. Sanity check to ensure we are not being given an invalid key
            if (s.isInfinity()) {
                throw new IllegalArgumentException("invalid key: [h]Q at infinity");
            }
            byte[] pk_x_encoded = s.getAffineXCoord().getEncoded();
            byte[] pk_y_encoded = s.getAffineYCoord().getEncoded();
            // Each affine coordinate must encode to exactly 32 bytes, so pk is always 64 bytes, x
            // first, with no 0x04 prefix.
            if (pk_x_encoded.length == 32 && pk_y_encoded.length == 32) {
                this.pk = ArrayUtils.addAll(pk_x_encoded, pk_y_encoded);
            } else {
                throw new IllegalArgumentException("Incorrect EC public key length." );
            }

        } else {
            throw new IllegalArgumentException("Decryption is not suported for alicrypto-SM2Engine now");
        }

    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) {

        if (this.pk == null) {
            throw new IllegalArgumentException("The public key should be initialized through init()");
        }
        // Copies in[inOff, inOff+inLen) into a fresh array; an out-of-range slice makes arraycopy
        // throw IndexOutOfBoundsException.
        byte[] plaintext = new byte[inLen];
        System.arraycopy(in, inOff, plaintext, 0, plaintext.length);

        return smAlgo.sm2Encrypt(this.pk, plaintext);
    }
}
