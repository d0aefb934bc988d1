/*
 * Checks LanguageUtil under Robolectric. Each of 13 codes must map to a Locale of that language
 * and to its own non-empty title. An unknown code must give English and an empty title.
 * changeAppLanguage with an empty or null code must leave the application's first configured
 * locale unchanged.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {

    @Test
    public void everyListedCodeHasItsLocaleAndTitleAndOthersFallBack() {
        String[] codes = {"en", "de", "es", "fr", "it", "ja", "pt", "ru", "zh", "el", "hr", "hu", "sl"};
        Set<String> titles = new HashSet<>();
        for (String code : codes) {
            assertEquals(code, LanguageUtil.getLocaleByLanguage(code).getLanguage());
            String title = LanguageUtil.getLanguageTitle(code);
            assertFalse(code, title.isEmpty());
            titles.add(title);
        }
        // Equal sizes prove no two codes share a title, since duplicates would collapse in the
        // set.
        assertEquals(codes.length, titles.size());
        assertEquals(Locale.ENGLISH, LanguageUtil.getLocaleByLanguage("xx"));
        assertEquals("", LanguageUtil.getLanguageTitle("xx"));

        // an empty or missing code leaves the app's language alone
        Context app = RuntimeEnvironment.getApplication();
        // Only the first locale in the configuration's list is compared before and after.
        Locale before = app.getResources().getConfiguration().getLocales().get(0);
        LanguageUtil.changeAppLanguage(app, "");
        LanguageUtil.changeAppLanguage(app, null);
        assertEquals(before, app.getResources().getConfiguration().getLocales().get(0));
    }
}
