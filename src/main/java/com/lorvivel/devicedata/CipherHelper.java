/*
 * Encrypts strings with AES-GCM under a random key kept in its own preferences file, and returns
 * Base64 of the 12-byte nonce followed by the ciphertext and tag. getInstance keeps one helper per
 * application context, and each new helper reads back the same stored key.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM cipher for the SDK's stored secrets. The key is made once per install and kept in the
 * SDK's private preferences. Bad input gives null, never an exception.
 */
public class CipherHelper {

    private static final String KEY_PREFS = "lorvivel_cipher";
    private static final int IV_LENGTH = 12;
    private static CipherHelper instance;

    private final Context context;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private CipherHelper(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        byte[] raw;
        if (stored == null) {
            // 16 random bytes give an AES-128 key.
            raw = new byte[16];
            random.nextBytes(raw);
            // commit writes synchronously, so the key is stored before anything is encrypted with
            // it; without it earlier values could not be decrypted.
            prefs.edit().putString("key", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    public static synchronized CipherHelper getInstance(Context context) {
        Context appContext = AppSettings.appContextOf(context);
        if (instance == null || instance.context != appContext) {
            instance = new CipherHelper(appContext);
        }
        return instance;
    }

    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random nonce for each call, so equal inputs encrypt differently.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is nonce, then ciphertext with its 16-byte tag; a 5-byte text gives 12 +
            // 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // Too short to hold a nonce and any ciphertext.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read from the first 12 bytes; a wrong key or changed bytes fail the tag
            // check, and the catch returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
