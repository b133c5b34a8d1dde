/*
 * Full-screen dimmed overlay that centres a popup where the user types an annotation's text and,
 * for free-text notes, picks its font colour and size. By default, save creates a new note at the
 * tapped page position. After setEditState(true) and setEditAnnotation, the same form updates or
 * deletes an existing annotation instead. Font colour and size are kept in shared preferences, so
 * the next popup starts with the last choice. Cancel, delete and save report back through the
 * OnFinishedListener, while the colour and size buttons open dialogs and leave the popup open.
 */
package com.sydanor.pdf.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.SPColorPickerDialog;
import com.sydanor.pdf.SPResource;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;

/**
 * 设置注释内容，属性的自定义视图类
 */
public class SPAnnotationsView extends ViewGroup implements View.OnClickListener {
	// 注释类型
	public enum CommentsType {
		Text,
		FreeText
	};
	
	// 点击完成的事件响应接口
	public interface OnFinishedListener {
		void OnFinished(View v);
	}

	// 当前窗口的上下文
	private Context mContext;
	// 注册完成事件的处理句柄
	private OnFinishedListener mOnFinishedListener;
	
	// 注释类型:普通标注或心字型静态文本
	private CommentsType mType;
	
	// 视图类的一个LinearLayout格式布局对象
	private LinearLayout mLayout;
	// 文本编辑框对象
	private EditText mFreeTextEdit;
	// android提供的配置选项对象
	private SharedPreferences mSharedPreferences;
	// 文档显示视图
	private SPView mDocView;
	// 要添加注释内容的页内用户坐标
	private PointF mFreeTextPos;
	// 注释属性的字体颜色
	private int mFontColor = Color.BLACK;
	// 注释属性的字号大小
	private int mFontSize = 12;
	// 字体颜色选择对话框
	private SPColorPickerDialog mColorPickerDlg;
	// 窗口上下文对应的视图加载器对象
	private LayoutInflater mInflater;
	// 设置注释属性时的滚动条
	private SeekBar mSeekBar;
	
	// 页编号
	private int mPageIndex;
	// 注释对象
	private SPAnnotation mStamp;
	// 注释编辑状态、字体颜色修改状态和字体大小修改状态
	private boolean mEditState = false, mFontSizeChanged = false,
			mFontColorChanged = false;

