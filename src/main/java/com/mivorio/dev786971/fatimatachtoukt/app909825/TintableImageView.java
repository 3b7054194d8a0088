/*
 * An ImageView that tints its image with a colour picked from a ColorStateList according to the
 * view's current drawable state. The tint list comes from the styled tint attribute at
 * construction, or later from setTint. It is applied as a colour filter using the stored
 * PorterDuff mode, which is SRC_IN by default. drawableStateChanged reapplies the tint when the
 * list is stateful, so states such as pressed or focused can change the colour.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(final Context context, final AttributeSet attrs,
                             final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no entry matches the current state, the colour falls back to transparent. With
            // SRC_IN, that makes the image invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT),
                    tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attrs,
                                final int defStyleAttr) {
        // With a null context, nothing is read and tintList stays null, so no tint is applied.
        if (context!=null) {
            // A missing colour resource throws Resources.NotFoundException, which is caught below
            // and leaves tintList unchanged.
            try {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);

                // The tint attribute may be a colour resource, resolved through AppCompatResources,
                // or an inline colour. A resource id of 0 means it is not a reference.
                final int color = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                tintList = color != 0 ? AppCompatResources.getColorStateList(context, color) :
                        typedArray.getColorStateList(R.styleable.TintableImageView_tint);

                // Recycled once both lookups are done; no read of typedArray may come after this
                // line.
                typedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
                //EMPTY
            }
        }
    }

    public final void setTint(final ColorStateList tint, final PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        // A null tint clears the filter, but the given mode is still stored for a later setTint.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT),
                    tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same colour in every state, so reapplying it would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
