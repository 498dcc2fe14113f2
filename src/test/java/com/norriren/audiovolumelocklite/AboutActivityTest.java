package com.norriren.audiovolumelocklite;

import static com.norriren.audiovolumelocklite.TestSupport.app;
import static com.norriren.audiovolumelocklite.TestSupport.resolve;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutShowsTheVersionAndItsButtonOpensTheSite() {
        String site = app().getString(R.string.ojanenSite);
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.3", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        activity.findViewById(R.id.btnWebsite).performClick();
        assertEquals(site, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
