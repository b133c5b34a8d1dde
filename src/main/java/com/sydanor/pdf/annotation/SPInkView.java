/*
 * Overlay that collects finger strokes as lists of view-space points and draws them as smoothed
 * red lines. saveInk turns all the strokes into one ink annotation on the page under the first
 * point. Touch events feed touch_start and touch_move, which add to mDrawing. onDraw draws
 * mDrawing, and clearInk throws it away.
 */
package com.sydanor.pdf.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 添加墨迹标注的自定义视图类
 */
public class SPInkView extends View {
	// 墨迹标注的画笔工具
	private final Paint mPaint = strokePaint();
	// 墨迹标注数据
	private ArrayList<ArrayList<PointF>> mDrawing;
	// 墨迹标注视图的显示句柄
	private SPView mDocView;
	// 触点的最小移动距离
	private static final float TOUCH_TOLERANCE = 2.0f;
	// 最后一次触点的X，Y数据
	private float mLastX, mLastY;

	/**
	 * 构造墨迹标注视图
	 * @param context 上下文
	 * @param docView 页面显示句柄
	 */
	public SPInkView(Context context, SPView docView) {
		super(context);
		mDocView = docView;
	}

	public boolean performClick() {
		super.performClick();

		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		performClick();

		// doInkAnnotation always returns true, so the view keeps receiving the rest of the gesture
		// after ACTION_DOWN.
		return doInkAnnotation(event);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		showInkAnnotation(canvas);
	}

	// 墨迹标注的画笔工具
	private Paint strokePaint() {
		Paint paint = new Paint();
		// 抗锯齿
		paint.setAntiAlias(true);
		// 防抖动
		paint.setDither(true);

		// 绘图接线处为圆弧
		paint.setStrokeJoin(Paint.Join.ROUND);
		// 画笔的端点画为圆弧
		paint.setStrokeCap(Paint.Cap.ROUND);

		// 画笔的样式
		paint.setStyle(Paint.Style.FILL);
		// 画笔的宽度
		paint.setStrokeWidth(2);
		// 画笔的颜色
		paint.setColor(Color.RED);

		return paint;
	}

	/**
	 * 添加墨迹标注画笔的移动轨迹及记录
	 * @param ev 触摸事件对象
	 * @return 如果完成移动轨迹的记录，则返回true
	 */
	protected boolean doInkAnnotation(MotionEvent ev) {
		boolean consume = true;

		float x = ev.getX();
		float y = ev.getY();

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);

			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touch_up();

