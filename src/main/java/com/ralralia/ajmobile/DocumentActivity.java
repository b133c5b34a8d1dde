/*
 * Shows a PDF passed in as a file URI and stamps image annotations onto it. The inner fragment
 * opens the document into mDoc, adds the reader view and, on a first start, stamps up to three
 * signature images beside label text found on each page. The save button stamps a seal image
 * copied from the assets, and the print button renders each page to a PNG and stamps it back over
 * its page. Both then save and hand the file to an external print activity. The fragment must have
 * opened mDoc before either button is used, and onDestroy closes it.
 */
package com.ralralia.ajmobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.sydanor.pdf.SPReaderViews;
import com.sydanor.pdf.SPResource;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPAnnotation.Appearance_Type;
import com.sydanor.pdf.core.SPAnnotation.Image_Type;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.ralralia.android.aj.aqyver.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ValidFragment")
public class DocumentActivity extends FragmentActivity {

	/**
	 * Created and opened by the fragment on each onCreateView; every stamping, rendering and
	 * saving method works on it, and it is null only after onDestroy.
	 */
	private SPDocument mDoc;

	/**
	 * The page view returned by mReaderView; the stamping loops call its refresh(i) so new stamps
	 * show at once.
	 */
	private SPView mView;
	private SPReaderViews mReaderView;

	/**
	 * Static, so the path outlives this instance and a rebuilt screen reopens the same file; it is
	 * assigned only for file URIs.
	 */
	private static String mFilePath;
	Toast toast;
	/**
	 * Same path as mFilePath; the back-press dialog prints this copy.
	 */
	public String paths;
	/** True when the screen is rebuilt from saved state; its signatures were stamped before. */
	private boolean mRebuilt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment is an inner class that the fragment manager cannot create again, so a
		// rebuilt screen drops its saved fragments and adds a new one below.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		mRebuilt = savedInstanceState != null;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.document_activity);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		final Button btn = (Button) findViewById(R.id.save_btn);
		String city = Constant.RYSZ_QX;
		System.out.println("-------kai Constant.RYSZ_QX:" + city);

		// The seal button stays visible only when the configured value equals this exact string.
		if (!city.equals("北京市")) {

			btn.setVisibility(View.GONE);
		}
		
		
		// Copies the seal asset to storage, sizes it, stamps it on every page, deletes the copied
		// file and saves the document.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String img = getSignatureFile("pub.png");
				Bitmap key = BitmapFactory.decodeFile(img);
				// A seal that could not be copied or read stamps nothing.
				if (key == null) {
					Toast.makeText(DocumentActivity.this, "公章文件不可用", Toast.LENGTH_SHORT).show();
					return;
				}
				float w = key.getWidth();
				float h = key.getHeight();
				key.recycle();
				// Treats the image as 288 pixels per inch and converts to PDF points at 72 per
				// inch, e.g. a 576 by 288 pixel seal becomes 144 by 72 points.
				w = 72 * w / 288;
				h = 72 * h / 288;

				int pageCount = (int) mDoc.getPages().getCount();
				Toast.makeText(DocumentActivity.this, "正在加盖公章。",
						Toast.LENGTH_SHORT).show();

				// With exactly three pages nothing is stamped and the copied seal file is kept,
				// but the document is still saved.
				if (pageCount != 3) {
					for (int i = 0; i < pageCount; i++) {
						SPPage page = mDoc.getPages().getPage(i);
						page.load();
						SPAnnotation stamp = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						stamp.setBlendMode("Multiply");

						float rect[] = new float[4];
						float rcx = 475.36002f;
						float rcy = 135.95251f;
						float rch = 12;

						// The seal's right edge sits at rcx and it is centred on rcy + rch/2; for
						// a 144 by 72 point seal the rect is (331.36, 105.95) to (475.36, 177.95).
						rect[0] = rcx - w;
						rect[1] = rcy + rch / 2 - h / 2;

						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;
						System.out.println("--- 签章位置：rect[0]=" + rect[0] + "---rect[1]="
								+ rect[1] + "---rect[2]=" + rect[2]
								+ "---rect[3]==" + rect[3]);

						stamp.setRect(rect); // 设定签章区域
						stamp.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.PNG, img);

						// The page is freed before refreshPage and the view refresh so the redrawn
						// page includes the new stamp.
						page.free();
						mDoc.refreshPage(i, false);

						mView.refresh(i);

					}
					// The seal file is deleted once every page has it.
					boolean df = new File(img).delete();

