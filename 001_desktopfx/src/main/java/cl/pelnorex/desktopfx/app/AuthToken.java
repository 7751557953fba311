/*
 * Builds a one-shot desktop authorization token from a login user's identity and key, and exposes
 * its parts as strings. The constructor draws an 18-byte random nonce and a timestamp, and hashes
 * nonce, timestamp, identity and key together. It then lays out nonce, timestamp, identity and
 * digest as length-prefixed fields and chains every byte after the first by XOR with the byte
 * before it. The key only enters the digest and is never written into the token. The getters
 * encode their strings on first call and cache them, and all of them read state fixed by the
 * constructor.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.util.Base64;
import cl.pelnorex.desktopfx.util.ThreadRandom;
import cl.pelnorex.desktopfx.util.ThreadSHA160;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class AuthToken {
    /**
     * The pattern yields 29 characters: date, 'T', time with milliseconds and a +hh:mm offset. At
     * offset zero XXX prints "Z", which gives 24 characters. The output is ASCII only, so its
     * UTF-8 byte count equals its character count.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern ("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final byte[] nonce;
    private final String timestamp;
    private final byte[] identity;
    private final byte[] digest;
    private final byte[] token;
    private String authorization;
    private String identityText;
    private String nonceBase64;
    private String digestBase64;

    AuthToken (final LoginUser loginUser) {
        final int nonceLen;
        final int timestampLen;
        final byte[] timestampBuf;
        final int identityLen;
        final int keyLen;
        final byte[] keyBuf;
        final byte[] tokenBuf;
        final int index;

        // Generate a random nonce
        ThreadRandom.nextBytes (this.nonce = new byte [18]);
        nonceLen = this.nonce.length;

        // Set current timestamp
        this.timestamp = AuthToken.timestampFormat.format (ZonedDateTime.now());
        // The same timestamp bytes feed both the digest input and the token body, so the two
        // always agree.
        timestampLen = (timestampBuf = this.timestamp.getBytes (StandardCharsets.UTF_8)).length;

        // Set user identity
        identityLen = (this.identity = loginUser.getData()).length;

        // Set user key
        keyLen = (keyBuf = loginUser.getKey()).length;

        // Temporarily set token with nonce + timestamp + identity + key that will be used to calculate a SHA1 checksum
        tokenBuf = new byte [nonceLen + timestampLen + identityLen + keyLen];
        // Digest input order is nonce, timestamp, identity, key; changing it changes every digest
        // produced.
        System.arraycopy (this.nonce, 0, tokenBuf, 0, nonceLen);
        System.arraycopy (timestampBuf, 0, tokenBuf, nonceLen, timestampLen);
        index = nonceLen + timestampLen;
        System.arraycopy (this.identity, 0, tokenBuf, index, identityLen);
        System.arraycopy (keyBuf, 0, tokenBuf, index + identityLen, keyLen);

        // Calculate nonce + timestamp + identity + key SHA1 checksum
        this.digest = ThreadSHA160.getInstance().digest (tokenBuf);

        // Initialize and set token buffer with obfuscated nonce + timestamp + identity + SHA1 checksum
        this.token = new byte [1 + nonceLen + timestampLen + identityLen + this.digest.length + 4];
        // Byte 0 is the first digest byte and stays as it is, because the chaining loop starts at
        // index 1.
        this.token [0] = this.digest [0];
        // Each length prefix is cast to byte and keeps only the low eight bits, so a 300-byte
        // identity would be prefixed as 44.
        this.token [1] = (byte) nonceLen;
        System.arraycopy (this.nonce, 0, this.token, 2, nonceLen);
        this.token [2 + nonceLen] = (byte) timestampLen;
        System.arraycopy (timestampBuf, 0, this.token, 2 + nonceLen + 1, timestampLen);
        this.token [2 + nonceLen + 1 + timestampLen] = (byte) identityLen;
        System.arraycopy (this.identity, 0, this.token, 2 + nonceLen + 1 + timestampLen + 1, identityLen);
        this.token [2 + nonceLen + 1 + timestampLen + 1 + identityLen] = (byte) this.digest.length;
        System.arraycopy (this.digest, 0, this.token, 2 + nonceLen + 1 + timestampLen + 1 + identityLen + 1, this.digest.length);
        // Each byte from index 1 becomes itself XOR the already chained byte before it. For
        // example, with byte 0 at 0x05 the nonce length 0x12 becomes 0x17. Going left to right,
        // original[i] = token[i] XOR token[i-1] undoes the chaining.
        byte previous = this.token [0];
        for (int i = 1, length = this.token.length; i < length; i++) {
            this.token [i] ^= previous;
            previous = this.token [i];
        }
    }

    final String getAuthorization() {
        if (this.authorization == null) {
            // Puts the URL-safe Base64 of the chained token after a "DesktopToken " scheme word,
            // built once and reused.
            this.authorization = "DesktopToken " + Base64.encodeUrlSafe (this.token);
        }
        return this.authorization;
    }

    final String getNonceBase64() {
        if (this.nonceBase64 == null) {
            // The nonce and digest use basic Base64, unlike the URL-safe encoding in the
            // authorization value.
            this.nonceBase64 = Base64.encodeBasic (this.nonce);
        }
        return this.nonceBase64;
    }

    final String getTimestamp() {
        return this.timestamp;
    }

    final String getIdentityText() {
        if (this.identityText == null) {
            // The identity bytes are decoded as UTF-8 once and cached.
            this.identityText = new String (this.identity, StandardCharsets.UTF_8);
        }
        return this.identityText;
    }

    final String getDigestBase64() {
        if (this.digestBase64 == null) {
            this.digestBase64 = Base64.encodeBasic (this.digest);
        }
        return this.digestBase64;
    }
}
