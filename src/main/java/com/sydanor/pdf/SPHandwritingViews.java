/*
 * Lays a freehand drawing surface and a toolbar over a document view, then stores the drawn
 * strokes on a PDF page as a stamp annotation. The first point drawn fixes the page under it and
 * builds two inverted matrices. Every later point is then turned from view space into page user
 * space: first the scroll offset is added, then the device matrix and the page matrix are applied.
 * Pen colour and width are read from and written to shared preferences under the keys "Color" and
 * "Pen". Confirming builds a PDF content stream from the strokes, attaches it to a new annotation,
 * removes both overlays and notifies the registered listener.
 */
package com.sydanor.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPHandwritingView;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.util.LinkedList;

/**
 * Holds two children: the drawing surface, added first, and the toolbar layout, added second, so
 * the toolbar is drawn over the strokes.
 */
public class SPHandwritingViews extends ViewGroup {
    
	public static final String LOG_TAG = "SPHandwritingViews";  
	
	private SPColorPickerDialog mColorPickerDlg;  
	
    private int mPenViewColor = Color.BLACK;
	private SPHandwritingView mHandwritingView;  
	private int mBarValue = 3;	
	private SeekBar mSeekBar;	
	private TextView mShowSeekView;
    private SPView mDocView;
    private Context mContext;
    /**
     * Stays -1 until the first point lands on a page. It is only assigned while it is still
     * negative, so once set, all strokes of the session go to that page.
     */
    private int mPageIndex = -1;
    private Matrix mPageCTM;  //ctm from page to user space.
    private Matrix mDevCTM;  //ctm from device to page space.
    private RectF mPageBounds;  //the bounds of page in the over view coodinate.
    /**
     * Called after a confirm has saved the strokes and removed both overlays.
     */
    public  interface OnClickOkListener{   
        public void onClickOk();  
    }
    private float mScrollX; //The scroll X position in view space of doc view.
    private float mScrollY; //The scroll Y position in view space of doc view.
    /**
     * Scratch buffer that transformPoint reuses for the nine values of a Matrix.
     */
    private float[] mMatrix = new float[9];
    
	private RelativeLayout mLayout;
	private ImageButton mConfirmBtn;  
	private ImageView mColorView;  
	private ImageButton mBorderBtn; 
	private ImageButton mDeleteBtn;
    private ImageButton mUndoBtn;
    private ImageButton mRedoBtn;

    private OnClickOkListener mOnClickOkListener;
    
    public SPHandwritingViews(Context context, SPView view) {  
        super(context);  
  
        this.mDocView = view;
        this.mContext = context;
		// Pen settings from earlier sessions, with black and width 3 when nothing has been stored
		// yet.
		SharedPreferences preferences = this.mContext.getSharedPreferences("com.sydanor.pdf", Context.MODE_PRIVATE);
		mPenViewColor = preferences.getInt("Color", Color.BLACK);
	    mBarValue = preferences.getInt("Pen", 3);
        mHandwritingView = new SPHandwritingView(this.mContext);  	
        this.addView(mHandwritingView);

		LayoutInflater layoutInflater = LayoutInflater.from(this.mContext);  
        mLayout = (RelativeLayout)layoutInflater.inflate(SPResource.getIdByName(this.mContext, "layout", "sp_handwriting_annot"), null);  
        this.addView(mLayout); 
        
        // initView looks up its buttons inside mLayout, so it must run after the inflate above.
        initView();  
        mHandwritingView.setPenColor(mPenViewColor);
        mHandwritingView.setPenWidth(mBarValue);

        // onSigned and onClear switch the four stroke-related buttons together; the width and
        // colour controls are left as they are.
        mHandwritingView.setOnSignedListener(new SPHandwritingView.OnSignedListener() {
            @Override
            public void onSigned() {
            	mConfirmBtn.setEnabled(true);
                mUndoBtn.setEnabled(true);
                mRedoBtn.setEnabled(true);
                mDeleteBtn.setEnabled(true);
            }

            @Override
            public void onClear() {
            	mConfirmBtn.setEnabled(false);
                mUndoBtn.setEnabled(false);
                mRedoBtn.setEnabled(false);
            	mDeleteBtn.setEnabled(false);
            }
            
            @Override
            public boolean cvtCoor(PointF pt) {
                if (mPageIndex < 0) {
                    initTransformCTM(pt);
                }
                    return mPageIndex >= 0 ? coordinateViewToUser(pt) : false;
            }
        });
    }  
    
