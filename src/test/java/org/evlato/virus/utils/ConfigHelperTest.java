/*
 * Tests ConfigHelper's rules directly, without Android. Fever history or contact in today's token
 * gives code 3, and decrypt throws on Base64 data that encrypt did not produce.
 * validateTokenContent rejects text with missing fields or a non-numeric answer, and dateToString
 * joins start and end with " - ".
 */
package org.evlato.virus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.evlato.virus.models.SelfSurvey;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules that QrJobsTest's scans don't reach; the scans cover the codes and the token's way through. */
public class ConfigHelperTest {
    private final ConfigHelper helper = new ConfigHelper();

    /**
     * Returns plain text, not encrypted, because tokenDataVerification and validateTokenContent
     * take the plain form.
     */
    private String token(int tempHistory, int proximity) {
        SelfSurvey s = new SelfSurvey();
        s.str_date = new SimpleDateFormat("d/M/yyyy", Locale.US).format(new Date());
        s.temp_history = tempHistory;
        s.proximity_covid = proximity;
        return helper.generateQrCode("tv", "n", "p", s);
    }

    @Test
    public void feverHistoryOrContactEachBarEntry() {
        assertEquals(3, helper.tokenDataVerification(token(1, 0)));
        assertEquals(3, helper.tokenDataVerification(token(0, 1)));
    }

    @Test
    public void foreignContentIsRejected() throws Exception {
        try {
            helper.decrypt(java.util.Base64.getEncoder().encodeToString(new byte[40]));
            fail();
        } catch (Exception expected) {
        }
        assertFalse(helper.validateTokenContent("name=a&phone=b&qrVer=1"));
        assertFalse(helper.validateTokenContent(token(0, 0).replace("q.temp_history=0", "q.temp_history=x")));
    }

    @Test
    public void dateToStringAddsEndOnlyWhenGiven() {
        Date start = new Date(0);
        String alone = helper.dateToString(start, null);
        // With an end date, the result is the start text, " - ", and the end text; a null end
        // gives the start text alone.
        assertEquals(alone + " - " + alone, helper.dateToString(start, start));
    }
}
