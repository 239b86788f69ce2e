package com.talsaTec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scales its drawable to fit bounds taken from the measure specs, optionally capped by a ratio of
 * a chosen ancestor's size, while keeping the drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean scaleHeightByWidth;
    private final boolean scaleWidthByHeight;
    private final int    parentId;
    private final double widthRatio,
                         heightRatio;

    public AspectRatioImageView(Context c, AttributeSet a) {
        this(c, a, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        /*
         * The layout tells us whether to scale the height by the width (flag 1),
         * the width by the height (flag 2), or both (1|2), in which case both are bounded.
         */
        this.scaleHeightByWidth = (arr.getInt(R.styleable.AspectRatioImageView_boundDimension, 0) & 1) == 1;
        this.scaleWidthByHeight = (arr.getInt(R.styleable.AspectRatioImageView_boundDimension, 0) & 2) == 2;
        // A missing ratio defaults to 1; a missing parent id is -1, which disables the ancestor cap.
        this.parentId           = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio         = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio        = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must not be read after this line.
        arr.recycle();
    }

    /**
     * The available size is the spec size minus padding. Padding is added back to the spec passed
     * to super, so the drawable fills only the content area.
     */
    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        final int     modeMeasuredWidth     = MeasureSpec.getMode(widthMeasureSpec);
        final int     modeMeasuredHeight    = MeasureSpec.getMode(heightMeasureSpec);
        final int     paddingHorizontal     = getPaddingLeft() + getPaddingRight();
        final int     paddingVertical       = getPaddingTop() + getPaddingBottom();
        double        parentWidth           = MeasureSpec.getSize(widthMeasureSpec)  - paddingHorizontal;
        double        parentHeight          = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // See if we were invoked with a parent that we want to use and set
        // the parentWidth/height to min of the measured size & ratio of the specific dimension...
        if ((this.parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            // The climb ends at the window root, whose parent is not a view.
            View parent = (getParent() instanceof View) ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    final ViewGroup.LayoutParams pLp = parent.getLayoutParams();
                    if (pLp != null) {
                        // An explicit layout size in pixels (> 0) wins. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured size. Example: width 400, ratio 0.5, padding 20 gives pWidth
                        // 180.
                        double pWidth = (pLp.width > 0)
                                ? pLp.width     * this.widthRatio - paddingHorizontal
                                : parent.getMeasuredWidth()  * this.widthRatio - paddingHorizontal;

                        double pHeight = (pLp.height > 0)
                                ? pLp.height    * this.heightRatio - paddingVertical
                                : parent.getMeasuredHeight() * this.heightRatio - paddingVertical;

                        // The ancestor can only shrink the bounds, never enlarge them. A
                        // non-positive result, such as an unmeasured ancestor, is ignored.
                        if ((pWidth > 0.0) && (parentWidth > pWidth))
                            parentWidth = pWidth;

                        if ((pHeight > 0.0) && (parentHeight > pHeight))
                            parentHeight = pHeight;
                    }
                    break;
                } else
                    parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
            }
        }

        // With no drawable or no scale flag set, measuring is left entirely to ImageView.
        final Drawable d = this.getDrawable();
        if (d != null) {
            if (this.scaleHeightByWidth && this.scaleWidthByHeight) {
                // Drawables without an intrinsic size report -1, which the <= 0 check below treats
                // like zero.
                final double originalWidth = d.getIntrinsicWidth();
                final double originalHeight = d.getIntrinsicHeight();

                // Either any of the 2 dimensions are 0 so we shouldn't even try scaling.
                if ((originalWidth <= 0) || (originalHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Calculate what the ideal scaling factor would be.
                    // Choose whether to scale the image by width or height in order to fill
                    // the parent's maximum dimensions as best as possible
                    // (both dimensions restricted by the ideal scaling factor).
                    double idealWidth = originalWidth;
                    double idealHeight = originalHeight;
                    // An UNSPECIFIED dimension, such as the height in a vertical scroll, bounds
                    // nothing. With neither bounded the drawable keeps its own size.
                    double widthScale = (modeMeasuredWidth == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(parentWidth / idealWidth);
                    double heightScale = (modeMeasuredHeight == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(parentHeight / idealHeight);
                    // Taking the smaller factor fits the whole image inside both bounds. Example:
                    // a 200x100 drawable in 300x300 gives scales 1.5 and 3, so 1.5 is used, giving
                    // 300x150.
                    double scale = Math.min(widthScale, heightScale);
                    if (Double.isInfinite(scale)) scale = 1.0;

                    idealWidth  *= scale;
                    idealHeight *= scale;
                    // Adding .5 before the int cast rounds to the nearest pixel. Both dimensions
                    // are forced with EXACTLY.
                    super.onMeasure (
                            MeasureSpec.makeMeasureSpec((int) (idealWidth +.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (idealHeight+.5) + paddingVertical, MeasureSpec.EXACTLY)
                    );
                }
            } else if (this.scaleHeightByWidth) {
                final double originalWidth = d.getIntrinsicWidth();

                // boundDimension by width if possible allowing the height to scale to compensate.
                if (originalWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double originalHeight = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: 200x100 drawable, 300 px available width, newHeight 150.
                    double newHeight = parentWidth * originalHeight / originalWidth;
                    super.onMeasure (widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + .5) + paddingVertical, MeasureSpec.EXACTLY));
                }
            } else if (this.scaleWidthByHeight) {
                final double originalHeight = d.getIntrinsicHeight();

                // boundDimension by height if possible allowing the width to scale to compensate.
                if (originalHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double originalWidth = d.getIntrinsicWidth();
                    // This is the mirror of the width case: the height spec is kept and the width
                    // follows the drawable's ratio.
                    double newWidth = parentHeight * originalWidth / originalHeight;
                    super.onMeasure (MeasureSpec.makeMeasureSpec((int) (newWidth + .5) + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