    /**
     * Builds both matrices for the page under pt. The page matrix flips y and undoes the page
     * rotation, and the device matrix scales by the zoom. After the final inversions, mDevCTM maps
     * view pixels to page space and mPageCTM maps page space to PDF user space. Nothing is set
     * when pt is on no page.
     */
    private void initTransformCTM(PointF pt) {
        mPageIndex = mDocView.pageIndexFromPoint(pt.x, pt.y);
        if (mPageIndex >= 0) {
            SPRect pageRect = mDocView.getDocument().getPageBounds(mPageIndex, SPBoxEnum.MEDIA);
            int rotate = (int) mDocView.getDocument().getPageRotate(mPageIndex);
            //compute page ctm.
            RectF rc = new RectF(pageRect.llx, pageRect.lly, pageRect.urx, pageRect.ury);
            mPageCTM = computeCTM(rc, 1.0f, -1.0f, -rotate);
            //compute dev ctm.
            mPageBounds = mDocView.getPageViewBounds(mPageIndex);
            float zoom = mDocView.getPageRealZoom(mPageIndex);
            // computeCTM wrote the mapped bounds into rc, so rc is reset to the page view size
            // before it is reused.
            rc.set(0, 0, mPageBounds.width(), mPageBounds.height());
            mDevCTM = computeCTM(rc, zoom, zoom, 0);
            // Adding these offsets to a view point makes it relative to the page's top-left
            // corner. They are captured once, at the moment the page is fixed.
            mScrollX = mDocView.getScrollX()-mPageBounds.left;
            mScrollY = mDocView.getScrollY()-mPageBounds.top;
            mPageCTM.invert(mPageCTM);
            mDevCTM.invert(mDevCTM);
            mHandwritingView.setViewZoom(zoom);
        }    	
    }
    
