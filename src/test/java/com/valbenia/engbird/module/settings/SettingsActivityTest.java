/*
 * Checks the settings screen: the version and language values, and the C/F radio group that writes
 * the temperature unit both to MainApplication and to SharedPreferences under temp_unit. It also
 * checks that three rows open the feedback, language and help screens. Reopening the activity
 * shows that the checked button comes from the stored unit.
 */
package com.valbenia.engbird.module.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsVersionAndLanguageAndStoresTheUnit() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // The version is expected to equal the appVersion sent with feedback, and English is shown
        // while no language is stored.
        assertEquals("2.3.5", ((TextView) a.findViewById(R.id.text_version_value)).getText().toString());
        assertEquals("English", ((TextView) a.findViewById(R.id.text_language_value)).getText().toString());
        // With no unit stored, C is expected to be checked.
        assertEquals(R.id.segmented_c, ((RadioGroup) a.findViewById(R.id.segmented_cf)).getCheckedRadioButtonId());

        // A click on the radio button is expected to store the unit at once, with no separate save
        // step.
        a.findViewById(R.id.segmented_f).performClick();
        assertEquals("F", MainApplication.getIntance().getTempUnit());
        assertEquals("F", SimpleSharedPreferences.getString("temp_unit", null));
        c.pause().stop().destroy();

        // reopened, the stored unit is the checked one; C stores "C" again
        c = Robolectric.buildActivity(SettingsActivity.class).setup();
        a = c.get();
        assertEquals(R.id.segmented_f, ((RadioGroup) a.findViewById(R.id.segmented_cf)).getCheckedRadioButtonId());
        a.findViewById(R.id.segmented_c).performClick();
        assertEquals("C", MainApplication.getIntance().getTempUnit());
        assertEquals("C", SimpleSharedPreferences.getString("temp_unit", null));
        c.pause().stop().destroy();
    }

    @Test
    public void rowsOpenFeedbackLanguageAndHelp() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // The two arrays are matched by index: each row's click must start the screen at the same
        // position.
        int[] rows = {R.id.row_item_feedBack, R.id.row_item_language, R.id.row_item_help};
        Class<?>[] screens = {FeedbackActivity.class, SettingsLanguageActivity.class, SettingHelpActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own click started.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        c.pause().stop().destroy();
    }
}
