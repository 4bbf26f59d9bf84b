/*
 * Stand-in for sshlib's com.trilead.ssh2.crypto.PublicKeyUtils (added upstream after 2.2.23, the
 * newest sshlib served here). Only the members the app calls: the SSH wire blob of a public key
 * (RFC 4253 §6.6, RFC 5656 §3.1, RFC 8709 §4) and its authorized_keys line
 * ("<type> <base64 blob> <comment>"). The blobs come from sshlib's own signature classes.
 */
package com.trilead.ssh2.crypto;

import com.trilead.ssh2.crypto.keys.Ed25519PublicKey;
import com.trilead.ssh2.signature.ECDSASHA2Verify;
import com.trilead.ssh2.signature.Ed25519Verify;
import com.trilead.ssh2.signature.RSASHA1Verify;
import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

public final class PublicKeyUtils {

    private PublicKeyUtils() {
    }

    /** The SSH key type name of [key], e.g. "ssh-ed25519". */
    static String keyType(PublicKey key) {
        if (key instanceof Ed25519PublicKey) return Ed25519Verify.ED25519_ID;
        if (key instanceof RSAPublicKey) return RSASHA1Verify.ID_SSH_RSA;
        if (key instanceof ECPublicKey) return ECDSASHA2Verify.getSshKeyType((ECPublicKey) key);
        throw new IllegalArgumentException("Unsupported key type: " + key.getAlgorithm());
    }

    /** The public key in SSH wire format: string type, then the type's fields. */
    public static byte[] extractPublicKeyBlob(PublicKey key) {
        try {
            if (key instanceof Ed25519PublicKey) return Ed25519Verify.get().encodePublicKey(key);
            if (key instanceof RSAPublicKey) return RSASHA1Verify.get().encodePublicKey(key);
            if (key instanceof ECPublicKey) {
                return ECDSASHA2Verify.getVerifierForKey((ECPublicKey) key).encodePublicKey(key);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        throw new IllegalArgumentException("Unsupported key type: " + key.getAlgorithm());
    }

    /** One authorized_keys line; the comment is left out when empty. */
    public static String toAuthorizedKeysFormat(PublicKey key, String comment) {
        String line = keyType(key) + " " + new String(Base64.encode(extractPublicKeyBlob(key)));
        return comment == null || comment.isEmpty() ? line : line + " " + comment;
    }
}
