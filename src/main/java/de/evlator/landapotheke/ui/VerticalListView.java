/*
 * Stacks children vertically at full width, with an optional divider between them and, if
 * configured, after the last one. The divider is a drawable resource, or a dashed grey line when
 * evlDividerDashed is set, and dividerHeight is the gap reserved in both measure and layout.
 * onMeasure sums child heights, margins and gaps. onLayout places the children and sets the
 * divider's horizontal bounds, and dispatchDraw then draws each divider under its child before the
 * children draw.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.landapotheke.ui.util.MetricUtil;

import dalvodex.landapotheke.R;

public final class VerticalListView extends AbstractAdapterEntityView {

    /**
     * Gap in pixels after each child; with a drawable resource it is replaced by the drawable's
     * intrinsic height.
     */
    private int dividerHeight;

    private Drawable dividerDrawable;

    private int dividerHorPadding;
    /**
     * Whether a divider also follows the last child.
     */
    private boolean dividerLastItem;

    /**
     * Reused rectangle: onLayout sets left and right, and dispatchDraw sets top and bottom for
     * each divider.
     */
    private final Rect bounds = new Rect();


    public VerticalListView(Context context) {
        this(context, null);
    }

    public VerticalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray atts = context.obtainStyledAttributes(attrs, R.styleable.List);

        int rId = atts.getResourceId(R.styleable.List_evlDivider, 0);
        dividerHeight = atts.getDimensionPixelSize(R.styleable.List_evlDividerHeight, 0);
        dividerHorPadding = atts.getDimensionPixelSize(R.styleable.List_evlDividerHorPadding, 0);
        dividerLastItem = atts.getBoolean(R.styleable.List_evlDividerLastItem, false);
        boolean dashedDivider = atts.getBoolean(R.styleable.List_evlDividerDashed, false);
        // Item layout id taken from evlItemLayout, 0 when the attribute is absent.
        overrideItemLayout = atts.getResourceId(R.styleable.List_evlItemLayout, 0);

        atts.recycle();

        // A divider resource takes precedence over the dashed setting.
        if (rId > 0) {
            dividerDrawable = context.getResources().getDrawable(rId);
            dividerHeight = dividerDrawable.getIntrinsicHeight();
        } else if (dashedDivider){
            // The dashed divider is 15 dp tall, and its line runs at half that height.
            dividerHeight = MetricUtil.dpToPx(15, context);

            float dp = getResources().getDisplayMetrics().density;

            int dashWidth = (int)(4*dp);

            Path path = new Path();
            path.moveTo(0,dividerHeight/2);
            path.lineTo((int)(500*dp),dividerHeight/2);

            // The path is 500 dp wide; PathShape scales it to the bounds set in dispatchDraw, so
            // the line spans the divider's width.
            ShapeDrawable d = new ShapeDrawable(new PathShape(path,(int)(500*dp),dividerHeight));


            Paint p = d.getPaint();
            p.setColor(context.getResources().getColor(R.color.grey_divider));

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2*dp);
            // Dashes are 4 dp long with 8 dp gaps.
            p.setPathEffect(new DashPathEffect(new float[]{dashWidth, 2*dashWidth}, 0));

            dividerDrawable = d;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        refresh();

        int w = MeasureSpec.getSize(widthMeasureSpec), h;

        int childHeightSpec = heightMeasureSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        // Every child is measured at exactly the spec's full width.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        measureChildren(childWidthSpec, childHeightSpec);

        h = getPaddingTop() + getPaddingBottom();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            h += childView.getMeasuredHeight();
            // Margins count toward the height only for MarginLayoutParams.
            if (childView.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
                h += lp.bottomMargin + lp.topMargin;
            }
        }

        if (dividerHeight > 0 && count > 0) {
            // Example: 3 children with dividerHeight 10 add 20 px, or 30 px when dividerLastItem
            // is set.
            h += dividerHeight * (!dividerLastItem ? count - 1 : count);
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int lPadding = getPaddingLeft();
        final int rPadding = getPaddingRight();

        int childLeft = lPadding;
        int childTop = getPaddingTop();
        int childRight = r - l - rPadding;

        for(int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            child.layout(childLeft, childTop, childRight, childTop + child.getMeasuredHeight());

            // Each next child starts one divider gap below the previous one.
            childTop += child.getMeasuredHeight() + dividerHeight;
        }

        // Dividers are inset by dividerHorPadding on both sides, inside the view's own padding.
        bounds.left = lPadding + dividerHorPadding;
        bounds.right = childRight - dividerHorPadding;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (dividerDrawable != null) {
            Rect r = bounds;

            // Without a last-item divider there is one divider fewer; with no children that count
            // is -1 and the loop does not run.
            final int count = getChildCount() - (!dividerLastItem ? 1 : 0);

            for(int i = 0; i < count; i++) {
                // Each divider starts at its child's bottom and fills the gap that onLayout left.
                r.top = getChildAt(i).getBottom();
                r.bottom = r.top + dividerHeight;

                dividerDrawable.setBounds(r);
                dividerDrawable.draw(canvas);
            }
        }

        // Dividers are drawn before the children, so a child that overlaps one paints over it.
        super.dispatchDraw(canvas);
    }

    public void setDividerHeight(int height) {
        // The gap is kept, but nothing is drawn in it because the drawable is dropped.
        dividerHeight = height;
        dividerDrawable = null;
    }


}
