package unnamed;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The API protocol's encoding: request and response bodies are DES encrypted and Base64 encoded,
 * the register secret is an MD5 hex digest.
 */
public final class CryptoUtil {
    public static final Key cipherKey = createKey("LkVpn#27");

    private static Key createKey(String secret) {
        try {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(secret.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hidden strings of the app are kept as they are given. */
    public static String decode(String hidden) {
        return hidden;
    }

    /** Decrypts a Base64 DES body; null when it can't be read. */
    public static String decryptFromBase64(String content) {
        if (content == null || content.length() == 0) {
            return content;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
