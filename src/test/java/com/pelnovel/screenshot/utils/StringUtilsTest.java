/*
 * Checks StringUtils.getStringResourcesWithRegex, which maps each string resource name to a
 * pattern, and compareStrings, which matches on-screen text against such a pattern.
 */
package com.pelnovel.screenshot.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.velnemex.beberagua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void formatSpecifiersMatchAnyTextAndPlainStringsOnlyThemselves() {
        Map<String, String> patterns = StringUtils.getStringResourcesWithRegex(RuntimeEnvironment.getApplication(), R.string.class);

        // A format specifier matches any text in its place, so "Share with Mail" matches but
        // "Share Mail" does not.
        String shareWith = patterns.get("abc_shareactionprovider_share_with_application"); // "Share with %s"
        assertTrue(StringUtils.compareStrings("Share with Mail", shareWith));
        assertFalse(StringUtils.compareStrings("Share Mail", shareWith));

        // A character such as + is matched literally, so "999+" matches and "9999" does not.
        String overflow = patterns.get("status_bar_notification_info_overflow"); // "999+"
        assertTrue(StringUtils.compareStrings("999+", overflow));
        assertFalse(StringUtils.compareStrings("9999", overflow));
        assertTrue(StringUtils.compareStrings("Entrar no Google Drive", patterns.get("login_drive")));
    }
}
