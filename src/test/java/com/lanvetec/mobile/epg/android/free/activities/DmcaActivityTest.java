/*
 * Opens DmcaActivity through MainActivity's DMCA menu item and checks that its description names
 * the mail address. It then checks that the send button starts a chooser wrapping an ACTION_SENDTO
 * mailto intent, with the same subject and chooser title.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmcaActivityTest {
    @Test
    public void menuDmcaShowsTheMailAddressAndOffersAMailtoChooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_dmca);
        // Robolectric only records the started intent, so the test builds the activity from it
        // itself.
        DmcaActivity dmca = Robolectric.buildActivity(DmcaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) dmca.findViewById(R.id.description)).getText().toString().contains("dmca@epg.example"));
        dmca.findViewById(R.id.sendMail).performClick();
        Intent chooser = shadowOf(dmca).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("DMCA notice", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the mail intent itself under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("dmca@epg.example", mail.getData().getSchemeSpecificPart());
        assertEquals("DMCA notice", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
