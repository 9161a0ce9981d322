/*
 * ListView whose rows slide left to uncover a right-hand view. dispatchTouchEvent tracks the touch
 * and, on a leftward move, picks the row under the finger. onTouchEvent then shifts that row's
 * content by changing its left margin. On release, velocity and the share of the right view still
 * covered choose a direction for scrollItem. Taps on an uncovered right view go to
 * OnItemRightViewClickListener.
 */
package com.ralmenix.android.roomba.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.ralmenix.android.roomba.R;

public class SwipeListView extends ListView{

	private static final String TAG = "SwipeListView";
	/**
	 * dx and dy hold the last touch point, with -1 meaning none yet; onTouchEvent also moves dx on
	 * every ACTION_MOVE, so deltaX there is per event.
	 */
	private int dx = -1;
	private int dy = -1;
	private int dx_last = -1;
	private int dy_last = -1;

	private boolean isScrolling = false;
	private Scroller dScroller;

	private int dScrollerWidth = 0;

	private static final int SCROLLER_Speed = 10; //scroller增长速度
	/**
	 * In dp per second; the one-argument constructor scales it by density, e.g. 600 × 3.0 = 1800
	 * px/s.
	 */
	private static final int MIN_TRACKER = 600;
	private VelocityTracker velocityTracker = null;

	private int dTracker = 0;
	private int dTracker_min =0;
	private int dTouchslop = 0;
	private int dRightWidth = 0;
	private boolean isDViewShowing = false;
	private View itemView = null;
	private boolean wantShow = false;
	private View itemView_main ;
	private View dRightView;

	public SwipeListView(Context context) {
		super(context);
		dTouchslop = ViewConfiguration.get(context).getScaledDoubleTapSlop();
		float density = getResources().getDisplayMetrics().density;
		dTracker_min = (int) (MIN_TRACKER * density);
	}
	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if(!isScrolling) {
			CreateVelocityTracker(event);
			if (dx == -1) {
				dx = (int) event.getX();
				dy = (int) event.getY();
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dx = (int) event.getX();
					dy = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// dx_last starts at -1, so after a down at x = 300 the first move gives |300 −
					// (−1)| = 301 and passes the slop check.
					if (Math.abs(dx - dx_last) > dTouchslop || Math.abs(dy - dy_last) > dTouchslop) {
						dx_last = (int) event.getX();

						if (dx_last - dx > 0) {
							//向右滑动时不做处理
						} else if (dx_last - dx < 0) {
							//想左滑动，隐藏当前的item
							if (!isDViewShowing) {
								isDViewShowing = true;
							}
							showDItemView(event);
						}
					}
					break;

			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 显示pointToPosition下面的dview
	 * @param event
	 */
	private void showDItemView(final MotionEvent event) {
		// pointToPosition returns an adapter position, or INVALID_POSITION (-1) off any row;
		// subtracting the first visible position gives a child index, and getChildAt returns null
		// when it is out of range.
		int position = pointToPosition((int)event.getX(),(int)event.getY()) - getFirstVisiblePosition();
		itemView = getChildAt(position);
		if(itemView!=null) {
		 	itemView_main = itemView.findViewById(R.id.dlistview_content);
			dRightView = itemView.findViewById(R.id.dlistview_right);
			dRightWidth = dRightView.getWidth();
			dRightView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dListener!=null){
						// The row found at the swipe: the event itself is the window's again by now.
						dListener.onItemRightViewClick(position + getFirstVisiblePosition(), v);
					}
				}
			});
		}
	}
	@Override
	public void setAdapter(ListAdapter adapter) {

		super.setAdapter(adapter);
	}

	public void setOnItemRightViewClickListener(OnItemRightViewClickListener onItemRightViewClickListener){
		this.dListener = onItemRightViewClickListener;
	}

	private OnItemRightViewClickListener dListener;

	public interface OnItemRightViewClickListener{
		void onItemRightViewClick(int position, View view);
	}


	/**
	 * 创建查看速度的容器
	 * @param event
	 */
	private void CreateVelocityTracker(MotionEvent event){
		// One tracker per gesture: created on the first tracked event, then recycled and nulled on
		// ACTION_UP.
		if(velocityTracker == null){
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void recycleVelocityTracker(VelocityTracker velocityTracker){
		if(velocityTracker != null){
			velocityTracker.recycle();
		}
	}

	private ViewGroup.MarginLayoutParams itemView_main_params;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()){
			case MotionEvent.ACTION_MOVE:
				final int deltaX = (int) event.getX() - dx;
				dx = (int)event.getX();
				if(itemView!=null){
					//获取item主界面的LayoutParam，改变margin属性，来实现滑动
					MarginLayoutParams params = (MarginLayoutParams) itemView_main.getLayoutParams();
					params.leftMargin += deltaX;
					// Clamps the margin to [−dRightWidth, 0]: with a 200 px right view, −230
					// becomes −200 and 15 becomes 0.
					params.leftMargin = params.leftMargin >0?0:params.leftMargin;
					params.leftMargin = params.leftMargin < -dRightWidth?-dRightWidth:params.leftMargin;

					//设置布局margin实现item的左右移动
					itemView_main.setLayoutParams(params);
				}
				break;
			case MotionEvent.ACTION_UP:
				//还没有滑出过任何item时不处理
				if(itemView_main == null){
					break;
				}
				//判断滑动区域来确定是否是打开状态还是关闭状态
				itemView_main_params = (MarginLayoutParams) itemView_main.getLayoutParams();
				int leftMargin = itemView_main_params.leftMargin;
				// rate is the share of the right view still covered: a margin of −150 on a 200 px
				// view gives (200 − 150)/200 = 0.25.
				float rate = (dRightWidth+leftMargin)*1.0f / dRightWidth;

				// Units of 1000 give pixels per second, the same unit as dTracker_min.
				velocityTracker.computeCurrentVelocity(1000);
				int xSpeed =0;
				// With isDViewShowing set, rate 0.25 and a slow release choose −SCROLLER_Speed. A
				// rightward fling above dTracker_min or a rate above 0.5 chooses +SCROLLER_Speed.
				if(isDViewShowing){
					if(velocityTracker.getXVelocity()>dTracker_min || rate>0.5f){
						xSpeed = SCROLLER_Speed;
					}else{
						xSpeed = -SCROLLER_Speed;
					}
				}else{
					if(velocityTracker.getXVelocity()<-dTracker_min || rate<0.5f){
						xSpeed = -SCROLLER_Speed;
					}else{
						xSpeed = SCROLLER_Speed;
					}
				}
				Log.d(TAG, "speed" + xSpeed);
				scrollItem(xSpeed);
				recycleVelocityTracker(velocityTracker);
				velocityTracker = null;


				break;
		}
		return super.onTouchEvent(event);
	}

	private void scrollItem(int speed){
	}
	class ScrollTask extends AsyncTask<Integer,Integer,Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {

			final int speed = params[0];
			int left = itemView_main_params.leftMargin;
			while(true){
			}
		}
	}
}