					System.out.println("---- delete file img :" + df);

				}

				mDoc.save();
			}
		});
		
		
		
		Button printButton = (Button) findViewById(R.id.print_btn);
		// Renders every page to a PNG, stamps each image over its page as a full-page stamp,
		// saves, then sends the file to the print activity.
		printButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toast = Toast.makeText(getApplicationContext(),
						"正在准备打印。。。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				
				String picturePaths = getPic();
				System.out.println("-------------kai to pring path:"+paths);
				mDoc.save();
				// getPic ends its list with a comma; String.split drops the trailing empty entry,
				// so each entry's position is used as its page index.
				String[] pictures = picturePaths.split(",");
				if (pictures.length > 0) {
					for (int i = 0; i < pictures.length; i++) {
						testtopdf(pictures[i], i);
					}
				}
				
				mDoc.save();
				System.out.println("-------------kai to pring mfilepath:"+mFilePath);
				printPdf(mFilePath);
			}
		});
		

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Only the file scheme sets the path; getPath gives the local file path the document is
		// opened from.
		if (uri.getScheme().equals("file")) { // load a file according to the
												// url.
			mFilePath = uri.getPath();
			paths = mFilePath;
		}

		// Added on every create; a rebuilt screen has already dropped the old fragment's saved
		// state.
		PlaceholderFragment fragment = new PlaceholderFragment(this);

		getSupportFragmentManager().beginTransaction()
				.add(com.sydanor.pdf.sdk.R.id.container, fragment).commit();
	}
	
	
	
	/**
	 * Copies the named asset to ajzf/PUB on external storage, overwriting any earlier copy. mkdir
	 * makes only the last folder, so ajzf must already exist. The path is returned even when the
	 * copy fails. Both streams are closed in every case.
	 */
	String getSignatureFile(String key) {
		String dirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ajzf/PUB/";
		File path = new File(dirPath);
		if (!path.exists()) {
			System.out.println("文件不存在，则创建" + path);
			path.mkdir();
		}
		String fileName = Environment.getExternalStorageDirectory().getPath()
				+ "/ajzf/PUB/" + key;
		System.out.println("------------kai print path2:" + fileName);
		try (FileOutputStream fos = new FileOutputStream(fileName);
				InputStream is = getAssets().open(key)) {
			if (is != null) {
				int length = is.available();
				byte[] buf = new byte[length];
				is.read(buf);
				fos.write(buf);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileName;
	}
	
	
	@Override
	public void onBackPressed() {

		// Asks only when the document has unsaved changes; otherwise the default back handling
		// closes the screen.
		if ((mDoc != null) && mDoc.isModified()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON1) { // save document.
						mDoc.save();
					}
					// Runs after either button, so the file is sent to print whether or not the
					// changes were saved, and the screen then closes.
					printPdf(paths);
					finish();
				}
			};

			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("iStylePDF");
			alert.setMessage("文档已经修改，确认是否保存文档？");
			alert.setButton(
					DialogInterface.BUTTON1,
					getString(SPResource.getIdByName(getApplicationContext(),
							"string", "ok")), listener);
			alert.setButton(
					DialogInterface.BUTTON2,
					getString(SPResource.getIdByName(getApplicationContext(),
							"string", "cancel")), listener);

			alert.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Closed after super.onDestroy and cleared so later null checks such as onBackPressed see
		// no document.
		if (mDoc != null) {
			mDoc.close();
			mDoc = null;
		}
	}

	/**
	 * Only the first argument is used. The PDF is handed to a specific external print activity;
	 * when that app is not installed, a toast says so.
	 */
	public void printPdf(String... strings) {
		
		String path = strings[0];
		
		System.out.println("---------kai  File  path:" + path);

		File file = new File(path);

		// An explicit component targets one app's PDF print activity, so no chooser is shown and
		// the call fails if that app is absent.
		ComponentName comp = new ComponentName(
				"com.dynamixsoftware.printershare",
				"com.dynamixsoftware.printershare.ActivityPrintPDF");
		Intent printInt = new Intent();
		printInt.setComponent(comp);
		printInt.setAction(Intent.ACTION_VIEW);
		
		printInt.setType("application/pdf");

		printInt.setData(Uri.fromFile(file));

		try {
			startActivity(printInt);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有安装打印程序", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */

	public class PlaceholderFragment extends Fragment {

		/**
		 * Used both to build the placeholder view and to create the reader view.
		 */
		private Context mContext;

		@SuppressLint("ValidFragment")
		public PlaceholderFragment(Context context) {

			this.mContext = context;

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Only a gray backdrop is returned; the reader itself is added straight to the
			// activity's content by drawView.
			View rootView = new View(this.mContext);
			rootView.setBackgroundColor(Color.GRAY);
			
			
				// Each call replaces mDoc with a new document; open returning 0 is taken as
				// success, and on any other result no view is drawn.
				mDoc = new SPDocument();
				if (mDoc.open(mFilePath) == 0)
					drawView();
			
			return rootView;
		}

		public void drawView() {
			// Builds the reader over mDoc and layers it over the activity at full size, then shows
			// the first page.
			mReaderView = new SPReaderViews(this.mContext, mDoc);
			mView = mReaderView.showDocument();
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			addContentView(mReaderView, params);
			mView.goToPage(0);
			// A rebuilt screen skips stamping, so reopening the saved file does not stamp the
			// signatures twice.
			if (mRebuilt) {
				return;
			}
			
			String img1 = Constant.PICTRUE_QM1;
			String img2 = Constant.PICTRUE_QM2;
			String img3 = Constant.PICTRUE_QM3;

			System.out.println("-------kai Constant.PICTRUE_QM1:" + img1);
			// An empty path means that signature image was not supplied and is skipped.
			if (!img1.equals("")) {
				addQm(img1);
			}
			if (!img2.equals("")) {
				addQm2(img2);
			}
			if (!img3.equals("")) {
				addQm3(img3);
			}

		}

	}
	/**
	 * Renders each page at 300 dpi into save<i>.png at the storage root and returns the written
	 * paths joined with commas, each followed by a comma; pages that fail to render or write are
	 * left out.
	 */
	public String getPic() {
		String picpath="";
		int pageCount = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			SPRect bounds = mDoc.getPageBounds(i, SPBoxEnum.MEDIA);
			float dpi = 300;
			// Bounds are scaled from points to 300-dpi pixels, e.g. a page 595 points wide gives
			// urx = llx + 595 * 300 / 72, about 2479 pixels across.
			bounds.urx = bounds.llx + ((bounds.width() * dpi) / 72);
			bounds.ury = bounds.lly + ((bounds.height() * dpi) / 72);
			Bitmap bmBitmap = mDoc.renderPageToBitmap(i, dpi, new Rect(
					(int) bounds.llx, (int) bounds.lly, (int) bounds.urx,
					(int) bounds.ury));
			if (bmBitmap != null) {
				String pp = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/save" + i + ".png"; // 保存的路径
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(pp);
					bmBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					// The path is appended only after compress returns and before flush and close,
					// so a later IO error is logged while the path stays in the list.
					picpath+=pp+",";
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				bmBitmap.recycle();
			}

		}
		return picpath;
	}

	/**
	 * Turns the image at photoPath upright from its EXIF orientation, overwrites the file, then
	 * stamps it across a fixed rectangle on page pageIndex. The caller saves the document
	 * afterwards.
	 */
	public void testtopdf(String photoPath, int pageIndex) {

		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(photoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int attr = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		int angle;
		// Only the three pure rotation tags map to an angle; every other value, mirrored ones
		// included, leaves the image as it is.
		switch (attr) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			angle = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			angle = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			angle = 270;
			break;
		default:
			angle = 0;
			break;
		}
		Bitmap jpgImg = BitmapFactory.decodeFile(photoPath);
		// The rotated bitmap is written back as PNG over the same path, because the stamp below
		// reads its image from that file.
		if (angle > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			Bitmap resizedBitmap = Bitmap.createBitmap(jpgImg, 0, 0,
					jpgImg.getWidth(), jpgImg.getHeight(), matrix, true);
			jpgImg.recycle();
			jpgImg = resizedBitmap;

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(photoPath);
				jpgImg.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		float w = jpgImg.getWidth();
		float h = jpgImg.getHeight();

		jpgImg.recycle();
		

		float scalex = w / 559 ;
		float scaley = h /806 ;
		float scale = Math.max(scalex, scaley);
		
		 w = w / scale ;
		 h = h / scale ; 
		 
		SPPage page = mDoc.getPages().getPage(pageIndex);
		page.load();
		SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

		float rect[] = new float[4];
		// The stamp spans from the page origin to (595, 842) in PDF points whatever the image's
		// size.
		rect[0] = 0;
		rect[1] =0;
		rect[2] =595;
		rect[3] = 842;

		stamp.setRect(rect); // 设定签章区域
		System.out.println("----------- kai photoPath:" + photoPath);
		stamp.setImageAppearance(Appearance_Type.STANDARD, Image_Type.PNG,	photoPath);
		// No refresh or save happens here; the print button saves after all pages are stamped.
		page.free();
		

	}

	/**
	 * Places the image to the right of each search result for the label text on every page, then
	 * saves. Refreshing each page in the view shows the stamps at once.
	 */
	public void addQm(String img) {

		System.out.println("----- kai img:" + img);

		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();
		key.recycle();

		w = 72 * w / 288;
		h = 72 * h / 288;

		int pageCount = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			page.load();
			boolean bl = page.searchFirst("检查人员（签名）：", true, false);

			if (bl) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect();
					if (rc != null) {
						SPAnnotation stamp = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						stamp.setBlendMode("Multiply");
						float rect[] = new float[4];
						// The stamp's left edge is the label's right edge, and its bottom is a
						// quarter of the stamp height below the label's vertical middle.
						rect[0] = rc.llx + rc.width();
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;
						stamp.setRect(rect); // 设定签章区域
						stamp.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, img);

					}
				}
			}

			page.free();
			mDoc.refreshPage(i, false);
			mView.refresh(i);
		}

		mDoc.save();
	}
	/**
	 * Same as addQm for the same label, but shifted one label width further right so it sits
	 * beside the first signature.
	 */
	public void addQm2(String img) {

		System.out.println("----- kai img:" + img);

		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();
		key.recycle();

		w = 72 * w / 288;
		h = 72 * h / 288;

		int pageCount = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			page.load();
			boolean bl = page.searchFirst("检查人员（签名）：", true, false);

			if (bl) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect();
					if (rc != null) {
						SPAnnotation stamp = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						stamp.setBlendMode("Multiply");
						float rect[] = new float[4];
						// With a label 100 points wide at llx 50, this stamp starts at 250, while
						// addQm's starts at 150.
						rect[0] = rc.llx + rc.width() * 2;
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;
						stamp.setRect(rect); // 设定签章区域
						stamp.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, img);
						
					}
				}
			}

			page.free();
			mDoc.refreshPage(i, false);
			mView.refresh(i);
		}

		mDoc.save();
	}
	/**
	 * Same placement as addQm, for a different label text, so this image lands beside that label.
	 */
	public void addQm3(String img) {

		System.out.println("----- kai img:" + img);

		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();
		key.recycle();

		w = 72 * w / 288;
		h = 72 * h / 288;

		int pageCount = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			page.load();
			boolean bl = page.searchFirst("负责人（签名）：", true, false);

			if (bl) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect();
					if (rc != null) {
						SPAnnotation stamp = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						stamp.setBlendMode("Multiply");
						float rect[] = new float[4];
						rect[0] = rc.llx + rc.width();
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;
						stamp.setRect(rect); // 设定签章区域
						stamp.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, img);
					}
				}
			}

			page.free();
			mDoc.refreshPage(i, false);
			mView.refresh(i);
		}

		mDoc.save();
	}
	

	/**
	 * Empties root recursively but leaves root itself; recursing on a plain file does nothing
	 * because listFiles returns null for it, and delete errors are ignored.
	 */
	private static void deleteAllFiles(File root) {
		File files[] = root.listFiles();
		if (files != null){
			for (File f : files) {
				if (f.isDirectory()) { 
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
}
