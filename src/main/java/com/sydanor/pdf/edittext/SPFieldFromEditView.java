/*
 * Floats an EditText over a PDF form field so the user can type its value. The constructor
 * inflates a layout holding the edit box and places the box over the field's rectangle, mapped
 * into page-view coordinates. It applies the field's multiline, maximum-length and alignment
 * settings and opens the soft keyboard. Each text change or width change shrinks the font to fit,
 * scaled by the page view's zoom. When the box loses focus with non-empty text that differs from
 * the value read at creation, the text is written to the field and the page is redrawn.
 */
package com.sydanor.pdf.edittext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFieldInfo;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.ralralia.android.aj.aqyver.R;

public class SPFieldFromEditView extends ViewGroup{

	private final static String LOG_TAG = "SPFieldFormEditView";
    private Paint mPaint; 
    private SPDocument mDoc;
    private SPView mPageView;
    private SPField mField;
    private RelativeLayout mLayout;
    private EditText mFormEdit;
    private SPFieldInfo mFieldInfo;
    private Context mContext;
    /**
     * Value read once in initialize; on focus loss the box text is compared with it to decide
     * whether anything changed.
     */
    private String mLastFieldValue;
    /**
     * Both bounds are in unzoomed units and are multiplied by mPageView.getZoom() before being
     * applied.
     */
    private float maxTextSize;
    private float minTextSize;
    /**
     * Also the threshold below which the derived maximum is replaced by DEFAULT_MAX_TEXT_SIZE.
     */
    private static float DEFAULT_MIN_TEXT_SIZE = 5F;
    private static float DEFAULT_MAX_TEXT_SIZE = 18F;
    
	public SPFieldFromEditView(Context context, SPView pageView, SPDocument doc, SPField field) {
		super(context);
		mContext = context;	
        mPageView = pageView;
        mDoc      = doc;
        mField    = field;
        // The order matters: initialize creates mFormEdit, setProperty sets its text, and
        // getFieldInfo then puts the cursor at the end of that text.
        initialize();
		setProperty();
		getFieldInfo();
	}
	
