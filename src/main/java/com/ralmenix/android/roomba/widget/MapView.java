/*
 * Draws a map from grid cells, draws the robot's travelled path over it, and lets the user pan
 * with one finger, pinch to zoom and double-tap to reset. Callers hand in pointList (cells) and
 * lineList (path) and must call setPaint before the first draw. onDraw maps each cell to pixels
 * and applies matrix_translate and then matrix_scale. onTouch updates those two matrices and calls
 * postInvalidate, so each touch event causes a redraw, and the inner gesture listener handles
 * double taps. Both matrices are static, so all MapView instances share the same pan and zoom.
 */
package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.FloatPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MapView extends View implements View.OnTouchListener {

	private final static String TAG = "MAPVIEW";
	private Paint _paintBot = null; // 机器人的画笔
	private Paint _paint; // 画可以去画的区域
	private Paint _paintBlocked; // 画不可去画的区域
	private Paint _paintLine; //画线

	/**
	 * Cells drawn as dots: getType() 1 uses _paint (reachable), 10 uses _paintBlocked (not
	 * reachable), and any other type is skipped.
	 */
	private List<FloatPoint> pointList = new ArrayList<FloatPoint>();
	/**
	 * Path points in order; consecutive points are joined by lines, and the last one gets the
	 * robot circle.
	 */
	private Vector<FloatPoint> lineList = new Vector<FloatPoint>();

	/**
	 * Upper and lower bounds on the total zoom factor that zoom() allows.
	 */
	private float ZOOMSCALE = 4f;
	private float NARROWSCALE = 0.5f;
	private float currentX, currentY;

	private float scale = 1.0f;

	private Matrix matrix = new Matrix();
	private FloatPoint centerPoint = new FloatPoint(0f, 0f);
	/**
	 * Pan offset committed when a drag ends or a second finger lands; move() adds the live drag
	 * delta on top of it.
	 */
	private float pos_x = 0;
	private float pos_y = 0;

	private double startDis;

	/**
	 * Zoom factor saved when a pinch ends, so the next pinch multiplies from it instead of
	 * starting again at 1.
	 */
	private float _scale = 1.0f;

	private Paint paint = null;

	// "拖动"模式
	private final int MODE_DRAG = 1;
	// "缩放"模式
	private final int MODE_ZOOM = 2;
	// 当前模式
	private int mode = 0;
	/**
	 * Time of the first press; it is set only once, so later presses are always compared against
	 * that first press.
	 */
	private long mCurrentTime = 0;

	private static Matrix matrix_translate = new Matrix();
	private static Matrix matrix_scale = new Matrix();
	private GestureDetector gestureDetector;

	public MapView(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		gestureDetector = new GestureDetector(context,
				new GestureDetectorListener());
		this.setOnTouchListener(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(Color.TRANSPARENT);
		gestureDetector = new GestureDetector(context,
				new GestureDetectorListener());
		this.setOnTouchListener(this);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundColor(Color.TRANSPARENT);
		gestureDetector = new GestureDetector(context,
				new GestureDetectorListener());
		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// The matrices are applied only when there is data, so the placeholder dot drawn below
			// is not panned or zoomed.
			if(pointList.size()>0||lineList.size()>0){
				canvas.concat(matrix_translate);
				canvas.concat(matrix_scale);
			}
			// 画成地图
			if (pointList.size() > 0) {
				for (FloatPoint point : pointList) {
					if (point.getType()==1) {
						// A cell's centre is cell*7+3.5, times scale and
						// SmartHomeApplication.SCALE; for example, x=2 gives 17.5 before scaling.
						canvas.drawPoint((point.x * 7 + 3.5f) * scale * SmartHomeApplication.SCALE,
								(point.y * 7 + 3.5f) * scale * SmartHomeApplication.SCALE, _paint);
					}else if (point.getType() == 10) {
						canvas.drawPoint((point.x * 7 + 3.5f) * scale * SmartHomeApplication.SCALE,
								(point.y * 7 + 3.5f) * scale * SmartHomeApplication.SCALE, _paintBlocked);
					}
				}

			}

			// 画成直线
			if (lineList.size() > 0) {
				// The loop stops one short of the end because each segment also needs point i+1.
				for (int i = 0; i < lineList.size() - 1; i++) {
					canvas.drawLine((lineList.get(i).x * 7 + 3.5f)* scale * SmartHomeApplication.SCALE,
							(lineList.get(i).y * 7 + 3.5f)* scale * SmartHomeApplication.SCALE,
							(lineList.get(i + 1).x * 7 + 3.5f)* scale * SmartHomeApplication.SCALE,
							(lineList.get(i + 1).y * 7 + 3.5f)* scale * SmartHomeApplication.SCALE, _paintLine);
				}
				// 画成圆点
					canvas.drawCircle((lineList.get(lineList.size() - 1).x * 7 + 3.5f)* scale * SmartHomeApplication.SCALE,
							(lineList.get(lineList.size() - 1).y * 7 + 3.5f)* scale * SmartHomeApplication.SCALE, 10, _paintBot);
			}

			// 调整没动时的位置
			if ((pointList.size() == 0 && lineList.size() == 0)) {
				this.setBackgroundColor(Color.TRANSPARENT);
				// With no data, a robot dot is drawn at grid cell (49, 49) so the view is not
				// blank.
				FloatPoint f = new FloatPoint(49, 49);
				canvas.drawCircle((f.x * 7 + 3.5f)* scale * SmartHomeApplication.SCALE,
						(f.y * 7 + 3.5f)* scale * SmartHomeApplication.SCALE, 10, _paintBot);
			}
		} catch (ArrayIndexOutOfBoundsException e) {

		}
	}


	public void setPointList(List<FloatPoint> pointList) {
		this.pointList = pointList;
	}

	public void setLineList(Vector<FloatPoint> lineList) {
		this.lineList = lineList;
	}
	public List<FloatPoint> getPointList() {
		return pointList;
	}

	public Vector<FloatPoint> getLineList() {
		return lineList;
	}

	/**
	 * Must run before the first onDraw, since the paints start out null. Stroke widths use the
	 * same 7-unit cell pitch as onDraw, so when pm equals the draw scale, a dot is exactly one
	 * cell wide.
	 */
	public void setPaint(float pm) {
		_paint = new Paint();
		_paint.setColor(Color.parseColor("#54ADEA"));
		_paint.setStrokeWidth(7 * pm * SmartHomeApplication.SCALE);

		_paintBlocked = new Paint();
		_paintBlocked.setColor(Color.parseColor("#2D87D4"));
		_paintBlocked.setStrokeWidth(7 * pm * SmartHomeApplication.SCALE);

		_paintLine = new Paint();
		_paintLine.setColor(Color.parseColor("#cccccc"));
		_paintLine.setStrokeWidth((float) 1.86 * pm * SmartHomeApplication.SCALE);

		// 设置机器人画笔
		_paintBot = new Paint();
		_paintBot.setColor(Color.parseColor("#CCE0B700"));
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 主点按下
		case MotionEvent.ACTION_DOWN:
			mode = MODE_DRAG;
			currentX = event.getX();
			currentY = event.getY();
			// A press within 500 ms of the recorded time clears both the pan and zoom matrices.
			if(mCurrentTime==0){
				mCurrentTime =System.currentTimeMillis();
			}else if(System.currentTimeMillis()-mCurrentTime<500){
				matrix_translate.reset();
				matrix_scale.reset();
			}
			break;
		// 副点按下
		case MotionEvent.ACTION_POINTER_DOWN:
			// Commits the drag so far before switching to pinch, so that pan is not lost.
			if (mode == MODE_DRAG) {
				pos_x += event.getX() - currentX;
				pos_y += event.getY() - currentY;
			}
			// startDis is the reference finger spacing; each later move's spacing is divided by
			// it.
			startDis = distance(event);
			mode = MODE_ZOOM;
			break;
		case MotionEvent.ACTION_UP:
			if (mode == MODE_DRAG) {
				pos_x += event.getX() - currentX;
				pos_y += event.getY() - currentY;
			}
			mode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == MODE_ZOOM) {
				float[] values = new float[9];
				matrix_scale.getValues(values);
				// MSCALE_X of matrix_scale is the zoom currently shown; saving it lets the next
				// pinch continue from this level.
				_scale = values[Matrix.MSCALE_X];
			}
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// 处理拖动事件
			if (mode == MODE_DRAG) {
				// The delta is measured from the press point, not from the last move, so move()
				// adds it to the committed pos_x/pos_y instead of accumulating it.
				move(view, event.getX() - currentX, event.getY() - currentY);
			}// 处理缩放事件
			else if (mode == MODE_ZOOM) {
				double endDis = distance(event);// 结束距离
				if (endDis > 10f) { // 两个手指并拢在一起的时候像素大于10
					// For example, fingers 100 px apart at the start and 150 px apart now give a
					// ratio of 1.5.
					double scale = endDis / startDis;// 得到缩放倍数
					float position_x = (event.getX(1) + event.getX(0)) / 2f;
					float position_y = (event.getY(1) + event.getY(0)) / 2f;
					zoom(position_x, position_y, new BigDecimal(String.valueOf(scale)).floatValue());
				}
			}
		}
		postInvalidate();
		// The gesture detector's result becomes the return value that decides whether the touch is
		// consumed; postInvalidate above runs either way.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Reads pointer index 1, so it needs two fingers down; it is only reached from the pinch
	 * cases.
	 */
	private  double distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		/** 使用勾股定理返回两点之间的距离 */
		return Math.sqrt(x * x + y * y);
	}

	/** 移动 **/
	private void move(View view, float _x, float _y) {

		// Rebuilds the translation from scratch on each move: the committed offset plus the
		// current drag delta.
		matrix_translate.reset();
		matrix_translate.preTranslate(pos_x + _x, pos_y + _y);
		matrix.preConcat(matrix_translate);
	}

	/** 缩放 **/
	private void zoom(float _x, float _y, float scale) {
		// The pinch ratio multiplies the saved _scale and is then clamped to 0.5..4. For example,
		// 1.5 × 2 = 3 is kept, while 1.5 × 3 = 4.5 becomes 4. The scale pivots on the view centre.
		scale = scale * _scale;
		if (scale > ZOOMSCALE) {
			scale = ZOOMSCALE;
		}
		if (scale < NARROWSCALE) {
			scale = NARROWSCALE;
		}
		matrix_scale.setScale(scale, scale, getWidth() / 2, getHeight() / 2);
	}

	public void cleanCanvas(Canvas canvas){
		Paint paint = new Paint();
		// Drawing with CLEAR mode wipes every pixel of the given canvas to transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
	}

	private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(TAG, "onSingleTapCofirmed");
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Resets pan, zoom and their saved values, returning the map to its unmoved view;
			// returning true marks the double tap as handled.
			matrix_translate.reset();
			matrix_scale.reset();
			pos_x = 0;
			pos_y = 0;
			_scale = 1.0f;
			Log.d(TAG, "onDoubleTap");
			return true;
		}
	}
}
