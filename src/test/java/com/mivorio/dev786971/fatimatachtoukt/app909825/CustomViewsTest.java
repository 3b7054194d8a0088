/*
 * Checks the app's custom views and its Glide module under Robolectric, building view attributes
 * with AttributeSetBuilder. AspectRatioImageView is measured with a 100x50 drawable, a 2:1 ratio,
 * under several measure specs and attribute sets, and must keep that ratio on the side its flag
 * names, also when a target view bounds it. TintableImageView must turn its tint list into a
 * SRC_IN color filter that follows the drawable state and disappears with a null tint. Glide's
 * manifest parser must find exactly one module, GlideConfiguration.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The adjust flag is always set; the width ratio and target view id are added only when a
     * ratio is given. The 100x50 drawable fixes a 2:1 ratio.
     */
    private AspectRatioImageView imageView(String adjust, String widthRatio, String targetViewId) {
        final org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio)
                    .addAttribute(R.attr.aspectTargetView, targetViewId);
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioForEachFlag() {
        final AspectRatioImageView byWidth = imageView("width", null, null);
        // Width 300 is exact, so height is 300 * 50 / 100 = 150, within the 1000 allowed.
        byWidth.measure(spec(300, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        final AspectRatioImageView byHeight = imageView("height", null, null);
        // Height 100 is exact, so width is 100 * 100 / 50 = 200, within the 1000 allowed.
        byHeight.measure(spec(1000, MeasureSpec.AT_MOST), spec(100, MeasureSpec.EXACTLY));
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(100, byHeight.getMeasuredHeight());

        final AspectRatioImageView byBoth = imageView("width|height", null, null);
        // Both may change: 300 wide needs 150 high, which fits under 200, so the view is 300x150.
        byBoth.measure(spec(300, MeasureSpec.AT_MOST), spec(200, MeasureSpec.AT_MOST));
        assertEquals(300, byBoth.getMeasuredWidth());
        assertEquals(150, byBoth.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsBoundedByItsTargetViewTimesTheRatio() {
        final FrameLayout target = new FrameLayout(activity);
        // The id matches the "@id/content" reference passed as the target view.
        target.setId(R.id.content);
        final AspectRatioImageView view = imageView("width", "0.5", "@id/content");
        target.addView(view);
        // The target is 400 pixels wide, so its width times the ratio bounds the child.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));

        view.measure(spec(300, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.AT_MOST));

        // 400 * 0.5 = 200 pixels for a 100x50 drawable: 100 high
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByDrawableStateAndClearsWithANullTint() {
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        final TintableImageView view = new TintableImageView(activity, attrs);
        // The tint attribute alone already sets a green SRC_IN filter when the view is built.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // The empty state set matches any state, so blue applies unless the view is pressed, which
        // gives red.
        view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Pressing changes the drawable state, and the filter follows it to red.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null tint removes the color filter altogether.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        // ManifestParser reads the GlideModule entries declared in the app's manifest meta-data.
        final List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
