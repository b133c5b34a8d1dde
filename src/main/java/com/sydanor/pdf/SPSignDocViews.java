/*
 * A signature pad view: it inflates a layout, puts an SPSlate drawing surface into it and wires
 * four controls around the slate. Confirm packs the strokes' vector data and used size into the
 * sign intent and hands it to SPReaderViews.onExecuteSignResult. The colour swatch opens a picker,
 * the border button opens a seek-bar dialog for pen width, and delete clears the slate. The pen
 * colour persists in a private SharedPreferences file, read when the slate is built and written on
 * every colour change. saveDrawing separately writes the slate's bitmap as a PNG under the public
 * Pictures folder.
 */
package com.sydanor.pdf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanor.pdf.brushes.SPSlate;
import com.sydanor.pdf.viewer.SPView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SPSignDocViews extends ViewGroup {
    public static final String LOG_TAG = "SPSignDocViews";

    private RelativeLayout mLayout;
    private LayoutInflater mInflater;

    private Context mContext;
    private SPReaderViews mReaderViews;
    private SPView mDocView;
    private SPColorPickerDialog mColorPickerDlg;
    private ImageButton mConfirmBtn, mBorderBtn, mDeleteBtn;
    private ImageView mColorView;
    private SeekBar mSeekBar;
    private TextView mShowSeekView;
    private SPSlate mSlate;
    private Intent mSignIntent;
    /**
     * mBarValue is the last seek-bar position and is where the width dialog starts; mPenViewColor
     * is overwritten from preferences when the slate is built.
     */
    private int mBarValue = 1, mPenViewColor = Color.BLACK;

    /**
     * Serves both as the SharedPreferences file name and as the folder name under Pictures.
     */
    private final String IMAGE_SAVE_DIRNAME = "istylepdf";

    public SPSignDocViews(Context context, SPView docView, SPReaderViews readerViews, Intent intent) {
        super(context);
        mContext = context;
        mDocView = docView;
        mReaderViews = readerViews;
        mSignIntent = intent;
        mInflater = LayoutInflater.from(context);

        // Inflated with this group as parent for its layout params, but attached separately by
        // addView.
        mLayout = (RelativeLayout) mInflater.inflate(
                SPResource.getIdByName(context, "layout", "sp_sign_views"), this,
                false);
        addView(mLayout);

        // Must run after the layout is added, since it finds brushesLayout inside it, and before
        // the controls below, which use mSlate and the stored colour.
        addBrushesView();

        mConfirmBtn = (ImageButton) findViewById(SPResource
                .getIdByName(mContext, "id", "confirm"));
        mConfirmBtn.setOnClickListener(myClickConfirmBtn);

        mColorView = (ImageView) findViewById(SPResource.getIdByName(mContext, "id", "color"));
        mColorView.setOnClickListener(myClickColorBtn);
        // Redraws the swatch with the stored colour and writes that colour back to preferences.
        setPenViewColor(mPenViewColor);

        mBorderBtn = (ImageButton) findViewById(SPResource
                .getIdByName(mContext, "id", "font"));
        mBorderBtn.setOnClickListener(myClickBorderBtn);
        mSlate.setPenColor(mPenViewColor);

        mDeleteBtn = (ImageButton) findViewById(SPResource
                .getIdByName(mContext, "id", "delete"));
        mDeleteBtn.setOnClickListener(myClickDeleteBtn);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Fills the whole group with the inflated layout in coordinates local to this view, so a
        // group spanning left 50 to right 350 gives the layout a width of 300.
        mLayout.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int x = MeasureSpec.getSize(widthMeasureSpec);
        int y = MeasureSpec.getSize(heightMeasureSpec);
        // The child may take up to the given size; the group itself claims the full size it was
        // given.
        mLayout.measure(MeasureSpec.makeMeasureSpec(x, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(y, MeasureSpec.AT_MOST));
        setMeasuredDimension(x, y);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private View.OnClickListener myClickConfirmBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mSlate.isEmpty()) {
                // The button is disabled while the slate data is read and enabled right after.
                v.setEnabled(false);
                String vectorData = mSlate.getPDFVectorData();
                RectF rc = mSlate.getUsedRange();
                v.setEnabled(true);

                // Width and height are floats taken from the area the strokes used. The request
                // code comes from the intent's RequestCode extra, or 1000 if that is absent. The result
                // code passed on is always 0.
                mSignIntent.putExtra("FormWidth", rc.width());
                mSignIntent.putExtra("FormHeight", rc.height());
                mSignIntent.putExtra("SignResult", vectorData);

                int requestCode = mSignIntent.getIntExtra("RequestCode", 1000);
                mReaderViews.onExecuteSignResult(requestCode, 0, mSignIntent);
            } else {
                // An empty slate sends nothing and only shows a short toast.
                Toast.makeText(v.getContext(), "没有做任何签名", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener myClickColorBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mColorPickerDlg = new SPColorPickerDialog(mContext, mPenViewColor, new SPColorPickerDialog.OnColorChangedListener() {
                public void colorChanged(int color) {
                    mPenViewColor = color;
                    setPenViewColor(color);
                    mSlate.setPenColor(color);
                }
            });
            mColorPickerDlg.show();
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // Only the width dialog's seek bar updates the label and mBarValue; the value is kept
            // even if that dialog is then cancelled, so the next dialog opens at it.
            if (seekBar.getId() == SPResource.getIdByName(mContext, "id", "seekBar")) {
                mShowSeekView
                        .setText(mContext
                                .getResources().getString(SPResource.getIdByName(mContext, "string", "select_font"))
                                + ":" + String.valueOf(seekBar.getProgress()));
                mBarValue = seekBar.getProgress();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

            // Releasing the bar at 0 moves it to 1, so confirming after a release never sets a pen
            // size of 0.
            if (seekBar.getProgress() == 0) {
                seekBar.setProgress(1);
            }
        }
    };

    private OnClickListener myClickBorderBtn = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater layout = LayoutInflater.from(mContext);
            View dialogView = layout.inflate(SPResource.getIdByName(mContext, "layout", "sp_border_width"), null);

            // A new dialog view and seek bar are made on each click; mSeekBar always refers to the
            // latest one, which the OK handler reads.
            mSeekBar = (SeekBar) dialogView.findViewById(SPResource.getIdByName(mContext, "id", "seekBar"));

            // Starts at the last recorded position: 1 on first open, even though the slate starts
            // at pen size 10.
            mSeekBar.setProgress(mBarValue);

            mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
            mShowSeekView = (TextView) dialogView.findViewById(SPResource
                    .getIdByName(mContext, "id", "showFont"));

            mShowSeekView
                    .setText(getResources().getString(SPResource.getIdByName(mContext, "string", "select_font"))
                            + ":"
                            + String.valueOf(mSeekBar.getProgress()));
            AlertDialog.Builder fontDlg = new AlertDialog.Builder(mContext);
            fontDlg.setTitle(mContext.getResources()
                    .getString(SPResource.getIdByName(mContext, "string", "switch_font")));
            fontDlg.setView(dialogView);
            fontDlg.setPositiveButton(mContext.getResources().getString(SPResource.getIdByName(mContext, "string", "ok")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Width is six times the bar position, so position 3 gives 18; Cancel
                            // changes nothing.
                            mSlate.setPenSize(1,
                                    SPSignDocViews.this.mSeekBar.getProgress() * 6);

                        }
                    });
            fontDlg.setNegativeButton(mContext.getResources().getString(SPResource.getIdByName(mContext, "string", "cancel")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {

                        }
                    });
            fontDlg.show();
        }
    };

    private View.OnClickListener myClickDeleteBtn = new View.OnClickListener() {
        public void onClick(View v) {
            mSlate.clear();
        }
    };

    /**
     * Builds the swatch by filling a copy of the icon_color drawable edge to edge with the colour,
     * so the swatch keeps the icon's size, then saves the colour to preferences with a synchronous
     * commit.
     */
    private void setPenViewColor(int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                SPResource.getIdByName(mContext, "drawable", "icon_color"))
                .copy(Bitmap.Config.ARGB_8888, true);

        Bitmap bm = Bitmap.createBitmap(bitmap);

        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        paint.setColor(color);

        canvas.drawRect(0, 0, w, h, paint);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.restore();

        mColorView.setImageBitmap(bm);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(IMAGE_SAVE_DIRNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsE = sharedPreferences.edit();
        prefsE.putInt("Color", color);
        prefsE.commit();
    }

    private void addBrushesView() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(IMAGE_SAVE_DIRNAME, Context.MODE_PRIVATE);
        FrameLayout layout = (FrameLayout) findViewById(
                SPResource.getIdByName(mContext, "id", "brushesLayout"));

        mSlate = new SPSlate(mContext);
        // Initial pen size is 10 until a width is chosen in the dialog.
        mSlate.setPenSize(1, 10);

        // Black is the default when no colour has been saved.
        mPenViewColor = sharedPreferences.getInt("Color",
                Color.BLACK);
        mSlate.setPenColor(mPenViewColor);

        mSlate.setBackgroundColor(Color.WHITE);
        layout.addView(mSlate);
    }

    /**
     * Defaults to a non-temporary save.
     */
    public String saveDrawing(String filename) {
        return saveDrawing(filename, false);
    }

    public String saveDrawing(String filename, boolean temporary) {
        // animate, share and clear default to false.
        return saveDrawing(filename, temporary, false, false, false);
    }

    public String saveDrawing(String filename, boolean temporary, boolean animate, boolean share, boolean clear) {
        // A null bitmap from the slate skips saving and returns null.
        Bitmap localBits = mSlate.copyBitmap(!temporary);
        String result = null;

        if (localBits == null) {
            // no bitmap to save
        } else {
            try {
                // Save locally
                File picturesDir = getPicturesDirectory();
                File saveDir = new File(picturesDir, IMAGE_SAVE_DIRNAME);

                // The .nomedia marker, which keeps media scanners out of the folder, is written
                // only when this call creates the folder for a temporary save; a folder that
                // already exists is left as is.
                if (!saveDir.exists()) {
                    if (!saveDir.mkdirs()) {
                        throw new IOException("cannot create dirs: " + saveDir);
                    }

                    if (temporary) {
                        File nomedia = new File(saveDir, ".nomedia");

                        if (!nomedia.exists()) {
                            try (FileOutputStream marker = new FileOutputStream(nomedia)) {
                                marker.write('\n');
                            }
                        }
                    }
                }

                // An existing file with the same name is overwritten.
                File file = new File(saveDir, filename);
                OutputStream os = new FileOutputStream(file);

                // PNG is lossless, so the quality argument 0 does not lower image quality; the
                // bitmap is recycled once written and must not be used again.
                localBits.compress(Bitmap.CompressFormat.PNG, 0, os);
                localBits.recycle();
                os.close();

                // Returns the saved file's path; any IOException is logged and the result stays
                // null.
                result = file.toString();
                mSlate.clearAnimation();
            } catch (IOException e) {
                Log.e("saveDrawing:", "save: error: " + e);
            }

        }

        return result;
    }

    @SuppressLint("SdCardPath")
    public File getPicturesDirectory() {
        File dir;

        // API 8 and above ask the platform for the public Pictures folder; older versions fall
        // back to a fixed path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        else {
            dir = new File("/sdcard/Pictures");
        }

        return dir;
    }
}
