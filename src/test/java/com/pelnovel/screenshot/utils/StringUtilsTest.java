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

        String shareWith = patterns.get("abc_shareactionprovider_share_with_application"); // "Share with %s"
        assertTrue(StringUtils.compareStrings("Share with Mail", shareWith));
        assertFalse(StringUtils.compareStrings("Share Mail", shareWith));

        String menuPlus = patterns.get("abc_prepend_shortcut_label"); // "Menu+"
        assertTrue(StringUtils.compareStrings("Menu+", menuPlus));
        assertFalse(StringUtils.compareStrings("Menuu", menuPlus));
        assertTrue(StringUtils.compareStrings("Entrar no Google Drive", patterns.get("login_drive")));
    }
}
