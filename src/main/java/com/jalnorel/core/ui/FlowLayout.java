/*
 * Measures and places the visible children in wrapping rows. onMeasure and onLayout walk the
 * children the same way: a cursor x grows by each child's width plus its side margins, and a child
 * that would pass the available width starts a new row below the tallest child of the current one.
 * onLayout relies on the sizes that onMeasure stored. The layout-params overrides give every child
 * MarginLayoutParams, which both passes cast to.
 */
package com.jalnorel.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup that lays its children out left to right and starts a new row when the next child
 * does not fit in the width. Each row is as high as its tallest child; children's margins are
 * kept.
 */
public class FlowLayout extends ViewGroup
{
	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An unbounded width never wraps, so all children share one row.
		int maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int x = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		int usedHeight = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);

			if (child.getVisibility() == GONE)
				continue;

			// Used width is 0, so each child is measured against the full width rather than the
			// space left in its row.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// The x > 0 test keeps a child wider than maxWidth alone on its row instead of adding
			// an empty row. With maxWidth 100, children of 60 and 50 give 60 + 50 = 110 > 100, so
			// the second child wraps.
			if (x > 0 && x + childWidth > maxWidth)
			{
				usedHeight += rowHeight;
				x = 0;
				rowHeight = 0;
			}

			x += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
			usedWidth = Math.max(usedWidth, x);
		}

		// Only wrapping adds a row's height, so the last row is added here. With no visible
		// children the size is just the padding.
		usedHeight += rowHeight;

		setMeasuredDimension(
				resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The same wrapping as onMeasure, now placing each child.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);

			if (child.getVisibility() == GONE)
				continue;

			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			if (x > 0 && x + childWidth > maxWidth)
			{
				y += rowHeight;
				x = 0;
				rowHeight = 0;
			}

			// Margins shift the child's position but are not part of its laid-out size.
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = getPaddingTop() + y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

			x += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p)
	{
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p)
	{
		// Returning false makes the framework convert other params through
		// generateLayoutParams(LayoutParams), so the casts hold.
		return p instanceof MarginLayoutParams;
	}
}
