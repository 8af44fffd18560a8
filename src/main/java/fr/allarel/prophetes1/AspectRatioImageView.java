/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads a
 * mode bit set, an optional ancestor id and two ratios from XML attributes. onMeasure takes the
 * spec sizes minus padding as the available space and may cap it by a fraction of the named
 * ancestor's size. It then forces one or both dimensions with EXACTLY specs computed from the
 * drawable. With no drawable, no positive intrinsic size or mode 0, it falls back to ImageView's
 * own measuring.
 */
package fr.allarel.prophetes1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepWidth;
    private final boolean keepHeight;
    /**
     * Id of the ancestor whose size, scaled by the ratios below, caps the space the drawable may
     * take.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height, 1.0 by default; when both are 1.0 the ancestor
     * is never looked up.
     */
    private final double widthRatioValue;
    private final double heightRatioValue;

    public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Must be recycled once read, which happens at the end of the constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // The mode is a bit set. Bit 1 keeps the width and derives the height, bit 2 does the
        // reverse, and 3 fits the drawable inside both limits.
        keepWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        keepHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor is used to cap the size.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatioValue = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatioValue = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthAdj = getPaddingLeft() + getPaddingRight();
        int heightAdj = getPaddingTop() + getPaddingBottom();
        // Space left for the drawable after padding, taken from the spec size whatever the spec
        // mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthAdj;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightAdj;
        if ((this.parentId != View.NO_ID) && ((this.widthRatioValue != 1.0D) || (this.heightRatioValue != 1.0D))) {
            View ancestor = (View)getParent();
            while (ancestor != null) {
                if (ancestor.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        double parentWidth = 0;
                        double parentHeight = 0;
                        // A fixed positive layout width is used first. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured width. Example: width 400, ratio 0.5 and padding 20 give
                        // 400*0.5-20 = 180.
                        if (params.width > 0) {
                            parentWidth = params.width * this.widthRatioValue - widthAdj;
                        } else {
                            parentWidth = ancestor.getMeasuredWidth() * this.widthRatioValue - widthAdj;
                        }
                        if (params.height > 0) {
                            parentHeight = params.height * this.heightRatioValue - heightAdj;
                        } else {
                            parentHeight = ancestor.getMeasuredHeight() * this.heightRatioValue - heightAdj;
                        }
                        // The ancestor can only lower a limit, never raise it, and a result of
                        // zero or less is ignored.
                        if ((parentHeight > 0) && (maxHeight > parentHeight)) {
                            maxHeight = parentHeight;
                        }
                        if ((parentWidth > 0) && (maxWidth > parentWidth)) {
                            maxWidth = parentWidth;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even if that ancestor has
                    // no layout params.
                    break;
                } else {
                    // Above the root view the parent is no View, and the walk ends.
                    ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
                }
            }
        }
        Drawable image = getDrawable();
        if (image != null) {
            int size;
            if ((this.keepWidth) && (this.keepHeight)) {
                double dWidth = image.getIntrinsicWidth();
                double dHeight = image.getIntrinsicHeight();
                if ((dWidth > 0.0D) && (dHeight > 0.0D)) {
                    double heightScale = maxHeight / dHeight;
                    double widthScale = maxWidth / dWidth;
                    // The smaller scale keeps the drawable inside both limits. Example: limits
                    // 300x300 and a 200x100 drawable give widthScale 1.5 and heightScale 3, so
                    // scale 1.5 and a 300x150 content area. Math.abs turns a negative limit, from
                    // padding larger than the spec, into a positive scale.
                    double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel. Padding is added back because the spec covers the whole view.
                    int heightSize = (int)(dHeight * scale + 0.5D) + heightAdj;
                    size = (int)(dWidth * scale + 0.5D) + widthAdj;
                    // Both sizes are forced exactly.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without a positive intrinsic width and height cannot give a
                    // ratio, so the default measure is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepWidth) {
                double dWidth = image.getIntrinsicWidth();
                if (dWidth > 0.0D) {
                    double dHeight = image.getIntrinsicHeight();
                    // Height follows the width limit. Example: width 300 with a 200x100 drawable
                    // gives 150.
                    double scaledHeight = maxWidth * dHeight / dWidth;
                    size = (int)(scaledHeight + 0.5D) + heightAdj;
                    // Only the height is forced; the width keeps the incoming spec.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepHeight) {
                double dHeight = image.getIntrinsicHeight();
                if (dHeight > 0.0D) {
                    double dWidth = image.getIntrinsicWidth();
                    // Example: a height limit of 100 with a 200x100 drawable gives a width of
                    // 100*200/100 = 200.
                    double scaledWidth = maxHeight * dWidth / dHeight;
                    size = (int)(scaledWidth + 0.5D) + widthAdj;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Mode 0, with neither bit set, measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
