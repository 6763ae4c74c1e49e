/*
 * Formats date ranges and handles the QR token from end to end: generateQrCode builds its text,
 * encrypt turns that into Base64, decrypt reverses it, validateTokenContent checks its shape,
 * tokenDataVerification judges entry and parseTokenContent extracts fields. tokenDataVerification
 * parses numbers without catching errors, so it relies on validateTokenContent having passed
 * first. Encryption is AES-GCM with the shared KEY and a new random 12-byte IV for each call.
 */
package org.evlato.virus.utils;

import org.evlato.virus.models.SelfSurvey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dates for display and the QR token: "name=..&phone=..&tvuid=..&qrVer=..&date=..&q.temp_history=..
 * &q.proximity_covid=..&q.symptoms=..", values URL-encoded. Identity comes before "qrVer", because
 * everything from "qrVer" on is sent as an event.
 */
public class ConfigHelper {

    /**
     * Written into every token; tokenDataVerification rejects other values with code 1.
     */
    public static final String QR_VERSION = "1";

    /**
     * No zero padding, matching the str_date string that the generated token carries.
     */
    private static final String SURVEY_DATE_FORMAT = "d/M/yyyy";
    private static final String[] TOKEN_KEYS = {"name", "phone", "tvuid", "qrVer", "date",
            "q.temp_history", "q.proximity_covid", "q.symptoms"};
    // One app-wide AES key, so a token made on one install is read on another.
    private static final byte[] KEY = "evlato-qr-token!".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public ConfigHelper() {
    }

    public String dateToString(Date start, Date end) {
        // Locale.US keeps the digits Western whatever the app language.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        String text = format.format(start);
        if (end != null) {
            text += " - " + format.format(end);
        }
        return text;
    }

    public String generateQrCode(String tvuid, String name, String phone, SelfSurvey survey) {
        // Any one of the seven symptom flags equal to 1 makes the token say "yes".
        boolean symptoms = survey.tired == 1 || survey.dry_cough == 1 || survey.phlegm == 1
                || survey.headache == 1 || survey.trouble_breathing == 1 || survey.joint_pain == 1
                || survey.sore_throat == 1;
        // Order must match TOKEN_KEYS index by index.
        String[] values = {name, phone, tvuid, QR_VERSION, survey.str_date,
                String.valueOf(survey.temp_history), String.valueOf(survey.proximity_covid),
                symptoms ? "yes" : "no"};
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < TOKEN_KEYS.length; i++) {
            if (i > 0) {
                token.append('&');
            }
            // Values are URL-encoded, so "&" or "=" inside a name cannot break the pairs; a space
            // becomes "+".
            token.append(TOKEN_KEYS[i]).append('=').append(encode(values[i]));
        }
        return token.toString();
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each call, so one text encrypts differently every time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Output layout is the IV followed by the ciphertext with its 16-byte tag.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked, so callers of encrypt have no checked exception to handle.
            throw new IllegalStateException(e);
        }
    }

    /** Throws on anything encrypt did not produce with the app key. */
    public String decrypt(String encrypted) throws GeneralSecurityException {
        // Malformed Base64 surfaces as IllegalArgumentException from the decoder.
        byte[] in = Base64.getDecoder().decode(encrypted.trim());
        // Twelve bytes or fewer cannot hold any ciphertext after the IV.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("token too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new GCMParameterSpec(128, in, 0, IV_LENGTH));
        // A wrong key or altered bytes fail the GCM tag check here and throw.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    public boolean validateTokenContent(String content) {
        // The limit of -1 keeps trailing empty values, so an empty last field still counts as a
        // pair.
        String[] pairs = content.split("&", -1);
        if (pairs.length != TOKEN_KEYS.length) {
            return false;
        }
        for (int i = 0; i < pairs.length; i++) {
            // Keys must appear in exactly the TOKEN_KEYS order.
            if (!pairs[i].startsWith(TOKEN_KEYS[i] + "=")) {
                return false;
            }
        }
        HashMap<String, String> data = parse(content);
        try {
            // parseInt also throws NumberFormatException on null, so a missing value is rejected
            // the same way.
            Integer.parseInt(data.get("q.temp_history"));
            Integer.parseInt(data.get("q.proximity_covid"));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /** 0 approved, 1 other token version, 2 survey not from today, 3 an answer bars entry. */
    public int tokenDataVerification(String content) {
        HashMap<String, String> data = parse(content);
        // Checks run in order: version, then date, then answers; the first failure decides the
        // code.
        if (!QR_VERSION.equals(data.get("qrVer"))) {
            return 1;
        }
        String today = new SimpleDateFormat(SURVEY_DATE_FORMAT, Locale.US).format(new Date());
        // A survey not taken today gives 2 even when every answer is fine.
        if (!today.equals(data.get("date"))) {
            return 2;
        }
        // A 1 in either number, or "yes" for symptoms, gives 3.
        if (Integer.parseInt(data.get("q.temp_history")) == 1
                || Integer.parseInt(data.get("q.proximity_covid")) == 1
                || "yes".equals(data.get("q.symptoms"))) {
            return 3;
        }
        return 0;
    }

    public HashMap<String, String> parseTokenContent(String content) {
        HashMap<String, String> data = parse(content);
        HashMap<String, String> result = new HashMap<>();
        result.put("name", data.get("name"));
        result.put("phone", data.get("phone"));
        // Renamed to scanTvuid; qrVer and date are not included.
        result.put("scanTvuid", data.get("tvuid"));
        result.put("q.temp_history", data.get("q.temp_history"));
        result.put("q.proximity_covid", data.get("q.proximity_covid"));
        result.put("q.symptoms", data.get("q.symptoms"));
        return result;
    }

    private HashMap<String, String> parse(String content) {
        HashMap<String, String> data = new HashMap<>();
        for (String pair : content.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no "=" or an empty key are skipped; a repeated key keeps its last value.
            if (eq > 0) {
                data.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return data;
    }

    private static String encode(String value) {
        try {
            // A null value encodes as an empty string.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" is returned undecoded instead of throwing.
            return value;
        }
    }
}
