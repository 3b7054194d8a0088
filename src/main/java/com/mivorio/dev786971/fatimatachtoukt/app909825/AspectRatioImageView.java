package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that can adjust its bounds to preserve its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Flag whether the available width is used to size the image while
     * keeping its aspect ratio.
     */
    private final boolean adjustWidth;

    /**
     * Flag whether the available height is used to size the image while
     * keeping its aspect ratio.
     */
    private final boolean adjustHeight;

    /**
     * The id of the view to base its display metrics on.
     */
    private final int targetViewId;

    /**
     * The ratio to adjust the width of the target view by. Only valid
     * if {@link #targetViewId} != -1.
     */
    private final double widthRatio;
    /**
     * The ratio to adjust the height of the target view by. Only valid
     * if {@link #targetViewId} != -1.
     */
    private final double heightRatio;

    /**
     * Constructor
     *
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        // Delegates with default style attribute 0, so only the XML attributes and theme supply
        // values.
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     * @param defaults
     *            the default style attribute
     */
    public AspectRatioImageView(final Context context,
            final AttributeSet attrs, final int defaults) {
        super(context, attrs, defaults);
        // A missing ratio defaults to 1.0.
        final TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaults, 0);
        // aspectAdjust holds the dimension flags: bit 1 for width, bit 2 for height
        adjustWidth = ((tArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
        // A flag value of 3 enables both dimensions. A value of 0 enables neither, so the view
        // measures like a plain ImageView.
        adjustHeight = ((tArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
        // -1 means no target view, which skips the ancestor lookup in onMeasure.
        targetViewId = tArray.getResourceId(R.styleable.AspectRatioImageView_aspectTargetView, -1);
        widthRatio = tArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = tArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        tArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {

        final int widthModeIn = MeasureSpec.getMode(widthMeasureSpec);
        final int heightModeIn = MeasureSpec.getMode(heightMeasureSpec);
        final int widthIn = MeasureSpec.getSize(widthMeasureSpec);
        final int heightIn = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Space left after padding. This can be negative when padding exceeds the size in the
        // spec.
        double availablePixelsWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availablePixelsHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The target is looked up only when at least one ratio differs from 1.0. With both ratios
        // at 1.0 the target view is ignored.
        if((targetViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = getParent();
            // Walks up the ancestors and stops at the first one with the target id. If none
            // matches, the available space stays unchanged.
            while((parent != null) && (parent instanceof View)) {
                View view = (View)parent;
                if(view.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    double value = 0;
                    if(lp != null) {
                        // A fixed layout width is used when positive; otherwise (match_parent or
                        // wrap_content) the measured width is used. For example, width 400, ratio
                        // 0.5 and padding 20 give 180. This can only shrink the available space,
                        // and non-positive results are ignored.
                        value = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - paddingWidth;
                        if((value > 0) && (availablePixelsWidth > value))
                            availablePixelsWidth = value;
                        value = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - paddingHeight;
                        if((value > 0) && (availablePixelsHeight > value))
                            availablePixelsHeight = value;
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1 here, so it falls back to normal
                // measuring.
                if ((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0)) {
                    // fit the drawable into the available space
                    // we need the factor that is the smallest
                    // if one of the values is neg, it will get the abs() of
                    // this value to get the factor.
                    final double factor = Math.min(
                            Math.abs(availablePixelsWidth / intrinsicWidth),
                            Math.abs(availablePixelsHeight / intrinsicHeight));

                    // For example, 300x200 available and a 100x50 drawable give factors 3 and 4.
                    // The smaller one, 3, yields 300x150 plus padding. Adding 0.5 rounds to
                    // nearest before truncation.
                    final int w = (int) (intrinsicWidth * factor + 0.5)
                            + paddingWidth;
                    final int h = (int) (intrinsicHeight * factor + 0.5)
                            + paddingHeight;

                    // Both dimensions are forced EXACTLY so the superclass keeps the computed
                    // size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h,
                            MeasureSpec.EXACTLY));
                } else {
                    // drawable dimension are not available
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0.0) {
                        // The width comes from the spec and only the height is derived. For
                        // example, 300 available and a 100x50 drawable give scale 3 and height 150
                        // plus padding.
                        final double scale = availablePixelsWidth / intrinsicWidth;
                        final int h = (int) (scale * d.getIntrinsicHeight() + 0.5)
                                + paddingHeight;

                        super.onMeasure(widthMeasureSpec, MeasureSpec
                                .makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    } else {
                        // drawable dimension are not available
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
            } else if (adjustHeight) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight >0.0) {
                    // Mirror of the width case: the height is kept from the spec and the width is
                    // scaled from it.
                    final double scale = availablePixelsHeight / intrinsicHeight;
                    final int w = (int) (scale * d.getIntrinsicWidth() + 0.5)
                        + paddingWidth;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                } else {
                    // drawable dimension are not available
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // view without a drawable
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
