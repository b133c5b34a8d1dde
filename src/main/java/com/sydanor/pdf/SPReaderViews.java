/*
 * Hosts a document viewer (SPView) inside an inflated RelativeLayout, with a top toolbar, a bottom
 * bar with a page slider and page number, two popup menus, and overlays for annotations, form
 * fields, handwriting, bookmarks and signing. Touches on the viewer pass through
 * GestureOnTouchListener to a GestureDetector. Its single-tap handler either places a pending
 * annotation, opens a form-field editor or signature menu, starts moving a text annotation, or
 * toggles the toolbars. Each overlay is added to mLayout and held in a field that finish listeners
 * or onBackPressed clear. Signing checks a key read from assets, then shows SPSignDocViews with an
 * Intent that carries request code 1001 (new rectangle) or 1002 (existing field);
 * onExecuteSignResult uses that code to write the signature.
 */
package com.sydanor.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.sydanor.pdf.annotation.SPAnnotationsView;
import com.sydanor.pdf.combobox.SPFieldComboBoxView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFieldInfo;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.edittext.SPFieldFromEditView;
import com.sydanor.pdf.viewer.SPView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Root view of the reader: it owns the document, the viewer created by showDocument, every overlay
 * view, and the tap mode that decides what a single tap does.
 */
public class SPReaderViews extends ViewGroup implements
		GestureDetector.OnGestureListener, View.OnClickListener {
	
	/**
	 * While the mode is anything but IDLE, the next accepted single tap on a page creates an
	 * annotation; handleAddAnnotation returns to IDLE once one is placed.
	 */
	enum AcceptMode {
		IDLE,
		SIGN,
		TEXT,			// Put a text annotation on the page 
		FREETEXT,		// Put a free text annotation on the page
	}
	
	private static final String LOG_TAG = "SPReaderViews";
	
	private Context mContext;
	private SPDocument mDoc;
	private SPView mView;
	
	private boolean mButtonsVisible = false;
	/**
	 * Event time of the last single tap that was accepted; onSingleTapUp ignores taps that come
	 * less than 500 ms after it.
	 */
	private long mLastTapupEventTime = 0;
	
	private GestureDetector mGestureDetector;
	
	private RelativeLayout mLayout;						//主布局视图
	private ViewAnimator mTopBarSwitcher;				//标题工具栏
	private ViewAnimator mLowerSwitcher;				//文档底部显示的视图
	private SeekBar mPageSlider;						//滑动跳转页视图
	private TextView mPageNumberView;					//文档自身信息（页码信息）
	/**
	 * Slider steps per page: progress = page * mPageSliderRes, and the page is recovered by
	 * rounding progress / mPageSliderRes.
	 */
	private int mPageSliderRes;
	private SPFieldFromEditView mFieldFormEdtView;				// 可编辑表单框视图
	private SPFieldComboBoxView mFieldComboBoxView;				// 下拉表单框视图
	private SPHandwritingViews mHandwritingView;
	private SPSignDocViews mSignViews;							// 签名视图
	private SPBookMarkView mBookMarkView;
	private ListView mSignPopupMenu;
	private ListView mAnnotPopupMenu;
	private AlertDialog.Builder mSignatureReportBuilder;		// 弹出对话框
	private AcceptMode mAcceptMode = AcceptMode.IDLE;
	/**
	 * Widget of an unsigned signature field whose signing is in progress; onExecuteSignResult
	 * reads it back for request code 1002.
	 */
	private SPAnnotation mLastSignField;
	/**
	 * Drag overlay for moving a text annotation; null when none is shown, and cleared whenever it
	 * is removed from mLayout.
	 */
	private View mMoveAnnot;
	private SPAnnotationsView mAnnotsView;
	/**
	 * Rectangle-drawing overlay for a new signature area; while it is non-null, OnBtnSignDocument
	 * does nothing.
	 */
	private View mAddSignView;
	
	public SPReaderViews(Context context, SPDocument doc) {
		super(context);
		mContext = context;
		mDoc = doc;
		
		mGestureDetector = new GestureDetector(context, this);
		createUiViews();
	}
	
	/**
	 * Returning false does not stop the detector from reporting onSingleTapUp and onScroll for the
	 * same gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Any scroll of the page hides the toolbars and both popup menus; returning false leaves the
	 * event unconsumed.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		hideToolBar();
		if(mSignPopupMenu.getVisibility() == VISIBLE){
			mSignPopupMenu.setVisibility(INVISIBLE);
		}
		if(mAnnotPopupMenu.getVisibility() == VISIBLE){
			mAnnotPopupMenu.setVisibility(INVISIBLE);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		// Starts as true so that a tap rejected by the 500 ms check is still reported as handled.
		boolean handled = true;
		if (e.getEventTime() - mLastTapupEventTime >= 500) {

			// hide any open popup menu
			if (mSignPopupMenu.getVisibility() == VISIBLE) {
				mSignPopupMenu.setVisibility(INVISIBLE);
			}
			if (mAnnotPopupMenu.getVisibility() == VISIBLE) {
				mAnnotPopupMenu.setVisibility(INVISIBLE);
			}
			// Only accepted taps update the timestamp, so a burst of quick taps is measured from
			// the first one.
			mLastTapupEventTime = e.getEventTime();
			
			PointF pt = new PointF(e.getX(), e.getY());
			// A pending annotation placement takes priority over hit-testing what lies under the
			// finger.
			if (!handleAddAnnotation(pt)) {
				handled = false;
				SPAnnotation annot = mView.annotationOnTouch(pt);
				if (annot != null) {
					// See if it is a field
					if (annot.getType() == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal()) {
						
						handled = invokeFormFieldCheck(e.getX(), e.getY(), annot);
					}
					else{
						
						handled = handleMoveAnnotation(annot);
					}
				}
				// A tap that nothing used toggles the toolbars; it is then still reported as not
				// handled.
				if (!handled) {
					if (mButtonsVisible){
						hideToolBar();
					}
					else{
						showToolBar();
					}
					handled = false;
				}
			}
		}
		return handled;
		
	}

	/**
	 * Returns true only when an annotation view was created and the mode was reset; a tap outside
	 * every page shows a toast and keeps the mode, so the user can tap again.
	 */
	public boolean handleAddAnnotation(PointF pt) {
		
		boolean handled = false;
		
		// Are we waiting to put a text annotation?
		if (mAcceptMode != AcceptMode.IDLE) {
			// Stops any fling that is running, so the page does not keep moving under the point
			// where the tap landed.
			mView.stopVelocity();
			int pageNum = mView.pageIndexFromPoint(pt);
			if (pageNum >= 0){
				if (mAcceptMode == AcceptMode.FREETEXT){
					mAnnotsView = new SPAnnotationsView(
							mContext,
							mView, 
							SPAnnotationsView.CommentsType.FreeText, 
							pageNum, 
							pt);
				}
				else if (mAcceptMode == AcceptMode.TEXT){
					mAnnotsView = new SPAnnotationsView(
							mContext,
							mView, 
							SPAnnotationsView.CommentsType.Text, 
							pageNum, 
							pt);
				}
				
				// The finish listener removes the view from mLayout and clears the field, which
				// keeps onBackPressed from finding a stale view.
				mAnnotsView.setOnFinishedListener(
					new SPAnnotationsView.OnFinishedListener(){
						@Override
						public void OnFinished(View v) {
							mLayout.removeView(v);
							mAnnotsView = null;
						}
					}
				);
				mLayout.addView(mAnnotsView);
				mAcceptMode = AcceptMode.IDLE;
				handled = true;
				
			}else{
				Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "add_comment_error"),Toast.LENGTH_SHORT).show();
			}
		}
		return handled;
	}
	
	/**
	 * Only FREE_TEXT and TEXT annotations get a drag overlay and the edit/delete popup; other
	 * types return false, and the tap then toggles the toolbars.
	 */
	public boolean handleMoveAnnotation(SPAnnotation annot){
		boolean handled = false;
		SPRect rect = annot.getRect();
		long type = annot.getType();
		if (type == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()
				|| type == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal() ){
			mView.stopVelocity();
			final float[] lt = new float[2];
			final float[] rb = new float[2];
			// The page-space upper-left corner is (llx, ury) and the lower-right is (urx, lly);
			// both are converted into viewer coordinates on the annotation's page.
			lt[0] = rect.llx;
			lt[1] = rect.ury;
			rb[0] = rect.urx;
			rb[1] = rect.lly;
			final int pageIndex = annot.getPageIndex();
			mView.coordinateUserToView(pageIndex, lt);
			mView.coordinateUserToView(pageIndex, rb);
			// Page bounds in viewer coordinates, used during a drag to keep the moved rectangle on
			// its page.
			final RectF pageBounds = mView.getPageViewBounds(pageIndex);
			mMoveAnnot = new View(mContext) {
				Paint strokePaint = strokePaintFn();
				// Subtracting the viewer's scroll gives coordinates in mLayout, where this overlay
				// draws and receives touches.
				RectF rc = new RectF(
						lt[0] - mView.getScrollX(),
						lt[1] - mView.getScrollY(),
						rb[0] - mView.getScrollX(),
						rb[1] - mView.getScrollY());
				// Finger position at ACTION_DOWN; the drag offset is measured from here and
				// applied to the original rc, not built up step by step.
				PointF mStartPoint = new PointF();
				boolean mMoved = false;
				boolean mDown = false;
				RectF mNewRC = new RectF();
				
				Paint strokePaintFn() {
					Paint s = new Paint();
					s.setAntiAlias(true);
					s.setDither(true);
					s.setStyle(Paint.Style.STROKE);
					s.setStrokeWidth(1);
					s.setColor(Color.BLUE);
					return s;
				}
				
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					super.onTouchEvent(event);
					performClick();
					float x = event.getX();
					float y = event.getY();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						mAnnotPopupMenu.setVisibility(View.INVISIBLE);
						// A touch outside the annotation's rectangle removes the overlay and
						// leaves the annotation in place; a touch inside starts a drag.
						if (rc.contains(x, y)) {
							mStartPoint.set(x, y);
							mDown = true;
						} else {
							mLayout.removeView(mMoveAnnot);
							mMoveAnnot = null;
						}
						break;
					case MotionEvent.ACTION_UP:
						// Changes are committed only after a real drag; a tap inside the rectangle
						// with no movement leaves the overlay showing.
						if(mMoved && mDown){
							mMoved = false;
							mDown = false;
							rc.left = mNewRC.left;
							rc.top = mNewRC.top;
							rc.right = mNewRC.right;
							rc.bottom = mNewRC.bottom;
							mView.coordinateViewToUser(pageIndex, mNewRC);
							SPAnnotation ap = (SPAnnotation) getTag();
							// The converted view edges are put in the same left, bottom, right,
							// top pattern that built lt and rb from the page rectangle.
							float[] newRect = {mNewRC.left, mNewRC.bottom, mNewRC.right, mNewRC.top};
							ap.setRect(newRect);
							// Re-renders the page so the annotation appears at its new place
							// before the overlay goes away.
							mDoc.refreshPage(pageIndex, false);
							mView.refresh(pageIndex);
							mLayout.removeView(mMoveAnnot);
							mMoveAnnot = null;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						mMoved = true;
						// Example: rc.left = 100, start x = 120, current x = 90 gives l = 70; if
						// the page's left edge in overlay coordinates is 80, l becomes 80 and r =
						// 80 + rc.width(), so the size never changes.
						float l = rc.left + x - mStartPoint.x;
						float t = rc.top + y - mStartPoint.y;
						float r = rc.right + x - mStartPoint.x;
						float b = rc.bottom + y - mStartPoint.y;
						if (l < pageBounds.left - mView.getScrollX()) {
							l = pageBounds.left - mView.getScrollX();
							r = l + rc.width();
						}
						if (r > pageBounds.right - mView.getScrollX()) {
							r = pageBounds.right - mView.getScrollX();
							l = r - rc.width();
						}
						if (t < pageBounds.top - mView.getScrollY()) {
							t = pageBounds.top - mView.getScrollY();
							b = t + rc.height();
						}
						if (b > pageBounds.bottom - mView.getScrollY()) {
							b = pageBounds.bottom - mView.getScrollY();
							t = b - rc.height();
						}
						// mNewRC holds the clamped candidate, drawn in onDraw beside the original
						// until ACTION_UP.
						mNewRC.set(l, t, r, b);
						invalidate();
					}
					// Consuming every event keeps the overlay receiving the MOVE and UP events of
					// a gesture that started on it.
					return true;
				}
				
				@Override
				public boolean performClick() {
					return super.performClick();
				}

				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					// The original rectangle stays drawn with corner dots; the moved candidate is
					// drawn as well only while a drag is under way.
					canvas.drawRect(rc, strokePaint);
					canvas.drawCircle(rc.left, rc.top, 3, strokePaint);
					canvas.drawCircle(rc.left, rc.bottom, 3, strokePaint);
					canvas.drawCircle(rc.right, rc.top, 3, strokePaint);
					canvas.drawCircle(rc.right, rc.bottom, 3, strokePaint);
					if (mMoved) {
						canvas.drawRect(mNewRC, strokePaint);
						canvas.drawCircle(mNewRC.left, mNewRC.top, 3, strokePaint);
						canvas.drawCircle(mNewRC.left, mNewRC.bottom, 3, strokePaint);
						canvas.drawCircle(mNewRC.right, mNewRC.top, 3, strokePaint);
						canvas.drawCircle(mNewRC.right, mNewRC.bottom, 3, strokePaint);
					}
				}			
			};
			// The tag carries the annotation to ACTION_UP, which casts it back to set the new
			// rectangle.
			mMoveAnnot.setTag(annot);
			mLayout.addView(mMoveAnnot);
			mAnnotPopupMenu.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAnnotPopupMenu.getLayoutParams();
			// The popup is placed 20 px left of the rectangle's horizontal centre and 2 px below
			// its bottom edge; for lt[0] = 100, rb[0] = 300 and no scroll, the left margin is 180.
			params.setMargins((int)lt[0] + (int)(rb[0] - lt[0])/2 - 20 - mView.getScrollX(), (int)rb[1] - mView.getScrollY() + 2, 0, 0);
			mAnnotPopupMenu.setLayoutParams(params);
			// The popup's tag gives onAnnotItemClickListener the annotation to edit or delete.
			mAnnotPopupMenu.setTag(annot);
			mAnnotPopupMenu.bringToFront();
			handled = true;
		}
		return handled;
	}

	/**
	 * Feeds each touch on the viewer to the gesture detector; returning false lets the viewer's
	 * own touch handling run on the same event afterwards.
	 */
	private class GestureOnTouchListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.performClick();
			mGestureDetector.onTouchEvent(event);
			return false;
		}
	}
	
	/**
	 * Returns true when the tap opened the signature popup, the signing view, the text field
	 * editor or the combo box list. Read-only and other fields return false.
	 */
	public boolean invokeFormFieldCheck(float x, float y ,SPAnnotation widget){
		// Read-only fields return false before any editor is opened, so the tap falls through to
		// the toolbar toggle.
		Log.d(LOG_TAG, "invokeFormFieldCheck(): called");
		final SPField formField = widget.getAssociatedField();
		if (formField != null){
			if (formField.isReadOnly())
				return false;
			
			// Invoke the action on the form field depending on the type
			if (formField.getType() == SPFields.FieldType.SIGNATURE.ordinal()) {
				// A field that already has a signature only gets the verify/delete popup at the
				// tap point; the widget is put in the tag for onItemClickListener.
				SPSignature sig = formField.getSignature();
				if(sig != null)
				{
					mSignPopupMenu.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSignPopupMenu.getLayoutParams();
					params.setMargins((int)x, (int)y, 0, 0);
					mSignPopupMenu.setLayoutParams(params);
					mSignPopupMenu.setTag(widget);
					return true;
				}
				mLastSignField = widget;
				
				// An unsigned signature field is signed in place: the asset key must load and pass
				// the document's password check before the signing view opens.
				String keyfile = "pdfsign.pfx";
				byte[] keyByte = getCert(keyfile);
				if (keyByte == null) {
					return false;
				} else {
					String user = mDoc.verifyCertByePassword(keyByte, getCertPassword());
					long vResult = mDoc.getVerifyResult();
					// A nonzero verify result stops the flow with a dialog; result 1 and every
					// other nonzero value get different messages.
					if (vResult != 0) {
						AlertDialog report = mSignatureReportBuilder.create();
						report.setTitle("安全性验证");
						if (vResult == 1) {
							report.setMessage("未找到数字证书，请您检查是否安装数字证书");
						} else {
							report.setMessage("证书口令错误，请您重新操作");
						}
						report.show();
						return false;
					}
					
					Intent intent = new Intent();	
					intent.putExtra("KeyFile", keyfile);
					// The field's own rectangle and page go in the Intent, and request code 1002
					// marks it as an existing field for onExecuteSignResult.
					SPRect rc = mLastSignField.getRect();
					float[] rect = { rc.llx, rc.lly, rc.urx, rc.ury };
					intent.putExtra("SignRect", rect);
					intent.putExtra("SignPage", mLastSignField.getPageIndex());
					intent.putExtra("SignName", user);
					intent.putExtra("RequestCode", 1002);
					
					mSignViews = new SPSignDocViews(mContext, mView, this, intent);
					mLayout.addView(mSignViews);
					
					return true;
				}
			} else if (formField.getType() == SPFields.FieldType.TEXT.ordinal()) {
				// Text and combo box fields get an editor view over the page; any other field type
				// falls through and returns false.
				mFieldFormEdtView = new SPFieldFromEditView(mContext, mView, mDoc, formField);
				mLayout.addView(mFieldFormEdtView);
				return true;
			} else if (formField.getType() == SPFields.FieldType.COMBOX.ordinal()) {
				mFieldComboBoxView = new SPFieldComboBoxView(mContext, mView, mDoc, formField);
				mLayout.addView(mFieldComboBoxView);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The single child fills this group's bounds, in the group's own coordinates.
		mLayout.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The inflated layout is measured as large as this group at most, and super.onMeasure then
		// sizes this group from the given specs.
		int x = MeasureSpec.getSize(widthMeasureSpec);
		int y = MeasureSpec.getSize(heightMeasureSpec);
		mLayout.measure(
			MeasureSpec.makeMeasureSpec(x, MeasureSpec.AT_MOST), 
			MeasureSpec.makeMeasureSpec(y, MeasureSpec.AT_MOST)
		);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}

	/**
	 * Verifies a signature off the UI thread and shows the outcome in a dialog built from the
	 * shared builder.
	 */
	public void onVerifySignature(SPSignature sign)
	{
		AsyncTask <Void,Void,String> checkSignature= new AsyncTask <Void,Void,String>()
		{
			// Stays -1 when the subfilter is not adbe.pkcs7.detached, so no verification runs and
			// the dialog has no icon.
			long mResult = -1;
			@Override
			protected String doInBackground(Void... params) {
				String subfilter = sign.getSubFilter();
				String info1 = mContext.getString(SPResource.getIdByName(mContext, "string", "sign_verify_1"));
				String info2 = mContext.getString(SPResource.getIdByName(mContext, "string", "sign_verify_2"));
				if(!subfilter.equalsIgnoreCase("adbe.pkcs7.detached"))
				{
					return new StringBuilder(info1).append(subfilter).append(info2).toString();				
				}
				mResult = sign.signVerify(mDoc.getFileName());
				
				String info3 = mContext.getString(SPResource.getIdByName(mContext, "string", "sign_verify_3"));
				String info4 = mContext.getString(SPResource.getIdByName(mContext, "string", "sign_verify_4"));
				String info5 = mContext.getString(SPResource.getIdByName(mContext, "string", "sign_verify_5"));
				// Result 1 reports the signer's certificate CN; any other result gets the generic
				// message, and only 0 also gets the invalid icon.
				if(mResult == 1){
					return new StringBuilder(info3).append(sign.getVerifiedCertCN()).append(info4).toString();
				}
				else{
					return info5;
				}
			}
			// Runs on the UI thread after doInBackground, so the dialog is created and shown
			// there.
			protected void onPostExecute(String result)
			{
				AlertDialog report = mSignatureReportBuilder.create();				
				report.setMessage(result);
				if(mResult == 1){
					report.setIcon(SPResource.getIdByName(mContext, "drawable", "sigvalid"));
				}
				else if(mResult == 0){
					report.setIcon(SPResource.getIdByName(mContext, "drawable", "siginvalid"));
				}
				report.show();
			}
		};
		checkSignature.execute(); 
	}
	
	
	private void createUiViews(){
		// One builder with a title and an OK button that only dismisses; other dialogs in this
		// class are created from it and change its title, message and buttons.
		mSignatureReportBuilder = new AlertDialog.Builder(mContext);
		mSignatureReportBuilder.setTitle(
			mContext.getResources().getString(
				SPResource.getIdByName(mContext, "string", "sign_verify_info")
			)
		);
		mSignatureReportBuilder.setPositiveButton(
			SPResource.getIdByName(mContext, "string", "ok"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.dismiss();
				}
		});
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		int viewId = SPResource.getIdByName(mContext, "layout", "sp_reader_views");
		// Inflated without attaching, then added as this group's only child at the end of the
		// method.
		View v = inflater.inflate(viewId, this, false);
		mLayout = (RelativeLayout) v;
		mLayout.setBackgroundColor(Color.BLACK);		
		mTopBarSwitcher = (ViewAnimator)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "switcher"));
		mTopBarSwitcher.setVisibility(INVISIBLE);
		mLowerSwitcher = (ViewAnimator)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "lowerSwitcher"));
		mLowerSwitcher.setVisibility(INVISIBLE);
		mPageSlider = (SeekBar)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "pageSlider"));
		mPageSlider.setVisibility(INVISIBLE);
		// Example: 3 pages gives smax 2, resolution (10 + 1) / 2 * 2 = 10 and max 20; 20 pages
		// gives smax 19, resolution 2 and max 38; 1 page gives resolution 20 and max 0.
		int smax = Math.max((int)mDoc.getPages().getCount() - 1, 1);
		mPageSliderRes = ((10 + smax - 1) / smax) * 2;
		mPageSlider.setMax((int)(mDoc.getPages().getCount() - 1) * mPageSliderRes);
		mPageSlider.setOnSeekBarChangeListener(onSeekBarChangeListener);
		mPageNumberView = (TextView)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "pageNumber"));
		mPageNumberView.setVisibility(INVISIBLE);
		
		ImageButton handwritingButton = (ImageButton) mLayout.findViewById(SPResource.getIdByName(mContext, "id", "writeAnnot"));
		handwritingButton.setOnClickListener(this);
		ImageButton textButton = (ImageButton) mLayout.findViewById(SPResource.getIdByName(mContext, "id", "textAnnot"));
		textButton.setOnClickListener(this);
		ImageButton freeTextButton = (ImageButton) mLayout.findViewById(SPResource.getIdByName(mContext, "id", "freetextAnnot"));
		freeTextButton.setOnClickListener(this);
		ImageButton signButton = (ImageButton) mLayout.findViewById(SPResource.getIdByName(mContext, "id", "signButton"));
		signButton.setOnClickListener(this);
		ImageButton bookMarkBtn = (ImageButton) mLayout.findViewById(SPResource.getIdByName(mContext, "id", "bookMarkBtn"));
		bookMarkBtn.setOnClickListener(this);
		
		// The popup menus are added after inflation, so they are drawn above the inflated
		// toolbars; both start hidden and are positioned by setting margins.
		mSignPopupMenu = new ListView(mContext);
		SPSignAdapter adapter = new SPSignAdapter(mContext);
		mSignPopupMenu.setAdapter(adapter);
		mSignPopupMenu.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mSignPopupMenu.setVisibility(View.INVISIBLE);
		mSignPopupMenu.setOnItemClickListener(onItemClickListener);
		mSignPopupMenu.setDivider(null);	
		mLayout.addView(mSignPopupMenu);
		
		mAnnotPopupMenu = new ListView(mContext);
		SPAnnotsAdapter apadapter = new SPAnnotsAdapter(mContext);
		mAnnotPopupMenu.setAdapter(apadapter);
		mAnnotPopupMenu.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mAnnotPopupMenu.setVisibility(View.INVISIBLE);
		mAnnotPopupMenu.setOnItemClickListener(onAnnotItemClickListener);
		mAnnotPopupMenu.setDivider(null);	
		mLayout.addView(mAnnotPopupMenu);
		
		setBackgroundColor(Color.GREEN);
		addView(mLayout);
	}
	
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Rounds to the nearest page: with resolution 10, progress 14 gives (14 + 5) / 10 =
			// page 1.
			mView.goToPage((seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only the label follows the thumb while it moves; the viewer changes page only when
			// tracking stops.
			updatePageNumView((progress + mPageSliderRes / 2) / mPageSliderRes);
		}
	};
	
	/**
	 * Handles the signature popup: item 0 verifies the tapped signature and item 1 deletes it
	 * after confirmation; the widget comes from the list's tag.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
			adapterView.setVisibility(View.INVISIBLE);
			if (position == 0) {
				Toast.makeText(adapterView.getContext(), SPResource.getIdByName(mContext, "string", "sign_verifying"),Toast.LENGTH_SHORT).show();
				SPAnnotation widget = (SPAnnotation) adapterView.getTag();
				final SPField sigField = widget.getAssociatedField();
				SPSignature sign = sigField.getSignature();
				onVerifySignature(sign);
			} else if (position == 1) {
				final SPAnnotation widget = (SPAnnotation) adapterView.getTag();
				final SPField sigField = widget.getAssociatedField();

			    // One listener serves both dialog buttons; only the positive button deletes, and
			    // the negative one just closes the dialog.
			    DialogInterface.OnClickListener listener =
			            new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            if (which == DialogInterface.BUTTON_POSITIVE) {				            	
			            	// The page index is read before delete(), so it is not taken from a
			            	// deleted field.
			            	int pageIndex = sigField.getPageIndex();
							sigField.delete();
							widget.delete();
							
							if(pageIndex >= 0){
								// The list of unsigned-field rectangles is rebuilt before the
								// viewer redraws its unsigned-field markers for the page.
								mDoc.getFields().getUnsignedFieldsRects(true);
								mView.refreshUnsignedRect(pageIndex);
								mDoc.refreshPage(pageIndex, false);
								mView.refresh(pageIndex);		
							}
			            }
			        }   
			    };
			    AlertDialog alert = mSignatureReportBuilder.create();
			    alert.setTitle("iStylePDF");
			    alert.setMessage("您确定是否需要删除该数字签名？");
			    // These buttons replace the builder's single OK button for this dialog only.
			    alert.setButton(
			    	DialogInterface.BUTTON_POSITIVE,
			    	mContext.getResources().getString(SPResource.getIdByName(mContext, "string", "ok")),
			    	listener
			    );
			    alert.setButton(
			    	DialogInterface.BUTTON_NEGATIVE,
			    	mContext.getResources().getString(SPResource.getIdByName(mContext, "string", "cancel")),
			    	listener
			    );
			    alert.show(); 				
			}
		}
	};
		
	/**
	 * Handles the annotation popup: item 0 opens the annotation for editing and item 1 deletes it;
	 * either way any drag overlay is removed.
	 */
	private final AdapterView.OnItemClickListener onAnnotItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
			adapterView.setVisibility(View.INVISIBLE);
			if (position == 0) {
				SPAnnotation annot = (SPAnnotation)adapterView.getTag();
				int pageIndex = annot.getPageIndex();
				if(mMoveAnnot != null){
					mLayout.removeView(mMoveAnnot);
					mMoveAnnot = null;
				}
				long type = annot.getType();
				if (type == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) {					
					// A null point is passed because the view edits the existing annotation given
					// by setEditAnnotation rather than placing a new one.
					mAnnotsView = new SPAnnotationsView(
						adapterView.getContext(), 
						mView, 
						SPAnnotationsView.CommentsType.Text, 
						pageIndex, 
						null);
				}
				else if (type == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()) {
					mAnnotsView = new SPAnnotationsView(
						adapterView.getContext(), 
						mView, 
						SPAnnotationsView.CommentsType.FreeText, 
						pageIndex, 
						null);
				}
				if(mAnnotsView != null){
					mAnnotsView.setEditState(true);
					mAnnotsView.setEditAnnotation(annot);
					mAnnotsView.setOnFinishedListener(
						new SPAnnotationsView.OnFinishedListener(){
							@Override
							public void OnFinished(View v) {
								mLayout.removeView(v);
								mAnnotsView = null;
							}
						}
					);
					mLayout.addView(mAnnotsView);
				}
			} 
			else if (position == 1) {
				final SPAnnotation annot = (SPAnnotation)adapterView.getTag();
				int pageIndex = annot.getPageIndex();
				// The page index is taken before delete() and used to re-render the page without
				// the annotation.
				annot.delete();
				mDoc.refreshPage(pageIndex, false);
				mView.refresh(pageIndex);	
				if(mMoveAnnot != null){
					mLayout.removeView(mMoveAnnot);
					mMoveAnnot = null;
				}
			}
		}
	};			

	/**
	 * Adds a handwriting overlay above the page; its OK callback removes it and clears the field.
	 */
	public void OnHandwritingBtnClick(View v) {
		hideToolBar();
		mHandwritingView = new SPHandwritingViews(mContext, mView);
		mLayout.addView(mHandwritingView);
		Toast.makeText(v.getContext(), SPResource.getIdByName(mContext, "string", "comment_tip"),Toast.LENGTH_SHORT).show();
		mHandwritingView.setOnClickOkListener(new SPHandwritingViews.OnClickOkListener() {
			public void onClickOk() {
				mLayout.removeView(mHandwritingView);
				mHandwritingView = null;
			}
		});
	}
	
	/**
	 * Opens the bookmark view only when the document has bookmarks; otherwise only a toast
	 * appears.
	 */
	public void OnBookMarkBtnClick(View v) {
		SPBookmark bookmark = mDoc.getBookmarks();
		if(bookmark != null)
		{
			hideToolBar();
			mBookMarkView = new SPBookMarkView(mContext, mDoc, mView);
			mLayout.addView(mBookMarkView);
			mBookMarkView.setOnFinishedListener(
				new SPBookMarkView.OnFinishedListener(){
					public void OnFinished(View v) {
						mLayout.removeView(mBookMarkView);
						mBookMarkView = null;
					}
				}
			);
		}
		else {
			Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "doc_no_bookmark"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Arms TEXT mode; the next accepted tap on a page places the annotation through
	 * handleAddAnnotation.
	 */
	public void OnTextButtonClick(View v) {
		Log.d(LOG_TAG, "OnTextButtonClick(): called");
		mAcceptMode = AcceptMode.TEXT;
		Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "comment_pos"), Toast.LENGTH_SHORT).show();
		hideToolBar();
	}
	
	public void OnFreeTextButtonClick(View v) {
		Log.d(LOG_TAG, "OnFreeTextButtonClick(): called");
		mAcceptMode = AcceptMode.FREETEXT;
		Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "text_comment_pos"), Toast.LENGTH_SHORT).show();
		hideToolBar();
	}
	
	
	/**
	 * Adds a full-layout overlay on which the user drags out a signature rectangle; repeated
	 * presses while it is shown do nothing.
	 */
	public void OnBtnSignDocument(View view) {
		if(mAddSignView == null)
		{
			Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "sign_rect_sel"), Toast.LENGTH_SHORT).show();
			mAddSignView = new View(mContext) {
				PointF mStartPt = new PointF();
				PointF mEndPt = new PointF();
				boolean mDrawing = false;
				Paint mStrokePaint = strokePaint();

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					super.onTouchEvent(event);
					performClick();
					
					float x = event.getX();
					float y = event.getY();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						mStartPt.set(x, y);
						mEndPt.set(x, y);
						mDrawing = true;
						break;

					case MotionEvent.ACTION_UP:
						mEndPt.set(x, y);
						mDrawing = false;						
						// The overlay is removed only when invokeSignDoc accepts the rectangle, so
						// after a rejected one the user can draw again at once.
						if(invokeSignDoc(mStartPt, mEndPt))
						{
							mLayout.removeView(mAddSignView);
							mAddSignView = null;
						}						 
						break;

					case MotionEvent.ACTION_MOVE:
						mEndPt.set(x, y);
						invalidate();
					}
					return true;
				}

				@Override
				public boolean performClick() {
					return super.performClick();
				}
				
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					if (mDrawing) {
						// Corners are ordered so the preview draws whichever way the drag went.
						float l, t, r, b;
						if (mStartPt.x > mEndPt.x) {
							l = mEndPt.x;
							r = mStartPt.x;
						}
						else {
							l = mStartPt.x;
							r = mEndPt.x;
						}
						if (mStartPt.y > mEndPt.y) {
							b = mStartPt.y;
							t = mEndPt.y;
						}
						else {
							t = mStartPt.y;
							b = mEndPt.y;
						}
						canvas.drawRect(l, t, r, b, mStrokePaint);
					}
				}
				private Paint strokePaint() {
					Paint strokePaint = new Paint();
					strokePaint.setAntiAlias(true);
					strokePaint.setDither(true);
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setStrokeWidth(1);
					strokePaint.setColor(Color.BLUE);
					return strokePaint;
				}
			};

			mLayout.addView(mAddSignView);
			hideToolBar();
		}
	}

	
	/**
	 * The signing key's password is a setting of the app (string sign_key_password). It is read
	 * here where it is used and is never put in the sign intent.
	 */
	String getCertPassword() {
		return mContext.getString(SPResource.getIdByName(mContext, "string", "sign_key_password"));
	}

	/**
	 * Loads a whole asset into a byte array sized from available(); returns null if the asset
	 * cannot be opened or read.
	 */
	byte[] getCert(String key) {
		byte[] cert = null;
		try (InputStream ins = mContext.getAssets().open(key)) {
		    if (ins != null) {
		    	int len = ins.available();
		    	cert = new byte[len];
		    	new DataInputStream(ins).readFully(cert);
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return cert;
	}
	
	/**
	 * Returns false when the drag started off any page, when the rectangle is under 10 page units
	 * on a side, or when the key fails to load or verify; true means the signing view was opened.
	 */
	public boolean invokeSignDoc(PointF startPoint ,PointF endPoint) {
		boolean bNormal = true;					//标记选择签名区域是否正确
		// The page is chosen from the start point alone, and the end point is converted in that
		// same page's coordinates.
		int pageIndex = mView.pageIndexFromPoint(startPoint);
		if(pageIndex < 0){
			bNormal = false;
		}else{
			mView.coordinateViewToUser(pageIndex, startPoint);
			mView.coordinateViewToUser(pageIndex, endPoint);
			float tmp = 0;
			// The corners are swapped into min/max order: start (200, 500) and end (150, 520)
			// become x 150 to 200 and y 500 to 520, width 50 and height 20, which passes the size
			// check.
			if (startPoint.x > endPoint.x) {
				tmp = startPoint.x;
				startPoint.x = endPoint.x;
				endPoint.x = tmp;
			}
			if (startPoint.y > endPoint.y) {
				tmp = startPoint.y;
				startPoint.y = endPoint.y;
				endPoint.y = tmp;
			}
			if (endPoint.x - startPoint.x < 10 || endPoint.y - startPoint.y < 10) {
				bNormal = false;
				Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "sign_rect_small"), Toast.LENGTH_SHORT).show();
			} else {
				// 密钥
				
				String keyfile = "pdfsign.pfx";
				byte[] keyByte = getCert(keyfile);
				if (keyByte == null) {
					bNormal = false;
				} else {
					String user = mDoc.verifyCertByePassword(keyByte, getCertPassword());
					long vResult = mDoc.getVerifyResult();
					if (vResult != 0) {
						bNormal = false;
						AlertDialog report = mSignatureReportBuilder.create();
						report.setTitle("安全性验证");
						if (vResult == 1) {
							report.setMessage("未找到数字证书，请您检查是否安装数字证书");
						} else {
							report.setMessage("证书口令错误，请您重新操作");
						}
						report.show();
					} else {
						Intent intent = new Intent();	
						intent.putExtra("KeyFile", keyfile);
						// The Intent holds the page-space rectangle; request code 1001 tells
						// onExecuteSignResult to create a new signature field.
						float[] rect = { startPoint.x, startPoint.y, endPoint.x, endPoint.y };
						intent.putExtra("SignRect", rect);
						intent.putExtra("SignPage", pageIndex);
						intent.putExtra("SignName", user);
						intent.putExtra("RequestCode", 1001);
						
						mSignViews = new SPSignDocViews(mContext, mView, this, intent);
						mLayout.addView(mSignViews);
					}
				}
			}
		}
		return bNormal;
	}	
	
	public void Btn1_Test(View view){	
	}
	
	public void Btnok_Test(View view){
		
	}
	/**
	 * Sets a field from the value map, then re-renders and locks it read-only. The field named
	 * sgyh, when its value is longer than a nonzero maxlen, has its text put on a new page and a
	 * short reference put in its place.
	 */
	void expandTextField(SPField field, String name, Map<String, String> fieldValue) {
		int pageIndex = field.getPageIndex();
		String val = fieldValue.get(name);
		if (name.equalsIgnoreCase("sgyh")) {
			SPFieldInfo info = field.getFieldInfo();
			if (info.mMaxlen != 0 && val.length() > info.mMaxlen) {
				// Add blank page
				int pageCount = (int)mDoc.getPages().getCount();
				mDoc.insertBlankPage(595.0f, 842.0f, 0, -1);
				mView.reLoadView();
				// The slider max and resolution are recomputed with the same formula as
				// createUiViews, now that the page count has changed.
				int smax = Math.max((int)mDoc.getPages().getCount() - 1, 1);
				mPageSliderRes = ((10 + smax - 1) / smax) * 2;
				mPageSlider.setMax((int)(mDoc.getPages().getCount() - 1) * mPageSliderRes);

				// Add text
				String da = field.getDefaultAppearance();
				addTextField(pageCount, da, "附页1", val, 54, 54, 541, 788);
				val = "见附页1。";
			}
		}
		field.setValue(val);
		mDoc.refreshPage(pageIndex, false);
		mView.refresh(pageIndex);
		field.setReadOnly();
	}
	
	/**
	 * Creates a multiline text field on the given page with the given rectangle and appearance
	 * string, sets its text to the name, a blank line and the value, and locks it read-only.
	 */
	void addTextField(int pageIndex, String da, String name, String value, float x0, float y0, float x1, float y1) {
		SPFields fields = mDoc.getFields();
		SPField textField = fields.createFormField(SPFields.FieldType.TEXT);
		textField.setName(name);
		textField.setDefaultAppearance(da);
		textField.setMulitiline();
		SPPage page = mDoc.getPages().getPage(pageIndex);
		SPAnnotation widget = page.addField(textField);
		float[] rect = {x0, y0, x1, y1};
		widget.setRect(rect);
		textField.setValue(name + ":\n\n" + value);
		textField.setReadOnly();
		mDoc.refreshPage(pageIndex, false);			
		mView.refresh(pageIndex);
	}
	
	void onExecuteAddSignatureField(int pageIndex, float[] pt, 
			String keyfile, String keypwd, 
			String stamptext, String username, 
			float w, float h) {
		SPFields fields = mDoc.getFields();
		SPField sigField = fields.createFormField(SPFields.FieldType.SIGNATURE);
		// Names the field from the existing signature count: with 2 signatures it becomes
		// Signature3.
		sigField.setName("Signature" + (fields.getSignatureCount() + 1));
		SPPage page = mDoc.getPages().getPage(pageIndex);
		SPAnnotation signWidget = page.addField(sigField); 
		signWidget.setRect(pt);

		signWidget.setBlendMode("Multiply");
		// The stamp text's bytes and the width and height from the signing view form the widget's
		// visible appearance before the signature is created.
		signWidget.setFormAppearance(SPAnnotation.Appearance_Type.SIG, w, h, stamptext.getBytes());
		SPSignature sig = sigField.createSignature();
		if (sig != null) {
			sig.setName(username);
			byte[] keyByte = getCert(keyfile);
			// The key is read again from the asset named in the result Intent and used with the
			// password passed in; the signature object is freed after saving.
			sig.signSave("", keyByte, keypwd);
			sig.free();
		}		
		mDoc.refreshPage(pageIndex, false);			
		mView.refresh(pageIndex);		
	}
	
	/**
	 * Only result code 0 writes a signature; for any request or result code, the signing view is
	 * removed at the end.
	 */
	public void onExecuteSignResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			switch (resultCode) {
			case 0:
				Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "sign_saving"), Toast.LENGTH_SHORT).show();
				String keyfile = data.getExtras().getString("KeyFile");
				// The password is read again from the app's settings rather than taken from the
				// result data.
				String keypwd = getCertPassword();
				String stamptext = data.getExtras().getString("SignResult");
				String username = data.getExtras().getString("SignName");
				int pageIndex = data.getExtras().getInt("SignPage");
				float[] pt = data.getExtras().getFloatArray("SignRect");
				float w = data.getExtras().getFloat("FormWidth");
				float h = data.getExtras().getFloat("FormHeight");
				onExecuteAddSignatureField(pageIndex, pt, keyfile, keypwd, stamptext, username, w, h);
				break;
			default:
				break;
			}
		}
		else if (requestCode == 1002){
			switch (resultCode) {
			case 0:
				Toast.makeText(mContext, SPResource.getIdByName(mContext, "string", "sign_saving"), Toast.LENGTH_SHORT).show();
				String keyfile = data.getExtras().getString("KeyFile");
				String keypwd = getCertPassword();
				String stamptext = data.getExtras().getString("SignResult");
				String username = data.getExtras().getString("SignName");
				int pageIndex = data.getExtras().getInt("SignPage");
			
				float w = data.getExtras().getFloat("FormWidth");
				float h = data.getExtras().getFloat("FormHeight");
				
				// Request 1002 signs the field saved in mLastSignField, so its existing rectangle
				// is kept and no SignRect is read.
				SPField sigField = mLastSignField.getAssociatedField();
				mLastSignField.setBlendMode("Multiply");
				mLastSignField.setFormAppearance(SPAnnotation.Appearance_Type.SIG, w, h, stamptext.getBytes());
				SPSignature sig = sigField.createSignature();
				if (sig != null) {
					sig.setName(username);
					byte[] keyByte = getCert(keyfile);
					sig.signSave("", keyByte, keypwd);
					sig.free();
				}
				// The unsigned-field rectangles are rebuilt so the viewer stops marking the field
				// that was just signed.
				mDoc.getFields().getUnsignedFieldsRects(true);
				mDoc.refreshPage(pageIndex, false);			
				mView.refresh(pageIndex);
				mView.refreshUnsignedRect(pageIndex);
			}
		}
		
		if (mSignViews != null) {
			mLayout.removeView(mSignViews);
			mSignViews = null;
		}
	}
	
	private void showToolBar() {
		// The mButtonsVisible guard keeps a second call from restarting the animations.
		if (!mButtonsVisible) {
			mButtonsVisible = true;
			// Update page number text and slider
			int index = mView.getCurrentPage();
			updatePageNumView(index);
			// Setting the progress also fires onProgressChanged, which sets the page label once
			// more for the same page.
			mPageSlider.setProgress(mPageSliderRes * index);
			// The top bar slides down from one bar height above its place; it is made visible when
			// the animation starts so the slide can be seen.
			Animation anim = new TranslateAnimation(0, 0,
					-mTopBarSwitcher.getHeight(), 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {		
					mTopBarSwitcher.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {			
				}
			});
			mTopBarSwitcher.startAnimation(anim);

			anim = new TranslateAnimation(0, 0, mLowerSwitcher.getHeight(), 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {		
					mLowerSwitcher.setVisibility(View.VISIBLE);
					mPageSlider.setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {			
					mPageNumberView.setVisibility(View.VISIBLE);
				}
			});
			mLowerSwitcher.startAnimation(anim);
		}
	}

	private void hideToolBar() {
		if (mButtonsVisible) {
			mButtonsVisible = false;
			// Each bar becomes INVISIBLE only when its slide-out ends; the page number is hidden
			// as soon as its animation starts.
			Animation anim = new TranslateAnimation(0, 0, 0, -mTopBarSwitcher.getHeight());
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						mTopBarSwitcher.setVisibility(INVISIBLE);
					}
				});
				mTopBarSwitcher.startAnimation(anim);

			anim = new TranslateAnimation(0, 0, 0, mLowerSwitcher.getHeight());
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					mPageNumberView.setVisibility(INVISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {		
					mLowerSwitcher.setVisibility(INVISIBLE);
					mPageSlider.setVisibility(INVISIBLE);
				}
			});
			mLowerSwitcher.startAnimation(anim);
		}
	}

	private void updatePageNumView(int index) {
		if( mDoc != null ){
			// Shows a 1-based page number: index 0 of a 12-page document reads 1 / 12.
			mPageNumberView.setText(String.format("%d / %d", index + 1, mDoc.getPages().getCount()));
		}
	}

	/**
	 * Creates the viewer and adds it at index 0 of mLayout so toolbars, popups and overlays draw
	 * above it; returns null when there is no document. It must run before any touch handling,
	 * which uses mView.
	 */
	public SPView showDocument() {
		SPView v = null;
		if (mDoc != null) {
			mView = new SPView(mContext, mDoc);
			LayoutParams params = new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			mLayout.addView(mView, 0, params);
			mView.showDocument();
			mView.setOnTouchListener(new GestureOnTouchListener());
			v = mView;
		}
		return v;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Resource ids are looked up by name at each click and compared with the clicked view's
		// id.
		if(id == SPResource.getIdByName(mContext, "id", "textAnnot")) {
			OnTextButtonClick(v);
		} else if(id == SPResource.getIdByName(mContext, "id", "freetextAnnot")) {
			OnFreeTextButtonClick(v);
		} else if(id == SPResource.getIdByName(mContext, "id", "signButton")) {
			OnBtnSignDocument(v);
		} else if(id == SPResource.getIdByName(mContext, "id", "writeAnnot")) {
			OnHandwritingBtnClick(v);
		} else if(id == SPResource.getIdByName(mContext, "id", "bookMarkBtn")) {
			OnBookMarkBtnClick(v);
		}
	}

	/**
	 * Closes one layer per call in a fixed order: a pending annotation mode first, then
	 * handwriting, bookmarks, annotation editor, signature rectangle, signing view, text field and
	 * combo box. It returns false only when none of them was open.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (mAcceptMode != AcceptMode.IDLE) {
			mAcceptMode = AcceptMode.IDLE;
		} else if (mHandwritingView != null) {
			mLayout.removeView(mHandwritingView);
			mHandwritingView = null;
		} else if(mBookMarkView != null) {
			mLayout.removeView(mBookMarkView);
			mBookMarkView = null;
		}else if(mAnnotsView != null){
			mAcceptMode = AcceptMode.IDLE;
			mLayout.removeView(mAnnotsView);
			mAnnotsView = null;
		} else if (mAddSignView != null){
			mAcceptMode = AcceptMode.IDLE;
			mLayout.removeView(mAddSignView);
			mAddSignView = null;			
		} else if (mSignViews != null) {
			mLayout.removeView(mSignViews);
			mSignViews = null;
		} else if (mFieldFormEdtView != null){
			mLayout.removeView(mFieldFormEdtView);
			mFieldFormEdtView = null;
		} else if (mFieldComboBoxView != null){
			mLayout.removeView(mFieldComboBoxView);
			mFieldComboBoxView = null;
		} else {
			handled = false;
		}
		return handled;
	}
}