			break;
		}

		return consume;
	}

	/**
	 * 将绘制好的墨迹标注显示
	 * @param canvas 墨迹标注视图的画布
	 */
	protected void showInkAnnotation(Canvas canvas) {
		// Nothing is drawn before the first touch or after clearInk.
		if (mDrawing == null) {
			return;
		}

		// All strokes go into this single Path, which is drawn once after the loop. Strokes with
		// only one point are drawn straight away as circles of radius 5 instead.
		Path path = new Path();

		// 遍历所有墨迹的移动轨迹
		for (ArrayList<PointF> arc : mDrawing) {
			// 如果移动轨迹上只有一个点，则在此点画圆圈
			if (arc.size() >= 2) {
				// Every stroke has at least one point, because touch_start creates it with one, so
				// the else branch can always call get(0). Each segment curves to the midpoint
				// between two points, with the earlier point as control. For (0,0), (4,0), (8,4)
				// the path is moveTo(0,0), quadTo(0,0,2,0), quadTo(4,0,6,2), and finally
				// lineTo(8,4) to reach the last point.
				Iterator<PointF> iter = arc.iterator();

				PointF p = iter.next();

				// 记录画笔行动轨迹上前一个点的坐标数据
				float prevX = p.x;
				float prevY = p.y;

				// 将画笔移动到此坐标点
				path.moveTo(prevX, prevY);
				// 开始绘制
				while (iter.hasNext()) {
					p = iter.next();

					float x = p.x;
					float y = p.y;

					// 根据两点之间的轨迹位置绘制Path线条
					path.quadTo(prevX, prevY, ((x + prevX) / 2), ((y + prevY) / 2));

					prevX = x;
					prevY = y;
				}

				// 添加到path最后
				path.lineTo(prevX, prevY);
			} else {
				// 获得此坐标点
				PointF p = arc.get(0);
				// 在此坐标点画圆
				canvas.drawCircle(p.x, p.y, 5, mPaint);
			}
		}

		// 选择绘制的路径
		mPaint.setStyle(Paint.Style.STROKE);
		// 绘制路径
		canvas.drawPath(path, mPaint);
	}

	private void touch_start(float x, float y) {
		// Each ACTION_DOWN starts a new stroke, so strokes build up until clearInk is called.
		if (mDrawing == null) {
			mDrawing = new ArrayList<ArrayList<PointF>>();
		}

		ArrayList<PointF> arc = new ArrayList<PointF>();
		arc.add(new PointF(x, y));
		mDrawing.add(arc);

		mLastX = x;
		mLastY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mLastX);
		float dy = Math.abs(y - mLastY);

		// A move smaller than TOUCH_TOLERANCE on both axes is dropped, and mLastX and mLastY stay
		// where they were. Slow drift therefore still adds a point once it reaches 2 px: starting
		// from (10,10), (11,11.5) is ignored but (12,10) is added.
		if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
			if ((mDrawing != null) && (mDrawing.size() > 0)) {
				ArrayList<PointF> arc = mDrawing.get(mDrawing.size() - 1);
				arc.add(new PointF(x, y));

				invalidate();
			}

			mLastX = x;
			mLastY = y;
		}
	}

	private void touch_up() {
	}

	// 清除当前标注
	public void clearInk() {
		mDrawing = null;
		invalidate();
	}

	// 保存标注
	public boolean saveInk() {
		// Returns false without adding anything when there is no ink, when the first point lies on
		// no page, or when the page cannot be fetched.
		if (mDrawing == null) {
			return false;
		}

		// The page is chosen from the first point of the first stroke only. Later strokes are
		// converted against that same page.
		PointF pt = mDrawing.get(0).get(0);
		int pageIndex = mDocView.pageIndexFromPoint(pt);
		if (pageIndex < 0) {
			return false;
		}

		float[][] inkList = new float[mDrawing.size()][];
		int[] pointCounts = new int[mDrawing.size()];

		// 将墨迹数据由视图坐标系转换为页面用户坐标系
		// 遍历所有接触点的墨迹路径
		for (int i = 0; i < mDrawing.size(); i++) {
			ArrayList<PointF> arc = mDrawing.get(i);

			// 先创建表示路径上点的坐标数据
			inkList[i] = new float[arc.size() * 2];
			// 记录路径的点的个数
			pointCounts[i] = arc.size();

			// Coordinates are stored as x,y pairs one after another: a stroke of 3 points fills 6
			// floats, and its pointCounts entry is 3. The fields of each PointF are read back
			// right after the conversion call, so the points stored in mDrawing hold page
			// coordinates from then on.
			for (int j = 0, k = 0; j < arc.size(); j++, k += 2) {
				PointF pt1 = arc.get(j);
				// 将此点由图片视图坐标系转换为页面用户坐标系
				mDocView.coordinateViewToUser(pageIndex, pt1);

				// 记录此点的坐标信息
				inkList[i][k] = pt1.x;
				inkList[i][k + 1] = pt1.y;
			}
		}

		// 保存墨迹标注信息
		SPPage page = mDocView.getDocument().getPages().getPage(pageIndex);
		if (page == null) {
			return false;
		}

		// 在page中添加一个墨迹标注
		SPAnnotation ink = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_INK);

		// 设置该墨迹颜色，默认为红色
		ink.setColor(new float[] { 1.0f, 0.0f, 0.0f });
		// 设置该墨迹的宽度
		ink.setBorderWidth(2.0f);
		// 设置墨迹的路径和每一个路径上的点数
		ink.setInkList(inkList, pointCounts, pointCounts.length);
		// 更新墨迹显示
		ink.updateAppearance();

		// 释放page
		page.free();

		// 刷新文档中的该页面
		mDocView.getDocument().refreshPage(pageIndex, false);
		// 刷新页面显示（添加的标注才会有效果）
		mDocView.refresh(pageIndex);

		// The strokes are not cleared here; clearInk must be called to empty the overlay.
		return true;
	}
}