    /**
     * mFormEdit must be found before initFontProperty, which copies its paint and text size, and
     * the watcher is attached here so the later setText in setProperty already reaches it.
     */
    private void initialize() {
    	mLastFieldValue = mField.getValue();
    	mLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.filebrowser_uploading, this, false);
		addView(mLayout);
    	mFormEdit = (EditText) mLayout.findViewById(R.color.red);
    	initFontProperty();
    	mFormEdit.addTextChangedListener(myFormEditTextWatcher);
    }
    
    /**
     * Applies rather than returns the field info: line mode, a length filter and gravity.
     */
    private void getFieldInfo() {
    	if (mField.isMulitiline()){
    		mFormEdit.setSingleLine(false);
    	}else{
    		mFormEdit.setSingleLine(true);	
    	}
    	mFormEdit.setSelection(mFormEdit.getText().length());
		
    	mFieldInfo = mField.getFieldInfo();
    	// An mMaxlen of 0 installs no filter, so input length is unlimited.
    	if (mFieldInfo.mMaxlen != 0){
    		mFormEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mFieldInfo.mMaxlen)});
    	}
    	
    	// Each pair of mHalign and mValign values from 0 to 2 has its own gravity; for example
    	// mHalign 2 with mValign 1 gives RIGHT|CENTER_VERTICAL, and a value outside 0..2 leaves
    	// the gravity unchanged.
    	if (mFieldInfo.mHalign == 0 && mFieldInfo.mValign == 0){
    		mFormEdit.setGravity(Gravity.LEFT);
    	}else if (mFieldInfo.mHalign == 1 && mFieldInfo.mValign == 0){
    		mFormEdit.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
    	}else if (mFieldInfo.mHalign == 2 && mFieldInfo.mValign == 0){
    		mFormEdit.setGravity(Gravity.TOP|Gravity.RIGHT);
    	}else if (mFieldInfo.mHalign == 0 && mFieldInfo.mValign == 1){
    		mFormEdit.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    	}else if (mFieldInfo.mHalign == 1 && mFieldInfo.mValign == 1){
    		mFormEdit.setGravity(Gravity.CENTER);
    	}else if (mFieldInfo.mHalign == 2 && mFieldInfo.mValign == 1){
    		mFormEdit.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
    	}else if (mFieldInfo.mHalign == 0 && mFieldInfo.mValign == 2){
    		mFormEdit.setGravity(Gravity.BOTTOM);
    	}else if (mFieldInfo.mHalign == 1 && mFieldInfo.mValign == 2){
    		mFormEdit.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
    	}else if (mFieldInfo.mHalign == 2 && mFieldInfo.mValign == 2){
    		mFormEdit.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
    	}
    }
    
    /**
     * Resize the font so the specified text fits in the text box * assuming the text box is the specified width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	Log.d(LOG_TAG, "onSizeChanged...");
    	if (w != oldw) {
            refitText(mFormEdit.getText().toString(), w);
        }
    }
   
    private void initFontProperty() 
    {
        Log.d(LOG_TAG, "initialise...");
        mPaint = new Paint();
        mPaint.set(mFormEdit.getPaint());
        // The edit box's pixel text size is divided by 8; for example 48 px gives 6, but 32 px
        // gives 4, which is at or below 5 and so becomes 18.
        maxTextSize = mFormEdit.getTextSize() / 8;
        if (maxTextSize <= DEFAULT_MIN_TEXT_SIZE){
        	maxTextSize = DEFAULT_MAX_TEXT_SIZE;
        }
    	minTextSize = DEFAULT_MIN_TEXT_SIZE;
    }
    
  /**
   * Re-size the font so the specified text fits in the text box assuming the text box is the specified width.
   */
    private void refitText(String text, int textWidth) { 
    	Log.d(LOG_TAG, "refitText...");
    	if (textWidth > 0) {
    		int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
    		float trySize = maxTextSize;
    		float zoom = mPageView.getZoom();
    		mPaint.setTextSize(trySize * zoom);
    		while ((trySize > minTextSize) && (mPaint.measureText(text) > availableWidth)) {
    			trySize -=4;
    			
    	        // These metrics come from the paint before this step's reduction, because the
    	        // paint is resized only at the end of the iteration.
    	        Paint.FontMetrics fm = mPaint.getFontMetrics();
    	    	double textHeight = Math.ceil(fm.descent - fm.top) + 2;
    	    	float heightLimit = (float) (this.getHeight() / textHeight);
    	    	float widthLimit = mPaint.measureText(text) / availableWidth;
    	    	// heightLimit is how many lines fit in the group's height and widthLimit is how
    	    	// many lines the text would fill; for example a height of 60 with 20 px lines
    	    	// gives 3, which passes against a width ratio of 1.5.
    	    	if ((heightLimit >= widthLimit) & (heightLimit >= 1.75)) {
    	    		break;
    	    	}
    			if (trySize <= minTextSize) {
    				trySize = minTextSize;
    				break;
    			}
    			mPaint.setTextSize(trySize * zoom);
    		}
    		// Reached both on a break and on normal loop exit, so the last tried size always ends
    		// up on the edit box.
    		mFormEdit.setTextSize(trySize * zoom); 
    	}
    }
    
    /**
     * Places the edit box over the field's rectangle and shows the soft keyboard.
     */
    private void setProperty()
    {
    	Log.d(LOG_TAG, "setProperty...");
    	SPRect rc = mField.getRect();
    	// ll and ur receive the two corners whose view coordinates become the box's top-left
    	// margin and its far corner.
    	float[] ll = new float[2], ur = new float[2];
        // The corner pair is chosen from the rotation of the field's page. For 0 or any other
        // angle, llx is paired with ury.
        long nAngle = mDoc.getPageRotate(mField.getPageIndex()) % 360;
        if(nAngle == 90)
        {
            ll[0] =rc.llx;ll[1] = rc.lly;
            ur[0] =rc.urx;ur[1] = rc.ury;
        }
        else if(nAngle == 180)
        {
            ll[0] =rc.urx;ll[1] = rc.lly;
            ur[0] =rc.llx;ur[1] = rc.ury;
        }
        else if(nAngle == 270)
        {
            ll[0] =rc.urx;ll[1] = rc.ury;
            ur[0] =rc.llx;ur[1] = rc.lly;
        }
        else
        {
            ll[0] =rc.llx;ll[1] = rc.ury;
            ur[0] =rc.urx;ur[1] = rc.lly;
        }
        mPageView.coordinateUserToView(mField.getPageIndex(), ll);
        mPageView.coordinateUserToView(mField.getPageIndex(), ur);

    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mFormEdit.getLayoutParams();
        // For example ll (100, 200) and ur (300, 240) give a 200 by 40 box with a left margin of
        // 100 minus the page view's horizontal scroll.
        params.width = (int)(ur[0] - ll[0]);
        params.height = (int)(ur[1] - ll[1]);
        params.setMargins((int)ll[0] - mPageView.getScrollX(), (int)ll[1] - mPageView.getScrollY(), 0, 0);
        mFormEdit.setLayoutParams(params);
        // Fires the text watcher, but before layout the edit box width is 0, so refitText skips
        // resizing.
        mFormEdit.setText(mField.getValue());
        mFormEdit.setBackgroundColor(Color.WHITE);
        mFormEdit.setPadding(0,0,0,0);
        mFormEdit.requestFocus();

        // Attached after requestFocus, so the focus gained here never reaches the listener.
        mFormEdit.setOnFocusChangeListener(myFieldFormFocusChangeListener);

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard, which opens it when it was hidden on entry.
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
     }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) { 
        case MotionEvent.ACTION_DOWN: 
        	if (mFormEdit.getVisibility() == View.VISIBLE) {
            	mFormEdit.setVisibility(View.INVISIBLE);
                // Hides/Closes the keyboard
                InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	}else{
        		mFormEdit.setVisibility(View.INVISIBLE);	
        	}
        } 
        super.onTouchEvent(ev);
        return false; 
    }
    private TextWatcher myFormEditTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refits against the edit box's current width on each edit, including typing that
            // grows the text.
            refitText(mFormEdit.getText().toString(), mFormEdit.getWidth());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
        
    };
    
    private OnFocusChangeListener myFieldFormFocusChangeListener = new OnFocusChangeListener(){

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// An emptied box or unchanged text leaves the field as it is; otherwise the document
			// page and then the view are refreshed for the page view's current page.
			if (!hasFocus && mDoc != null && !mFormEdit.getText().toString().isEmpty()){
				if (mLastFieldValue.compareTo(mFormEdit.getText().toString()) != 0){
					mField.setValue(mFormEdit.getText().toString());
					mDoc.refreshPage(mPageView.getCurrentPage(), false);
					mPageView.refresh(mPageView.getCurrentPage());
				}
			}
		}	
    };


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child is made visible again and stretched over the whole group, so a box hidden by
		// a touch reappears on the next layout pass.
		int count = getChildCount();
 		for (int i = 0; i < count; i++) {
 			View view = getChildAt(i);
			view.setVisibility(View.VISIBLE);
 			view.layout(0, 0, getWidth(), getHeight());
 		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super sets the group's own size from the specs; each child is then measured with the
		// same specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	    	View view = getChildAt(i);
	    	view.measure(widthMeasureSpec, heightMeasureSpec);
	    }
	}

}
