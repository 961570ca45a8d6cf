package com.jalnorel.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnorel.core.R;
import com.jalnorel.core.ui.adapters.GroupSection;
import com.jalnorel.core.ui.adapters.ListIndexer;

import java.util.ArrayList;

/**
 * This custom ListView replicates some of the functionality of ExpandableListView (grouping list)
 * but in a more controlled way.
 *
 */
public class PinnedListView extends ListView implements OnScrollListener {
	
    /**
     * Set in setAdapter by a cast, so any adapter passed in must implement PinnedHeaderAdapter or
     * setAdapter throws ClassCastException.
     */
    private PinnedHeaderAdapter mAdapter;
    /**
     * The caller's listener; this view stays registered as the real scroll listener and forwards
     * each event to it.
     */
    private OnScrollListener mOnScrollListener;
    /**
     * Cached from the adapter and refreshed only when the adapter's section count changes;
     * clearSections forces a reload on the next scroll.
     */
    private ArrayList<GroupSection> mSections;
    /**
     * The pinned header is never added as a child of the list; it is measured, laid out and drawn
     * by hand.
     */
    private RelativeLayout mHeaderView;
    private TextView mHeaderTextView;
    private TextView mHeaderCountTextView;
    private int mHeaderLayout;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    private Context context;
    private LayoutInflater inflater;

    public PinnedListView(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public PinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public PinnedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs, defStyleAttr);
    }

    /**
     * Set the adapter to use for the list.
     * 
     * @param adapter
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    /**
     * Set an OnScrollListener on this List.
     * 
     * @param l
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Register this view rather than the given listener so header updates keep running; events
        // reach the caller through onScroll and onScrollStateChanged.
        mOnScrollListener = l;
        super.setOnScrollListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is not a real child, so the list's own measure pass never sizes it.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Always placed at the top-left corner, over the first visible rows.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // setAdapter has not run yet, so there is nothing to pin.
        if (mAdapter == null) {
            if (mOnScrollListener != null)
                mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
            return;
        }
        
        // Refetching only on a size change means sections that change without a change in count
        // stay stale until clearSections is called.
        if (mSections == null || mSections.size() != mAdapter.getGroupSectionCount()) {
            mSections = mAdapter.getGroupSections();
        }

        if (mSections == null || mSections.size() == 0) {
            if (mOnScrollListener != null)
                mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
            return;
        }
	        
        // The adapter must map every position to a valid index into mSections, or get throws
        // IndexOutOfBoundsException.
        GroupSection section = mSections.get(mAdapter.getSectionForPosition(firstVisibleItem));
        
        if (section != null) {
            // Check if the first item is already reaching top to hide section.
        	boolean doesSectionReachFirstPosition = (firstVisibleItem + 1 == section.getStartIndex());
            if (doesSectionReachFirstPosition) {
            	updateHeader(null, 0, false);
            } else {
                updateHeader(section.getName(), section.getCount(), true);
            }
        } else {
        	updateHeader(null, 0, false);
        }

        // Forwarded last, so the caller sees the header already updated.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(this, scrollState);
        }
    }

    @Override
	protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderView != null) {
            // Drawn after the rows so the header paints over them.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    public void clearSections() {
        mSections = null;
    }

    /**
     * Change the currently pinned-to-top header to the new section.
     * 
     * @param section
     *            is the name of the section.
     * @param count
     *            is the number of items in that section.
     * @param visible
     *            determines whether the pinned header is shown.
     */
    void updateHeader(String section, int count, boolean visible) {
        if (mHeaderView == null) {
            return;
        }
        // The layout must contain views with ids text and count. Otherwise these fields are null
        // and this throws.
        mHeaderTextView.setText(section);
        mHeaderCountTextView.setText(String.valueOf(count));
        mHeaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The header has no parent to pass on the new texts' layout request, so it is measured
        // and laid out again here at its size.
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(mHeaderViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeaderViewHeight, MeasureSpec.EXACTLY));
        mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
    }

    /**
     * Do all the setup here so you don't have to do it in the main constructor.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     *            from constructor
     */
    void setup(Context context, AttributeSet attrs, int defStyle) {
    	this.context = context;
        inflater = LayoutInflater.from(this.context);

        // Default header layout, used when no attributes are given or the header_layout attribute
        // is not set.
        mHeaderLayout = R.layout.list_section;

        // Set some things based on the attrs coming in
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.PinnedListView, defStyle, 0);

            mHeaderLayout = typedArray.getResourceId(
                    R.styleable.PinnedListView_header_layout,
                    R.layout.list_section);

            typedArray.recycle();
        }
        this.setupHeader();

        // Registers this view directly, without touching mOnScrollListener, so the header logic
        // runs even if no caller ever sets a listener.
        super.setOnScrollListener(this);
    }

    void setupHeader() {
        // Pinned header view
        mHeaderView = (RelativeLayout) inflater.inflate(mHeaderLayout, this, false);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.text);
        mHeaderCountTextView = (TextView) mHeaderView.findViewById(R.id.count);
    }

    public void setHeaderLayout(int headerLayout) {
        // Rebuilds the header views; any text they showed is lost until the next scroll. The new
        // header is measured and laid out in the layout pass requested here.
        mHeaderLayout = headerLayout;
        setupHeader();
        requestLayout();
    }

    /**
     * An interface for List Adapters to implement if they want to support the PinnedHeaderListView.
     */
    public interface PinnedHeaderAdapter extends ListIndexer {

    	/**
    	 * Clear the checked items in a multi-select list
    	 */
		void clearCheckedItems();
    }
}
