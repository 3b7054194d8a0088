package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void loadAdHidesTheSlotWithTheDisabledBannerHelper() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout slot = new LinearLayout(activity);
        activity.setContentView(slot);

        ConsentChecker.loadAd(activity, slot);

        assertEquals(View.GONE, slot.getVisibility());
    }
}
