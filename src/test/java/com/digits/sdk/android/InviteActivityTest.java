/*
 * Checks that InviteActivity takes the Digits default theme, or the one in its THEME_RESOURCE_ID
 * extra, shows one content view and finishes on back.
 */
package com.digits.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    @Test
    public void opensWithTheThemeFromItsExtraOrTheDefaultAndBacksOutOfItsFlow() {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // Built with no extra, so the default theme applies.
        assertEquals(DigitsResources.style.Digits_default, (int) shadowOf(invite).callGetThemeResId());
        assertEquals(1, ((ViewGroup) invite.findViewById(android.R.id.content)).getChildCount());
        invite.onBackPressed();
        assertTrue(invite.isFinishing());

        Intent themed = new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)
                .putExtra("THEME_RESOURCE_ID", android.R.style.Theme_Material);
        invite = Robolectric.buildActivity(InviteActivity.class, themed).setup().get();
        assertEquals(android.R.style.Theme_Material, (int) shadowOf(invite).callGetThemeResId());
    }
}
