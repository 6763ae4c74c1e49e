package org.evlato.virus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.evlato.virus.models.SelfSurvey;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ConfigHelperTest {
    private final ConfigHelper helper = new ConfigHelper();

    private static SelfSurvey survey(String date) {
        SelfSurvey s = new SelfSurvey();
        s.str_date = date;
        s.temp_history = 0;
        s.proximity_covid = 0;
        return s;
    }

    private static String today() {
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(new Date());
    }

    /** Encrypts and decrypts the token, as the QR image and the scanner carry it. */
    private int verify(SelfSurvey s) throws Exception {
        String text = helper.decrypt(helper.encrypt(helper.generateQrCode("tv-1", "Dana & Co=1", "050", s)));
        assertTrue(helper.validateTokenContent(text));
        return helper.tokenDataVerification(text);
    }

    @Test
    public void tokenRoundTripKeepsIdentityAndAnswers() throws Exception {
        String token = helper.generateQrCode("tv-1", "Dana & Co=1", "050", survey(today()));
        assertFalse(token.substring(token.indexOf("qrVer")).contains("Dana"));
        HashMap<String, String> data = helper.parseTokenContent(helper.decrypt(helper.encrypt(token)));
        assertEquals("Dana & Co=1", data.get("name"));
        assertEquals("050", data.get("phone"));
        assertEquals("tv-1", data.get("scanTvuid"));
        assertEquals("0", data.get("q.temp_history"));
        assertEquals("0", data.get("q.proximity_covid"));
        assertEquals("no", data.get("q.symptoms"));
    }

    @Test
    public void verificationRules() throws Exception {
        assertEquals(0, verify(survey(today())));
        assertEquals(2, verify(survey("1/1/2020")));
        SelfSurvey temp = survey(today());
        temp.temp_history = 1;
        assertEquals(3, verify(temp));
        SelfSurvey proximity = survey(today());
        proximity.proximity_covid = 1;
        assertEquals(3, verify(proximity));
        SelfSurvey symptom = survey(today());
        symptom.sore_throat = 1;
        assertEquals(3, verify(symptom));
        String otherVersion = helper.generateQrCode("tv", "n", "p", survey(today())).replace("qrVer=1", "qrVer=0");
        assertEquals(1, helper.tokenDataVerification(otherVersion));
    }

    @Test
    public void foreignContentIsRejected() throws Exception {
        try {
            helper.decrypt("https://example.org/not-a-token");
            fail();
        } catch (Exception expected) {
        }
        try {
            helper.decrypt(java.util.Base64.getEncoder().encodeToString(new byte[40]));
            fail();
        } catch (Exception expected) {
        }
        assertFalse(helper.validateTokenContent("name=a&phone=b&qrVer=1"));
        String token = helper.generateQrCode("tv", "n", "p", survey(today()));
        assertFalse(helper.validateTokenContent(token.replace("q.temp_history=0", "q.temp_history=x")));
    }

    @Test
    public void dateToStringAddsEndOnlyWhenGiven() {
        Date start = new Date(0);
        String alone = helper.dateToString(start, null);
        assertEquals(alone + " - " + alone, helper.dateToString(start, start));
    }
}
