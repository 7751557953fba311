/*
 * Holds the current login identity (user code, profile code, password and a key derived from them)
 * and keeps a ready-made byte record of it in data. The constructor starts the instance as
 * anonymous through reset. setCredentials and setPassword replace the identity, derive the key
 * through the CredentialEncoder and rebuild data. Every accessor is synchronized, and each getter
 * that returns an array returns a copy. Callers therefore cannot alter the internal arrays.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.util.Base64;
import cl.pelnorex.desktopfx.util.Convert;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Datos de login.
 */
@SuppressWarnings("PackageVisibleField")
final class LoginUser {

    private final DesktopStation station;
    /**
     * Bytes of "ANONYMOUS", "9999999" and the station name, joined by Common.joinFields and
     * computed once; reset installs them as the key of the anonymous user.
     */
    private final byte[] anonymousData;
    private final CredentialEncoder codec;

    /**
     * UTF-8 record produced by buildData; every change of identity rebuilds it, and getData hands
     * out copies.
     */
    private byte[] data;
    private String userCode;
    private char[] password;
    private byte[] key;
    private int profileCode;

    //<editor-fold defaultstate="collapsed" desc="Creación">
    LoginUser(final DesktopStation aStation, final CredentialEncoder aCreCodec) {
        super();

        if (aStation == null) {
            throw new NullPointerException("station is null");
        }
        if (aCreCodec == null) {
            throw new NullPointerException("creCodec is null");
        }

        station = aStation;
        codec = aCreCodec;
        // Must be assigned before reset() runs, because reset copies this reference into key.
        anonymousData = Common.joinFields("ANONYMOUS", "9999999", aStation.getName()).getBytes(StandardCharsets.UTF_8);
        reset();
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Código de usuario">
    final synchronized String getUserCode() {
        return userCode;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Código de perfil">
    final synchronized int getProfileCode() {
        return profileCode;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Clave">
    final synchronized byte[] getKey() {
        return Arrays.copyOf(key, key.length);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Contraseña">
    final synchronized char[] getPassword() {
        return Arrays.copyOf(password, password.length);
    }

    final synchronized void setPassword(final char[] aValue) {
        if (aValue == null) {
            throw new NullPointerException("password is null");
        }

        password = Arrays.copyOf(aValue, aValue.length);
        // The key comes from the caller's array and the current userCode, so a different user code
        // with the same password gives a different key.
        key = deriveKey(aValue);
        // Full data is requested, so the encrypted password is appended when the codec is flagged.
        buildData(true);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método deriveKey">
    final synchronized byte[] deriveKey(final char[] aPassword) {
        if (aPassword == null) {
            throw new NullPointerException("password is null");
        }

        // Uses whatever userCode is current, which is "ANONYMOUS" right after reset.
        return deriveKey(userCode, aPassword);
    }

    final synchronized byte[] deriveKey(final String aCode, final char[] aPassword) {
        return codec.encodeCredential(aCode, aPassword);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método reset">
    final synchronized void reset() {
        userCode = "ANONYMOUS";
        profileCode = 9999999;
        key = anonymousData;
        password = new char[0];
        // No password segment for the anonymous user; with station name "PC01" data becomes
        // "PC01;ANONYMOUS;9999999".
        buildData(false);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método setCredentials">
    final synchronized void setCredentials(final String aCode, final char[] aPassword, final int aProfile) {
        // An empty code is rejected with the same NullPointerException as a null one.
        if (aCode == null || aCode.isEmpty()) {
            throw new NullPointerException("userCode is null or empty");
        }
        if (aPassword == null) {
            throw new NullPointerException("password is null");
        }
        // Accepted range is 0 to 9999999 inclusive; the upper bound equals the anonymous profile
        // code that reset assigns.
        if (aProfile < 0 || aProfile > 9999999) {
            throw new IllegalArgumentException("profileCode is out-of-range");
        }

        // Upper-cased before setPassword so that the key and data both use the stored form, e.g.
        // "jdoe" becomes "JDOE".
        userCode = aCode.toUpperCase();
        profileCode = aProfile;
        setPassword(aPassword);
        buildData(true);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método getData">
    final synchronized byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método buildData">
    private void buildData(final boolean aFullData) {
        final String stationName;
        String profileText;
        String result;
        Cipher cipher;
        byte[] bytes;

        stationName = station.getName();
        // Base record "station;user;profile", e.g. "PC01;JDOE;42"; String.valueOf writes "null" if
        // the station has no name.
        result = new StringBuilder(String.valueOf(stationName)).append(';').append(userCode).append(';').append(profileCode).toString();
        if (aFullData && codec.isFlagged()) {
            try {
                profileText = Integer.toString(profileCode);
                bytes = Common.joinFields(userCode, profileText, stationName).getBytes(StandardCharsets.UTF_8);
                // The joined user, profile and station bytes are passed as both the key argument
                // and the IV argument of the cipher.
                Common.initEncryptCipher(cipher = Common.createCipher(), bytes, bytes);
                bytes = cipher.doFinal(Convert.charsToBytes(password));
            } catch (final Throwable error) {
                // Any Throwable becomes an InternalError; data then keeps its previous value
                // because the assignment below is skipped.
                throw new InternalError("Could not build user data");
            }

            // The Base64 ciphertext becomes a fourth field, e.g. "PC01;JDOE;42;<base64>".
            result = new StringBuilder(result).append(';').append(Base64.encodeBasic(bytes)).toString();
        }
        data = result.getBytes(StandardCharsets.UTF_8);
    }
//</editor-fold>

}
