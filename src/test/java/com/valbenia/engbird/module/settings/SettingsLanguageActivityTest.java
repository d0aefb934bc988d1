/*
 * Checks the language list: thirteen entries, with English checked by default. Picking Deutsch
 * must store de under language, switch the application locale so platform strings come out in
 * German, and restart HomeActivity as a new task. The test then sets the configuration back to
 * English and expects SettingsActivity and the list to apply the stored choice again.
 */
package com.valbenia.engbird.module.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.module.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageActivityTest {

    /**
     * Idles the main looper first so the RecyclerView has bound its rows;
     * findViewHolderForAdapterPosition returns null for an unbound row, which would make this
     * throw NullPointerException.
     */
    private static View row(SettingsLanguageActivity a, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The check icon is VISIBLE for the current language and GONE, not INVISIBLE, for every other
     * row.
     */
    private static void assertRow(View row, String title, boolean checked) {
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(checked ? View.VISIBLE : View.GONE, row.findViewById(R.id.ic_check).getVisibility());
    }

    @Test
    public void choosingALanguageStoresAppliesItAndRestartsHome() {
        ActivityController<SettingsLanguageActivity> c = Robolectric.buildActivity(SettingsLanguageActivity.class).setup();
        SettingsLanguageActivity a = c.get();
        assertEquals(13, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertRow(row(a, 0), "English", true);
        assertRow(row(a, 1), "Deutsch", false);

        row(a, 1).performClick();
        assertEquals("de", SimpleSharedPreferences.getString("language", null));
        assertEquals(Locale.GERMAN, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        // Abbrechen is the platform's German cancel string, so this shows resources really resolve
        // in the new locale, not just the configuration field.
        assertEquals("Abbrechen", RuntimeEnvironment.getApplication().getString(android.R.string.cancel));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Exactly these two flags are expected, clearing the back stack and starting home as the
        // root of a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        c.pause().stop().destroy();

        // as after a restart of the app (system language again), each screen applies the stored one
        RuntimeEnvironment.getApplication().getResources().getConfiguration().setLocale(Locale.ENGLISH);
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(Locale.GERMAN, s.get().getResources().getConfiguration().getLocales().get(0));
        assertEquals("Deutsch", ((TextView) s.get().findViewById(R.id.text_language_value)).getText().toString());
        s.pause().stop().destroy();

        // The reopened list must now unmark English and mark Deutsch.
        c = Robolectric.buildActivity(SettingsLanguageActivity.class).setup();
        assertRow(row(c.get(), 0), "English", false);
        assertRow(row(c.get(), 1), "Deutsch", true);
        c.pause().stop().destroy();
    }
}
