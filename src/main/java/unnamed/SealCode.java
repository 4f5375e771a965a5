/*
 * Stores and checks the seal code in the onus_seal preferences as a random 16-byte salt plus a
 * SHA-256 hash, both in Base64 without line breaks. writeCode only fills an editor, so the caller
 * must commit or apply it. verifyCode hashes the given code again with the stored salt and
 * compares the two in constant time. migrateCode moves a plain code into this form once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** The seal code, kept in "onus_seal" only as a salted hash. **/
public final class SealCode {
    private SealCode() {
    }

    public static void writeCode(SharedPreferences.Editor editor, String code) {
        final byte[] salt = new byte[16];
        // A fresh salt on every write means the same code hashes differently each time it is set.
        new SecureRandom().nextBytes(salt);
        editor.putString("code_salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        editor.putString("code_hash", Base64.encodeToString(hash(salt, code), Base64.NO_WRAP));
    }

    public static boolean verifyCode(Context ctx, String code) {
        final SharedPreferences prefs = ctx.getSharedPreferences("onus_seal", Context.MODE_PRIVATE);
        final String stored = prefs.getString("code_hash", null);
        final String salt = prefs.getString("code_salt", null);
        // When no code is stored yet, every check fails; it never matches.
        if (code == null || stored == null || salt == null) return false;
        return MessageDigest.isEqual(Base64.decode(stored, Base64.NO_WRAP), hash(Base64.decode(salt, Base64.NO_WRAP), code));
    }

    /** Turns a code kept in plain form under "code" into the hashed form and marks it as carried. **/
    public static void migrateCode(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences("onus_seal", Context.MODE_PRIVATE);
        final String plain = prefs.getString("code", null);
        // Once the plain key is gone this returns early, so later calls change nothing.
        if (plain == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        writeCode(editor, plain);
        // The hash, the removal of the plain code and the carried flag go out in one apply, so
        // they land together.
        editor.remove("code").putBoolean("code_carried", true).apply();
    }

    private static byte[] hash(byte[] salt, String code) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt goes in first and the UTF-8 code bytes second; writeCode and verifyCode
            // both rely on this same order.
            digest.update(salt);
            return digest.digest(code.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