    /**
     * Binds each toolbar button to its handler and paints the colour swatch with the current pen
     * colour, which also writes that colour back to preferences.
     */
    public void initView(){
    	mConfirmBtn = (ImageButton)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "confirmBtn"));
    	mConfirmBtn.setOnClickListener(myClickConfirmListener);  
    	mUndoBtn = (ImageButton)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "repeatBtn"));
        mUndoBtn.setOnClickListener(myClickUndoListener); 
        mRedoBtn = (ImageButton)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "backRepeatBtn"));
        mRedoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandwritingView.redo();
            }
        });
        mBorderBtn = (ImageButton)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "fontBtn"));
    	mBorderBtn.setOnClickListener(myClickBorderListener);
        mColorView = (ImageView)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "colorBtn"));  
    	mColorView.setOnClickListener(myClickColorListener);
    	setPenViewColor(mPenViewColor);
    	
        mDeleteBtn = (ImageButton)mLayout.findViewById(SPResource.getIdByName(mContext, "id", "deleteBtn"));  
    	mDeleteBtn.setOnClickListener(myClickDeleteBtn);
    }
    
    private View.OnClickListener myClickConfirmListener = new View.OnClickListener() {  
    	public void onClick(View v) {
    		// The annotation is saved before the overlays are removed. A failed save keeps them, so
    		// the strokes stay for another try. The listener is told last.
    		if (!onSaveHandwriting())
    			return;
    		SPHandwritingViews.this.removeViewInLayout(mLayout);
    		SPHandwritingViews.this.removeViewInLayout(mHandwritingView);
    		if (mOnClickOkListener != null)
    			mOnClickOkListener.onClickOk();
    	}  
    };
    
    private View.OnClickListener myClickUndoListener = new View.OnClickListener() {  
    	public void onClick(View v) {
    		mHandwritingView.undo();
    	}  
    };
    
    private View.OnClickListener myClickColorListener = new View.OnClickListener() {  
    	public void onClick(View v) {
    		// A new dialog is made on each click, seeded with the current colour. A chosen colour
    		// updates the swatch, the pen and the stored preference.
    		mColorPickerDlg = new SPColorPickerDialog(mContext, mPenViewColor, new SPColorPickerDialog.OnColorChangedListener() {  
    	        public void colorChanged(int color) { 	
    	        	mPenViewColor = color;
    	        	setPenViewColor(mPenViewColor);
        			mHandwritingView.setPenColor(mPenViewColor);
    	        }  
    	    });   	  	
    		mColorPickerDlg.show();			
    	}  
    };

    private View.OnClickListener myClickBorderListener = new View.OnClickListener() {  
    	public void onClick(View v) {
    		LayoutInflater layout = LayoutInflater.from(mContext);  
            View borderView = layout.inflate(SPResource.getIdByName(mContext, "layout", "sp_border_width"),null);  
        	mSeekBar = (SeekBar)borderView.findViewById(SPResource.getIdByName(mContext, "id", "seekBar"));  
            // Width range is 0 to 20, starting at the current width.
            mSeekBar.setMax(20);  
            mSeekBar.setProgress(mBarValue);  
            mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);  

            mShowSeekView = (TextView)borderView.findViewById(SPResource.getIdByName(mContext, "id", "showFont"));	
            mShowSeekView.setText(getResources().getString(SPResource.getIdByName(mContext, "string", "select_font"))+":"+String.valueOf(mSeekBar.getProgress()));
                
    		AlertDialog.Builder fontDlg = new AlertDialog.Builder(mContext);  
    		fontDlg.setTitle(getResources().getString(SPResource.getIdByName(mContext, "string", "switch_font")));  
    		fontDlg.setView(borderView);  
    		fontDlg.setPositiveButton(getResources().getString(SPResource.getIdByName(mContext, "string", "ok")), new DialogInterface.OnClickListener() {    			  
                public void onClick(DialogInterface dialog, int which) {  
                    // Only OK applies and stores the width; Cancel leaves mBarValue unchanged.
                    mBarValue = mSeekBar.getProgress();  
                	mHandwritingView.setPenWidth(mBarValue);
                	SharedPreferences preferences = getContext().getSharedPreferences("com.sydanor.pdf", Context.MODE_PRIVATE);
                	SharedPreferences.Editor prefsE = preferences.edit();  
                	prefsE.putInt("Pen", mBarValue);
                	prefsE.commit(); 		
                }  
            });  
    			  
    		fontDlg.setNegativeButton(getResources().getString(SPResource.getIdByName(mContext, "string", "cancel")), new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {  
                }                     
            });  
    		fontDlg.show();  
    	}  
    };
    
    private View.OnClickListener myClickDeleteBtn = new View.OnClickListener() {  
    	public void onClick(View v) {
    		mHandwritingView.clear();
    	}
    };
    
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that ends at 0 is raised to 1.
            if (seekBar.getProgress() == 0)
                seekBar.setProgress(1);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {           
        }
        
        @Override 
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	// The label is updated only for the width seek bar, matched by its resource id.
        	int seekBarID = seekBar.getId();
        	int ID = SPResource.getIdByName(mContext, "id", "seekBar");
        	if (seekBarID == ID) {
        		mShowSeekView.setText(getResources().getString(SPResource.getIdByName(mContext, "string", "select_font"))+":"+String.valueOf(seekBar.getProgress()));
        	}
        }
    };	


	/**
	 * Only one listener is held; a later call replaces it.
	 */
	public void setOnClickOkListener(OnClickOkListener listener) {
        mOnClickOkListener = listener;
    }
    
    @Override  
    protected void onLayout(boolean changed, int l, int t, int r, int b) {  
        // Every child is made visible and given the full bounds of this group, so the surface and
        // the toolbar overlap exactly.
        int childCount = getChildCount();  
        for(int i = 0; i < childCount; i++) {  
            View view = getChildAt(i);  
            view.setVisibility(View.VISIBLE);  
            view.layout(0, 0, getWidth(), getHeight());  
        }  
    }  
      
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // Each child is measured with the same specs this group received.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        int childCount = getChildCount();  
        for(int i = 0; i < childCount; i++) {  
            View view = getChildAt(i);  
            view.measure(widthMeasureSpec, heightMeasureSpec);  
        }  
    }  
    
    private void setPenViewColor(int color) { 
    	// The icon is copied into a mutable ARGB_8888 bitmap and then covered by one rectangle of
    	// the pen colour over its full size, so the swatch shows a solid colour.
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), SPResource.getIdByName(mContext, "drawable", "icon_color")).copy(Bitmap.Config.ARGB_8888, true);
    	Bitmap newPic = Bitmap.createBitmap(bitmap);            
    	Canvas canvas = new Canvas(newPic);  
    	Paint paint = new Paint();
    	int bmpWidth = bitmap.getWidth();
    	int bmpHeight = bitmap.getHeight();
    	paint.setColor(color);
    	canvas.drawRect(0, 0, bmpWidth, bmpHeight, paint);
    	canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.restore();		
		mColorView.setImageBitmap(newPic);      	    	
    	// Each call stores the colour, including the call from initView during construction.
    	SharedPreferences preferences = getContext().getSharedPreferences("com.sydanor.pdf", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsE = preferences.edit();  
    	prefsE.putInt("Color", color);
    	prefsE.commit();     	
    } 

    /**
     * Does nothing when there are no strokes or no page has been fixed yet. Returns false only when
     * memory ran out and nothing was saved.
     */
    boolean onSaveHandwriting() {    
    	LinkedList<SPStrokeTimedPoint> strokes = mHandwritingView.getStrokes();
    	if (strokes.size() == 0 || mPageIndex < 0)
    		return true;
    	// The dirty rect is widened by twice the pen width on every side so that thick strokes fit
    	// inside. pt1 starts as the bottom-left corner and pt2 as the top-right corner in view
    	// space.
    	RectF bound = mHandwritingView.getDirtyRect();
    	StringBuilder sb = new StringBuilder();
        float pw = mHandwritingView.getPenWidth();
    	PointF pt1 = new PointF(bound.left - 2 * pw, bound.bottom + 2 * pw);
    	PointF pt2 = new PointF(bound.right + 2 * pw, bound.top - 2 * pw);
    	mDocView.coordinateViewToUser(mPageIndex, pt1);
    	mDocView.coordinateViewToUser(mPageIndex, pt2);
    	// The y flip between view and user space can reverse the order, so each axis is sorted to
    	// make pt1 the lower-left corner and pt2 the upper-right one. If pt1.y comes out as 700
    	// and pt2.y as 500, they are swapped so that pt1.y is 500.
    	if (pt1.x > pt2.x) {
    		float fTmp = pt1.x;
    		pt1.x = pt2.x;
    		pt2.x = fTmp;
    	}
    	if (pt1.y > pt2.y) {
    		float fTmp = pt1.y;
    		pt1.y = pt2.y;
    		pt2.y = fTmp;
    	}
    	int colorTmp = mHandwritingView.getPenColor();
    	// Each channel is scaled to 0..1 for the PDF colour operators. Red 255 gives 1.00, and 128
    	// gives 0.50 at two decimals.
    	float r=Color.red(colorTmp)/255.0f;
    	float g=Color.green(colorTmp)/255.0f;
    	float b=Color.blue(colorTmp)/255.0f;       	
    	// Saves the graphics state, sets both the stroke (RG) and fill (rg) colours to the pen
    	// colour, and selects round joins and caps.
    	sb.append("q\n");
    	sb.append(SPTimedPoint.fastFormat(r,2));
    	sb.append(" ");
    	sb.append(SPTimedPoint.fastFormat(g,2));
    	sb.append(" ");
    	sb.append(SPTimedPoint.fastFormat(b,2));
    	sb.append(" RG\n");
    	sb.append(SPTimedPoint.fastFormat(r,2));
    	sb.append(" ");
    	sb.append(SPTimedPoint.fastFormat(g,2));
    	sb.append(" ");
    	sb.append(SPTimedPoint.fastFormat(b,2));
    	sb.append(" rg\n 1 j 1 J\n");
    	
    	// bFirst keeps a paint from being emitted before the very first stroke. strTmp holds the
    	// width text currently in effect, and widths are compared as text.
    	boolean bFirst = true;
    	String strTmp = "";
    	Log.d (LOG_TAG, "Save------1");
    	try {
	    	for (SPStrokeTimedPoint stroke : strokes) {
	    		for (SPTimedPoint point : stroke.getTimedPoints()) {
	    			// A point with index 0 starts a new stroke. The previous path is painted first,
	    			// unless this is the very first point.
	    			if (point.index == 0) {
	    				// The previous stroke's path is painted before the new width and move-to
	    				// are written.
	    				if (!bFirst)
		    				sb.append("S f\n"); 
	    				sb.append(point.penWidth); 
	    				sb.append(" w\n");
	    				sb.append(point.coordinates);
		    			sb.append(" m\n");
		    			strTmp = point.penWidth;
	    			}else {
	    				// On a width change mid-stroke, the segment is drawn to this point and
	    				// painted, the new width is set, and a new path starts at the same point
	    				// so the line stays joined. For widths 2.0, 2.0, 3.0 this gives 2.0 w, m,
	    				// l, then l, S f, 3.0 w, m.
	    				if (strTmp.compareTo(point.penWidth) != 0) {
	    					sb.append(point.coordinates);
	    					sb.append(" l\n");
	    					sb.append("S f\n");
	    					sb.append(point.penWidth);
	    					sb.append(" w\n");
	    					sb.append(point.coordinates);
	    					sb.append(" m\n");
	    					strTmp = point.penWidth;
	    				}else {
	    					sb.append(point.coordinates);
	    					sb.append(" l\n");
	    				}
	    			}	
	    			bFirst = false;
	    		}
	    	}    		
    	}catch (OutOfMemoryError e) {		
 			// Running out of memory while the builder grows shows a message and returns false
 			// before any annotation is made.
 			Toast.makeText(mContext, mContext.getResources().getString(SPResource.getIdByName(mContext, "string", "out_of_memory")), Toast.LENGTH_SHORT).show();	
        	return false;
    	}
    	// Paints the last open path and restores the state saved by q.
    	sb.append("S f\nQ");

      	Log.d (LOG_TAG, "Save------2");
    	// If the page cannot be loaded, nothing is stored, yet true is still returned.
    	SPPage page = mDocView.getDocument().getPages().getPage(mPageIndex);
    	if (page != null) {
    		// The stamp gets a Multiply blend mode, the device model as its title, and the stream
    		// bytes as its appearance over the pt1 to pt2 rectangle.
    		SPAnnotation annot = page.addAnnotation( SPAnnotSubtype.SP_ANNOT_STAMP);
    		annot.setBlendMode("Multiply");
    		annot.setTitle(Build.MODEL);
    		annot.setFormApByAbsoluteCoordinate(pt1.x, pt1.y, pt2.x, pt2.y, sb.toString().getBytes());
    		// The page handle is freed once the annotation is set; then the document page and the
    		// view are refreshed so the stamp shows.
    		page.free();
    		mDocView.getDocument().refreshPage(mPageIndex, false);
            mDocView.refresh(mPageIndex);
    	}
        Log.d (LOG_TAG, "Save------3");
        return true;
    }  
    
    /**
     * Applies a rotation, then a scale, then a translation that moves the mapped rectangle's
     * top-left corner to the origin; rc is overwritten with the mapped bounds. For a 612 by 792
     * box with scale 1, -1 and no rotation, rc becomes (0, -792, 612, 0), so the translation is
     * (0, 792) and user point (0, 0) lands at (0, 792).
     */
    Matrix computeCTM(RectF rc, float hdpi, float vdpi, int orientation){
        Matrix ctm = new Matrix();
        Matrix m = new Matrix();
        
        ctm.postRotate(orientation);
        m.postScale(hdpi, vdpi);
        ctm.postConcat(m);
        ctm.mapRect(rc);
        m.reset();
        m.postTranslate(-rc.left, -rc.top);
        ctm.postConcat(m);
        m.reset();
        m.postScale(1, 1);
        ctm.postConcat(m);
        return ctm;
    }

    /**
     * Applies the affine part of m using its row-major values and ignores the perspective terms. x
     * and y are passed separately so that pt can be both input and output.
     */
    public void transformPoint(Matrix m, PointF pt, float x, float y) {
        // Compute [p.x,p.y,1] = [x,y,1] x [m]
        m.getValues(mMatrix);
        pt.x = x * mMatrix[0] + y * mMatrix[1] + mMatrix[2];
        pt.y = x * mMatrix[3] + y * mMatrix[4] + mMatrix[5];
    }
    
    /**
     * mDevCTM is already inverted, so this maps page-relative view pixels into page space.
     */
    public void transformDevToPage(PointF pt) {
        transformPoint(mDevCTM, pt, pt.x, pt.y);
    }
    
    public void transformPageToUser(PointF pt) {
        transformPoint(mPageCTM, pt, pt.x, pt.y);
    }    
    
    /**
     * Changes pt in place from view space to user space and always returns true. It needs the
     * matrices from initTransformCTM, which is why cvtCoor calls it only once a page is fixed.
     */
    public boolean coordinateViewToUser(PointF pt) {
        pt.x += mScrollX;
        pt.y += mScrollY;
        transformDevToPage(pt);
        transformPageToUser(pt);
        return true;
    }

}
