/*
 * Lays out child views in a grid of equal-width columns, where each row is as tall as its tallest
 * child and every child is centered in its cell. onMeasure runs refresh(), measures the children
 * no wider than a column, and stores each row's height in rowHeights. onLayout then walks the
 * children row by row using those heights, so a measure pass has to run before it. Both passes
 * split the column width the same way: the inner width less the gaps between columns, divided by
 * the column count.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import dalvodex.landapotheke.R;

public class SimpleGridView extends AbstractAdapterEntityView {

    /**
     * Largest row height recorded by onMeasure; it is only raised through Math.max and is not
     * reset there.
     */
    protected int maxRowHeight = 0;
    /**
     * Height of each row, filled by onMeasure and read by onLayout; its length is the row count.
     */
    protected int[] rowHeights;

    /**
     * The constructor overwrites this with gridColumns, which falls back to 3 when the attribute
     * is absent.
     */
    protected int numColumns = 2;
    /**
     * paddingVer is the gap between rows and paddingHor the gap between columns; neither is added
     * at the outer edges.
     */
    protected int paddingVer = 0;
    protected int paddingHor = 0;

    public SimpleGridView(Context context) {
        this(context, null);
    }

    public SimpleGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray atts = context.obtainStyledAttributes(attrs, R.styleable.Grid);

        this.numColumns = atts.getInt(R.styleable.Grid_gridColumns, 3);
        this.paddingHor = atts.getDimensionPixelSize(R.styleable.Grid_gridPaddingHor, 0);
        this.paddingVer = atts.getDimensionPixelSize(R.styleable.Grid_gridPaddingVer, 0);

        atts.recycle();
    }


    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // For example, 400 px with no side padding, 4 columns and paddingHor 8 gives (400 - 24) /
        // 4 = 94 px per cell.
        int childWidth = ((r - l) - getPaddingLeft() - getPaddingRight() - (numColumns-1) * paddingHor) / numColumns;
        final int count = getChildCount();
        int childTop = getPaddingTop();
        int childLeft = getPaddingLeft();
        int heightToUse = 0;

        // k points at the next row height to use; the first row's height is taken before the loop.
        int k = 0;
        if (k < rowHeights.length){
            heightToUse = rowHeights[k];
            k++;
        }

        for(int a = 0; a < count; a++)
        {
            final View child = getChildAt(a);

            // center the child within its cell
            int aligningTop = (heightToUse - child.getMeasuredHeight()) / 2;
            // Example: a cell 100 px tall holding a 60 px child puts the child 20 px below the row
            // top.
            int aligningLeft = (childWidth - child.getMeasuredWidth()) / 2;

            child.layout(
                    childLeft + aligningLeft,
                    childTop + aligningTop,
                    childLeft + aligningLeft + child.getMeasuredWidth(),
                    childTop + aligningTop + child.getMeasuredHeight()
            );

            childLeft += childWidth + paddingHor;

            // After every numColumns-th child a new row starts: x goes back to the left padding
            // and y moves down by the finished row's height plus paddingVer.
            if ((a+1) % numColumns == 0){
                // k runs out only after the last row, so no further row is started there.
                if (!(k < rowHeights.length)){
                    continue;
                }
                childTop += (heightToUse + paddingVer);
                heightToUse = rowHeights[k];
                childLeft = getPaddingLeft();
                k++;
            }
        }
    }


    protected int calculateColumnWidth(int widthMeasureSpec){
        int widthToUse = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // This is the same split as in onLayout, taken from the spec size less the side padding.
        // For example, 330 wide with no side padding, 3 columns and paddingHor 15 gives 100.
        return (widthToUse - (numColumns-1)*paddingHor) / numColumns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        refresh();
        int childWidth = calculateColumnWidth(widthMeasureSpec);
        // Children get the parent's height spec less the top and bottom padding, keeping its mode;
        // an UNSPECIFIED spec is passed on unchanged.
        int childHeightMeasureSpec = heightMeasureSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        // AT_MOST lets a child be narrower than its column, and onLayout then centers it.
        measureChildren(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);

        int totalHeight = getPaddingTop() + getPaddingBottom();

        final int count = getChildCount();
        // Rounds up, so 5 children in 2 columns give 3 rows.
        int numRows = count / numColumns + (count % numColumns > 0 ? 1 : 0);
        rowHeights = new int[numRows];

        int j = 0;
        int rowHeight = 0;
        // rowHeight tracks the tallest child of the current row, and the row closes when (i+1) is
        // a multiple of numColumns.
        for (int i = 0; i < count; i++){
            rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
            if (i == 0 && numColumns > 1){
                continue;
            } else if ((i+1) % numColumns == 0){
                totalHeight += rowHeight;
                rowHeights[j]= rowHeight;
                maxRowHeight = Math.max(maxRowHeight, rowHeight);
                rowHeight = 0;
                j++;
            }
        }
        // Closes a partly filled last row. With 5 children and 2 columns the loop closes rows at
        // i=1 and i=3, which leaves j=2 for child 4. When the count divides evenly, j already
        // equals numRows and this is skipped.
        if (numRows > 0 && j < numRows){
            totalHeight += rowHeight;
            rowHeights[j]= rowHeight;
            maxRowHeight = Math.max(maxRowHeight, rowHeight);
        }

        // Gaps go only between rows, so 3 rows add 2 * paddingVer.
        totalHeight += ((numRows-1) * paddingVer);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
    }
}
