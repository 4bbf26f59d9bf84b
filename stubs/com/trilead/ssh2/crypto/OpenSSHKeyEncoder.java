/*
 * Stand-in for sshlib's com.trilead.ssh2.crypto.OpenSSHKeyEncoder (added upstream after 2.2.23,
 * the newest sshlib served here). Only the members the app calls: writes an unencrypted private
 * key in OpenSSH's "openssh-key-v1" format (PROTOCOL.key in the OpenSSH sources) for Ed25519, RSA
 * and ECDSA keys, as "-----BEGIN OPENSSH PRIVATE KEY-----" text.
 */
package com.trilead.ssh2.crypto;

import com.trilead.ssh2.crypto.keys.Ed25519PrivateKey;
import com.trilead.ssh2.crypto.keys.Ed25519PublicKey;
import com.trilead.ssh2.packets.TypesWriter;
import com.trilead.ssh2.signature.ECDSASHA2Verify;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.nio.charset.StandardCharsets;

public final class OpenSSHKeyEncoder {

    private OpenSSHKeyEncoder() {
    }

    public static String exportOpenSSHEd25519(Ed25519PrivateKey privateKey, Ed25519PublicKey publicKey, String comment) {
        return exportOpenSSH(privateKey, publicKey, comment);
    }

    /** Ed25519, RSA (CRT form) or ECDSA key pair as unencrypted openssh-key-v1 text. */
    public static String exportOpenSSH(PrivateKey privateKey, PublicKey publicKey, String comment) {
        String type = PublicKeyUtils.keyType(publicKey);
        TypesWriter secret = new TypesWriter();
        int check = new SecureRandom().nextInt();
        secret.writeUINT32(check);
        secret.writeUINT32(check);
        secret.writeString(type);
        if (privateKey instanceof Ed25519PrivateKey) {
            // The public key, then the 64-byte private key: seed followed by the public key.
            byte[] pub = ((Ed25519PublicKey) publicKey).getAbyte();
            byte[] seed = ((Ed25519PrivateKey) privateKey).getSeed();
            byte[] both = new byte[seed.length + pub.length];
            System.arraycopy(seed, 0, both, 0, seed.length);
            System.arraycopy(pub, 0, both, seed.length, pub.length);
            secret.writeString(pub, 0, pub.length);
            secret.writeString(both, 0, both.length);
        } else if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) privateKey;
            secret.writeMPInt(rsa.getModulus());
            secret.writeMPInt(rsa.getPublicExponent());
            secret.writeMPInt(rsa.getPrivateExponent());
            secret.writeMPInt(rsa.getCrtCoefficient());
            secret.writeMPInt(rsa.getPrimeP());
            secret.writeMPInt(rsa.getPrimeQ());
        } else if (privateKey instanceof ECPrivateKey) {
            ECPublicKey ec = (ECPublicKey) publicKey;
            ECDSASHA2Verify verifier = ECDSASHA2Verify.getVerifierForKey(ec);
            byte[] point = ECDSASHA2Verify.encodeECPoint(ec.getW(), ec.getParams().getCurve());
            secret.writeString(verifier.getCurveName());
            secret.writeString(point, 0, point.length);
            secret.writeMPInt(((ECPrivateKey) privateKey).getS());
        } else {
            throw new IllegalArgumentException("Unsupported key type: " + privateKey.getAlgorithm());
        }
        secret.writeString(comment == null ? "" : comment);
        // Padded with 1, 2, 3, ... to the 8-byte block size of the "none" cipher.
        for (int pad = 1; secret.length() % 8 != 0; pad++) secret.writeByte(pad);

        byte[] publicBlob = PublicKeyUtils.extractPublicKeyBlob(publicKey);
        byte[] secretBytes = secret.getBytes();
        TypesWriter out = new TypesWriter();
        out.writeBytes("openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII));
        out.writeString("none");
        out.writeString("none");
        out.writeString("");
        out.writeUINT32(1);
        out.writeString(publicBlob, 0, publicBlob.length);
        out.writeString(secretBytes, 0, secretBytes.length);

        String body = new String(Base64.encode(out.getBytes()));
        StringBuilder pem = new StringBuilder("-----BEGIN OPENSSH PRIVATE KEY-----\n");
        for (int i = 0; i < body.length(); i += 70) {
            pem.append(body, i, Math.min(body.length(), i + 70)).append('\n');
        }
        return pem.append("-----END OPENSSH PRIVATE KEY-----\n").toString();
    }
}