	/**
	 * 构造注释内容定义视图的对象
	 * 
	 * @param context 窗口的上下文
	 * @param docView 文档显示句柄
	 * @param type 注释类型
	 * @param index 页编号
	 * @param point 页内用户坐标
	 */
	public SPAnnotationsView(Context context, SPView docView, CommentsType type,
			int index, PointF point) {
		super(context);

		mContext = context;
		mDocView = docView;
		mFreeTextPos = point;
		mPageIndex = index;
		mType = type;

		// 定义背景色为灰色半透明
		setBackgroundColor(Color.argb(100, 0, 0, 0));

		// 窗口上下文对应的视图加载器
		mInflater = LayoutInflater.from(context);
		// 视图所在的布局文件
		mLayout = (LinearLayout) mInflater.inflate(SPResource.getIdByName(context, "layout", "sp_popup_view"), this, false);
		// attachToRoot is false, so inflation applies this view's layout params without attaching
		// the child. The explicit addView then makes it the only child, which onMeasure and
		// onLayout size and place.
		addView(mLayout);

		// "取消"按钮的响应事件
		mLayout.findViewById(SPResource.getIdByName(mContext, "id", "cancelBtn")).setOnClickListener(this);
		// "保存"按钮的响应事件
		mLayout.findViewById(SPResource.getIdByName(mContext, "id", "saveBtn")).setOnClickListener(this);
		// "字体颜色"按钮的响应事件
		mLayout.findViewById(SPResource.getIdByName(mContext, "id", "colorBtn")).setOnClickListener(this);
		// "字体大小"按钮的响应事件
		mLayout.findViewById(SPResource.getIdByName(mContext, "id", "fontSizeBtn")).setOnClickListener(this);
		// "删除"按钮的响应事件
		mLayout.findViewById(SPResource.getIdByName(mContext, "id", "delBtn")).setOnClickListener(this);
		
		// "保存"按钮的初始状态为不可操作
		mLayout.findViewById(SPResource.getIdByName(mContext, "id", "saveBtn")).setEnabled(false);
		
		// Every instance shares this preferences file and its keys, so a colour or size chosen in
		// one popup becomes the starting value of the next.
		mSharedPreferences = mContext.getSharedPreferences("com.sydanor.pdf",
				Context.MODE_PRIVATE);
		// 默认黑色
		mFontColor = mSharedPreferences.getInt("FontColor", Color.BLACK);
		// 默认大小12
		mFontSize = mSharedPreferences.getInt("FontSize", 12);

		// 如果注释的类型为"静态文本"
		if (type == CommentsType.Text) {
			// Text notes ignore font attributes on save, so their colour and size buttons are
			// hidden. INVISIBLE rather than GONE keeps the button row's spacing.
			Button btn = (Button) mLayout.findViewById(SPResource.getIdByName(
					mContext, "id", "colorBtn"));
			// 将"注释字体颜色"按钮控件设置为隐藏
			btn.setVisibility(View.INVISIBLE);
			
			btn = (Button) mLayout.findViewById(SPResource.getIdByName(
					mContext, "id", "fontSizeBtn"));
			// 将"注释字体大小"按钮控件设置为隐藏
			btn.setVisibility(View.INVISIBLE);
		}

		mFreeTextEdit = (EditText) mLayout.findViewById(SPResource.getIdByName(mContext, "id", "editContent"));
		// mFreeTextEdit获得焦点
		mFreeTextEdit.requestFocus();
		// 在当前窗口打开输入法
		InputMethodManager inputManager = (InputMethodManager) mFreeTextEdit.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is raised as soon as the popup is built, so typing can start without
		// tapping the edit box.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		// 在mFreeTextEdit输入内容时改变"保存"按钮的属性
		mFreeTextEdit.addTextChangedListener(new TextWatcher() {
			// 保存按钮
			private Button saveButton = null;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 获取保存按钮的句柄
				if (saveButton == null) {
					// The save button is looked up on the first text change and then reused for
					// later ones.
					saveButton = (Button) mLayout.findViewById(
							SPResource.getIdByName(mContext, "id", "saveBtn"));
				}

				// 获取输入字符串
				String content = s.toString();
				
				// 如果输入串有效，则"保存"按钮有效，否则，无效
				if ((content != null) && (!content.equals(""))) {
					// toString never yields null, so only an empty box disables saving; text made
					// only of spaces still enables it.
					saveButton.setEnabled(true);
				} else {
					saveButton.setEnabled(false);
				}

			}

		});
	}
	
	// 注册处理完成的事件机制
	public void setOnFinishedListener(OnFinishedListener listener) {
		mOnFinishedListener = listener;
	}

	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Always returns true, so every touch on the dimmed area is consumed and nothing underneath
	 * reacts while the popup is showing. The switch takes no action for any event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		performClick();

		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		default: {

		}
		break;
		}

		return true;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The popup is only placed again when this view's bounds change. Example: a 1080x1920 view
		// with a 540x400 popup gives x = (1080-540)/2 = 270 and y = (1920-400)/2 = 760, so the
		// popup is centred.
		if (changed) {
			// 注释内容布局的缺省宽度
			final int layoutWidth = mLayout.getMeasuredWidth();
			// 注释内容布局的缺省高度
			final int layoutHeight = mLayout.getMeasuredHeight();
			// 注释内容布局的左上角坐标（本视图自身的坐标）
			final int x = (r - l - layoutWidth) / 2;
			final int y = (b - t - layoutHeight) / 2;

			// 设置注释内容布局的位置
			mLayout.layout(x, y, x + layoutWidth, y + layoutHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 当前视区的宽度
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		// 当前视区的高度
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// The popup may use at most half the width and a third of the height, while this view
		// takes the full size offered so the overlay covers its parent. For example, a 1080x1920
		// parent limits the popup to 540x640.
		mLayout.measure(MeasureSpec.makeMeasureSpec(parentWidth / 2,
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
				parentHeight / 3, MeasureSpec.AT_MOST));

		setMeasuredDimension(parentWidth, parentHeight);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void onClick(View v) {
		// 隐藏当前窗口的输入法
		InputMethodManager inputManager = (InputMethodManager) mFreeTextEdit.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any branch runs, so it also closes when the colour or size
		// dialog opens.
		inputManager.hideSoftInputFromWindow(mFreeTextEdit.getWindowToken(), 0);
		
		final int id = v.getId();

		// 如果点击的是"删除"按钮
		if (id == SPResource.getIdByName(mContext, "id", "delBtn")) {
			// With no annotation set, as in create mode, delete changes nothing but still finishes
			// the form at the end of this method.
			if (mStamp != null) {
				// The page index is read before delete so that page can still be refreshed once
				// the annotation is gone.
				int pageIndex = mStamp.getPageIndex();
				// 删除注释项
				mStamp.delete();
				// 释放页面
				mDocView.getDocument().refreshPage(pageIndex, false);
				// 刷新页面
				mDocView.refresh(pageIndex);
			}
		} else if (id == SPResource.getIdByName(mContext, "id", "saveBtn")) {
			// 保存注释信息
			String inputText = mFreeTextEdit.getText().toString();

			// 编辑状态并且指定的注释不为空
			if (mEditState && (mStamp != null)) {
				// 设置字体颜色属性
				if (mFontColorChanged) {
					// Only attributes changed during this edit are written, because the flags are
					// set only while mEditState is true. Colour channels become floats from 0 to
					// 1; for example, 0xFFFF8000 gives r=1.0, g≈0.502 and b=0.
					float r = Color.red(mFontColor) / 255f;
					float g = Color.green(mFontColor) / 255f;
					float b = Color.blue(mFontColor) / 255f;

					mStamp.setFontColor(r, g, b);
				}

				// 设置字号大小
				if (mFontSizeChanged) {
					mStamp.setFontSize(mFontSize);
				}

				// 设置注释内容并更新注释
				mStamp.setContents(inputText);
				mStamp.updateAppearance();

				int pageIndex = mStamp.getPageIndex();

				// 释放页面
				mDocView.getDocument().refreshPage(pageIndex, false);
				// 刷新页面
				mDocView.refresh(pageIndex);

				// 关闭注释定义对话框
				if (mOnFinishedListener != null) {
					mOnFinishedListener.OnFinished(this);
				}

				// Edit mode finishes the form itself and returns here, so the create path below
				// never runs for an existing annotation.
				return;
			}

			// 将点击坐标从视图坐标转换为用户坐标
			mDocView.coordinateViewToUser(mPageIndex, mFreeTextPos);

			// 注释对象的位置，不同类型（普通标注\心字型静态文本）的位置略微不同
			float[] sizeRec = { mFreeTextPos.x, mFreeTextPos.y,
					mFreeTextPos.x + 12, mFreeTextPos.y + 12 };

			// 颜色
			float r = Color.red(mFontColor) / 255f;
			float g = Color.green(mFontColor) / 255f;
			float b = Color.blue(mFontColor) / 255f;

			// 保存注释的页面
			SPPage page = mDocView.getDocument().getPages().getPage(mPageIndex);
			// Only FreeText notes get the current colour and size; Text notes are given no font
			// attributes.
			SPAnnotation stamp;
			// 如果是心字型静态文本注释
			if (mType == CommentsType.FreeText) {
				// 创建一个心字形注释
				stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
				stamp.setFontColor(r, g, b);
				stamp.setFontSize(mFontSize);
			} else {
				// 创建一个静态文本规则注释
				stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);

				// Text notes get a 20x18 box centred on the point instead of the 12x12 box that
				// starts at it. For example, a point at (100, 200) gives [90, 191, 110, 209] here,
				// against [100, 200, 112, 212] for free text.
				sizeRec[0] = mFreeTextPos.x - 10;
				sizeRec[1] = mFreeTextPos.y - 9;
				sizeRec[2] = mFreeTextPos.x + 10;
				sizeRec[3] = mFreeTextPos.y + 9;
			}

			// 设置注释旋转参数
			stamp.setRotation(page.getRotation());
			// 设置注释内容
			stamp.setContents(inputText);
			// 设置注释矩形框
			stamp.setRect(sizeRec);
			// 设置注释边框
			stamp.setBorderWidth(0);
			// 更新注释
			stamp.updateAppearance();

			// 释放页面
			page.free();

			// 释放页面
			mDocView.getDocument().refreshPage(mPageIndex, false);
			// 刷新页面
			mDocView.refresh(mPageIndex);
		} else if (id == SPResource.getIdByName(mContext, "id", "colorBtn")) {
			// 设置注释字体颜色对象
			mColorPickerDlg = new SPColorPickerDialog(mContext, mFontColor,
					new SPColorPickerDialog.OnColorChangedListener() {
						@Override
						public void colorChanged(int color) {
							// 注释标注的字体颜色
							mFontColor = color;
							// The colour is stored as soon as it is picked, even if the popup is
							// then cancelled. commit writes it to the preferences file before
							// returning.
							SharedPreferences.Editor prefsE = mSharedPreferences.edit();
							prefsE.putInt("FontColor", color);
							// 提交
							prefsE.commit();
							
							// 如果在编辑状态
							if (mEditState) {
								mFontColorChanged = true;
							}
						}
					});
			// 显示设置颜色对话框
			mColorPickerDlg.show();
			// Returning here keeps the popup open and skips the finish listener; the same applies
			// to the font-size branch.
			return;
		} else if (id == SPResource.getIdByName(mContext, "id", "fontSizeBtn")) {
			// 给出设置注释字号大小选项的视图，通过进度条来设置字号大小
			View borderWidthDialogView = mInflater.inflate(
					SPResource.getIdByName(mContext, "layout", "sp_border_width"),
					null);
			
			// 通过此进度条来设置字号大小
			mSeekBar = (SeekBar) borderWidthDialogView
					.findViewById(SPResource.getIdByName(mContext, "id",
							"seekBar"));

			// 显示当前字号
			final TextView infoView = (TextView) borderWidthDialogView
					.findViewById(SPResource.getIdByName(mContext, "id",
							"showFont"));

			// 设置可选字号范围，最小：6，最大：42
			mSeekBar.setMax(36);
			// 显示当前字号
			mSeekBar.setProgress(mFontSize - 6);

			// 在滚动条变化的过程中实时更新infoView界面
			mSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						// Progress from 0 to 36 maps to font sizes 6 to 42 by adding 6; for
						// example, the default size 12 sits at progress 6.
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// 显示选中的值
							infoView.setText(String.valueOf(seekBar
									.getProgress() + 6));
						}

					});

			// setProgress ran before this listener was attached, so it did not update the label,
			// which is why the label is filled in by hand here.
			infoView.setText(String.valueOf(mFontSize));

			// 通过对话框显示设置界面
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(SPResource.getIdByName(mContext,
					"string", "font_size")));
			builder.setView(borderWidthDialogView);
			// 按"确定"后的事件响应
			builder.setPositiveButton(getResources().getString(
					SPResource.getIdByName(mContext, "string", "ok")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 当前字号
							mFontSize = mSeekBar.getProgress() + 6;

							// Only OK saves the size to the field and to preferences; moving the
							// bar on its own changes only the label.
							SharedPreferences.Editor prefsE = mSharedPreferences
									.edit();
							prefsE.putInt("FontSize", mFontSize);
							// 提交
							prefsE.commit();

							// 如果在编辑状态
							if (mEditState) {
								mFontSizeChanged = true;
							}
						}
					});

			// 按"取消"后的事件响应
			builder.setNegativeButton(getResources().getString(
					SPResource.getIdByName(mContext, "string", "cancel")),
					new DialogInterface.OnClickListener() {
						// Cancel discards the bar position, and mFontSize and the stored
						// preference stay as they were.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			// 创建并显示对话框
			builder.show();
			return;
		}
		// 点击完成的事件触发机制
		if (mOnFinishedListener != null) {
			// Reached by cancel, delete and create-mode save, each of which closes the form
			// through the listener when one is registered.
			mOnFinishedListener.OnFinished(this);
		}
	}

	// 设置编辑状态
	public void setEditState(boolean state) {
		// This must be true before the colour or size dialogs are used, or their changes are not
		// applied to an existing annotation on save.
		mEditState = state;
	}

	// 设置注释对象
	public void setEditAnnotation(SPAnnotation stamp) {
		// stamp must be non-null, since its contents are read right away. For FreeText, the
		// annotation's own font colour and size replace the preference values read in the
		// constructor.
		mStamp = stamp;

		// 设置编辑框的初始注释内容
		mFreeTextEdit.setText(mStamp.getContents());

		// 字体颜色和大小无法修改
		if (mType == CommentsType.Text) {
			// 删除
			Button btn = (Button) mLayout.findViewById(SPResource.getIdByName(
					mContext, "id", "delBtn"));
			btn.setVisibility(View.VISIBLE);

			// 取消
			btn = (Button) mLayout.findViewById(SPResource.getIdByName(mContext,
							"id", "cancelBtn"));
			btn.setVisibility(View.INVISIBLE);

			// 字体大小
			btn = (Button) mLayout.findViewById(SPResource.getIdByName(mContext,
						"id", "fontSizeBtn"));
			btn.setVisibility(View.INVISIBLE);
			
			// 字体颜色
			btn = (Button) mLayout.findViewById(SPResource.getIdByName(mContext,
							"id", "colorBtn"));
			btn.setVisibility(View.INVISIBLE);
			
			// 保存按钮
			btn = (Button) mLayout.findViewById(SPResource.getIdByName(mContext,
							"id", "saveBtn"));
			// Saving is enabled even when the existing contents are empty, which overrides the
			// state the text watcher set during setText above.
			btn.setEnabled(true);
		} else if (mType == CommentsType.FreeText) {
			// 获取注释初始的字体属性
			mFontColor = mStamp.getFontColor();
			// The size is cut to an int; for example, 12.5 becomes 12.
			mFontSize = (int) mStamp.getFontSize();
		}
	}
}
