/*
 * Follows consent through UserPrivacyTempValues against the user_privacy preferences. init reads
 * it, firstAllowed sets and stores it, destroy deletes the stored value, and a later init reads
 * the now empty store.
 */
package com.alrotix.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrivacyTempValuesTest {
    @Test
    public void firstConsentIsStoredOnceAndDestroyRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences stored = app.getSharedPreferences("user_privacy", Context.MODE_PRIVATE);
        UserPrivacyTempValues.init(app);
        // Nothing is stored yet, so init leaves consent off.
        assertFalse(UserPrivacyTempValues.isPrivacyAllowed());

        UserPrivacyTempValues.firstAllowed(app);
        assertTrue(UserPrivacyTempValues.isPrivacyAllowed() && stored.getBoolean("allowed", false));

        UserPrivacyTempValues.destroy(app);
        // Fetched again after destroy, so the check below reads the preferences as they are now.
        stored = app.getSharedPreferences("user_privacy", Context.MODE_PRIVATE);
        UserPrivacyTempValues.firstAllowed(app);
        // Consent already given in this run: nothing is stored again until init reads it anew.
        assertFalse(stored.contains("allowed"));
        UserPrivacyTempValues.init(app);
        // A fresh init finds no stored consent, so the in-memory flag goes back to false.
        assertFalse(UserPrivacyTempValues.isPrivacyAllowed());
    }
}
