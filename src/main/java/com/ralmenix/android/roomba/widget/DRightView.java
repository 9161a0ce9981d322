/*
 * Two-child row layout. On each layout pass the first child is stretched to this view's measured
 * width. The second child, if its width is match_parent or wrap_content, gets the fixed pixel
 * width dWidth, first multiplied by its child count when there are more than one.
 */
package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ralmenix.android.aulayout.AutoLinearLayout;

public class DRightView extends AutoLinearLayout{
	private ViewGroup mItemView;

	public DRightView(Context context) {
		super(context);
	}

	private ViewGroup dView;
	// 100dp per action child, from every constructor
	private int dWidth = (int) (100 * getResources().getDisplayMetrics().density);

	public DRightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DRightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DRightView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Needs at least two children, the second a ViewGroup with MarginLayoutParams; with fewer
		// children getChildAt returns null and this throws.
		mItemView = (ViewGroup) this.getChildAt(0);
		dView = (ViewGroup) this.getChildAt(1);
		mItemView.getLayoutParams().width = getMeasuredWidth();
		MarginLayoutParams params= (ViewGroup.MarginLayoutParams) dView.getLayoutParams();
		switch (params.width){
			// FILL_PARENT is MATCH_PARENT (-1) and WRAP_CONTENT is -2; an explicit width falls to
			// default and is kept.
			case MarginLayoutParams.FILL_PARENT:
			case MarginLayoutParams.WRAP_CONTENT:{
				//获取子view的个数
				int count = dView.getChildCount();
				//设置dWidth的宽度
				if(count>1){
					dWidth *=count;
				}
				params.width = dWidth;
				break;
			}
			default:{

			}
		}
		super.onLayout(changed, l, t, r, b);
	}
}
