/*
 * Stand-in for sshlib's com.trilead.ssh2.crypto.fingerprint.KeyFingerprint (added upstream after
 * 2.2.23, the newest sshlib served here). Only the member the app calls: the OpenSSH SHA256
 * fingerprint of a public key blob, as `ssh-keygen -lf` prints it.
 */
package com.trilead.ssh2.crypto.fingerprint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class KeyFingerprint {

    private KeyFingerprint() {
    }

    /** "SHA256:" followed by the unpadded base64 of the SHA-256 digest of [publicKeyBlob]. */
    public static String createSHA256Fingerprint(byte[] publicKeyBlob) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKeyBlob);
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
