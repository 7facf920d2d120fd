/*
 * The health handshake: a caller sends a random challenge and the service answers with an
 * HMAC-SHA256 of that challenge keyed with the print token, so a caller that knows the token can
 * check the service holds it too, without the token crossing the wire.
 */
package com.dradelor.desktop.printing.assistant.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Checks health challenges and derives their proofs. */
public final class ReadyProof {

    /** 16 to 256 characters of letters, digits, '-' and '_'. */
    private static final Pattern CHALLENGE = Pattern.compile("[A-Za-z0-9_-]{16,256}");

    private ReadyProof() {}

    public static boolean isValidChallenge(String challenge) {
        return challenge != null && CHALLENGE.matcher(challenge).matches();
    }

    /** HMAC-SHA256 over the challenge, keyed with the token, in lowercase hex. */
    public static String proof(String token, String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java runtime ships HmacSHA256, so this does not happen.
            throw new IllegalStateException(e);
        }
    }
}
