package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTextsTest {

    @Test
    public void playerTimesSwitchToHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void shareTitleIsTheListedScreensLabelElseTheAppLabel() {
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.Audio479255_activity_title), ActivityTitles.getTitle(context, 0));
        assertEquals(context.getString(R.string.app_name), ActivityTitles.getTitle(context, -1));
    }
}
