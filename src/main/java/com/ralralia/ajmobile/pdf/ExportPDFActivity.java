/*
 * Shows a PDF opened from a file URI, stamps signature, seal and supplementary photo images onto
 * its pages as stamp annotations, and can export the result. onCreate stores the path in the
 * static mFilePath and adds PlaceholderFragment. Its onCreateView opens mDoc, and its drawView
 * attaches the viewer and runs addQm, addQm2, addQm3, addgz and blimg, which pick pages and
 * rectangles from Constant values and mostly end by saving. The button handlers and the back key
 * work on the same mDoc and mView, so the fragment must have set both before any of them runs.
 * Export renders pages to PNGs, lays each image back over its page, copies the saved file to a
 * dated name and reports that path through the static callback mcb, which GetPram sets.
 */
package com.ralralia.ajmobile.pdf;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.sydanor.pdf.SPReaderViews;
import com.sydanor.pdf.SPResource;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.ralralia.ajmobile.Constant;
import com.ralralia.ajmobile.JavaScriptInterface;
import com.ralralia.android.aj.aqyver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The inner fragment writes mDoc, mReaderView and mView on this activity, so it holds an implicit
 * reference to the activity and cannot be recreated by the framework on its own.
 */
@SuppressLint({ "ValidFragment", "ShowToast" })
public class ExportPDFActivity extends FragmentActivity{
	// Container view built by the fragment's drawView and added on top of the activity's layout.
	private SPReaderViews  mReaderView;
	// Opened in the fragment's onCreateView and closed and cleared in onDestroy; every stamping
	// and export method reads it without a null check.
	private SPDocument mDoc;
	// Page view returned by showDocument; refreshed page by page after each annotation so the
	// change is drawn.
	private SPView mView;
	// Static, so its value outlives one activity instance and is read by the fragment when it
	// opens the document.
	private static String mFilePath;	
	// Same path as mFilePath, kept per instance; onBackPressed passes it to printPdf.
	public String paths;
	// Shown by initToast when the timer from execToast fires.
	Toast toast;
	// Static callback that GetPram stores; getPDFFile hands it the exported path, so a GetPram
	// must be built before an export.
	static JavaScriptInterface.myCallback mcb;
	/** True when the screen is rebuilt from saved state; its pages were stamped before. */
	private boolean mRebuilt;
	

	// Builds the screen, wires the three buttons, reads the document path from the intent and adds
	// the fragment that loads and stamps the document.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment is an inner class that the fragment manager cannot create again, so a
		// rebuilt screen drops its saved fragments and adds a new one below.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		// Recorded before super.onCreate so drawView can tell a fresh start from a recreation.
		mRebuilt = savedInstanceState != null;
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt
		// after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pdf_document_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.pdf_titlebar);
		Button saveButton = (Button) findViewById(R.id.save_btn2);		
		String qx = Constant.RYSZ_QX;
		System.out.println("-------dbg Constant.RYSZ_QX:" + qx);	
		// The seal button stays visible only when the region value equals this fixed string;
		// otherwise it is removed from the layout, though its listener is still attached.
		if (!qx.equals("北京市")) {
			saveButton.setVisibility(View.GONE);
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Copies the seal asset out to storage first because setImageAppearance takes
					// a file path, not a bitmap.
					String img=getSignatureFile("pub.png");
					Bitmap key = BitmapFactory.decodeFile(img);
					// A seal that could not be copied or read stamps nothing.
					if (key == null) {
						Toast.makeText(ExportPDFActivity.this, "公章文件不可用", Toast.LENGTH_SHORT).show();
						return;
					}
					float w = key.getWidth(),h = key.getHeight();
					key.recycle();
				    // Pixel size is turned into PDF points as if the image were 288 dpi, a factor
				    // of one quarter: a 400 x 320 image becomes 100 x 80 points.
				    w = w * 72 / 288;
				    h = h * 72 / 288;
					SPAnnotation stamp;
					float[] rect = new float[4];	//(llx, lly, urx, ury)
					//页码
					int pagenumber = (int) mDoc.getPages().getCount();
					Toast.makeText(ExportPDFActivity.this,"正在加盖公章。",Toast.LENGTH_SHORT).show();
					if (pagenumber==0) {
						System.out.println("--------- pagenumber:"+3);
					} else {
						// Every page gets its own stamp at the same spot; running the handler
						// again adds a second stamp on each page.
						for (int i = 0; i < pagenumber; i++) {								
							SPPage page = mDoc.getPages().getPage(i);	//从0开始计算页码
							page.load();
							stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
				        	stamp.setBlendMode("Multiply");
				        	//公章位置：右边缘对齐 x=475.36002
							rect[0] = 475.36002f - w;
				            rect[1] = 135.95251f+12/2-h/2;//注意：y从下往上是增加
				            rect[2] = rect[0] + w;//x+x长度
				            rect[3] = rect[1] + h;//y+y长度
				            System.out.println("--- 签章位置：rect[0]=" + rect[0] + "---rect[1]=" + rect[1] + "---rect[2]=" + rect[2] + "---rect[3]==" + rect[3]);
				            stamp.setRect(rect);
				            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.PNG, img);
				            // The page is freed before refreshPage and mView.refresh so the viewer
				            // redraws from the updated page.
				            page.free();
				            mDoc.refreshPage(i, false);					
							mView.refresh(i);
						}
				}  
				// Saves once after all pages, even when the document has no pages.
				mDoc.save();				    				    				
			}
		});

		final Button printButton = (Button) findViewById(R.id.exprot_btn);
		// The export button is hidden, so this path runs only if something makes the button
		// visible again.
		printButton.setVisibility(View.GONE);
		printButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(ExportPDFActivity.this, "正在生成PDF", Toast.LENGTH_LONG).show();
				// Pages are rendered to images before any image is laid over them, so each picture
				// shows the page content as it is now.
				String picturePaths= getPic();//获取到图片,转为pdf
				System.out.println("-------------dbg to pring path:"+paths);
				mDoc.save();
				// The trailing comma from getPic adds no element, because String.split drops
				// trailing empty strings.
				String[] pictures=picturePaths.split(",");
				if (pictures.length>0) {
					for (int i = 0; i < pictures.length; i++) {
						// Picture i goes onto page i, so the order of paths from getPic must match
						// page order.
						testtopdf(pictures[i],i);						
					}
				}				
				mDoc.save();//保存图片放入pdf文件
				System.out.println("-------------dbg to pring mfilepath:"+mFilePath);
				// Copies the saved file to the export folder and deletes the source before the
				// activity closes.
				getPDFFile(mFilePath);//保存文件到本地
				finish();	
			}
		});

		final Button closeButton = (Button) findViewById(R.id.save_btn3);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();	
			}
		});

		// The document path comes only from the intent data URI.
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri == null) System.out.println("---------------dbg---------------");
		// Only file URIs set the path; because mFilePath is static, any other scheme leaves the
		// value from an earlier instance.
		if (uri.getScheme().equals("file")) {
			mFilePath = uri.getPath();
			paths=mFilePath;
		}

		// The activity is passed as the fragment's Context and is also the outer instance whose
		// fields the fragment fills.
		final ExportPDFActivity.PlaceholderFragment fragment = new ExportPDFActivity.PlaceholderFragment(this);
		// The fragment loads the document; its drawView stamps only on a fresh start, so
		// recreation does not stamp the same pages twice.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.exprotpage, fragment).commit();

	}
	
   // 将 assets 中的文件复制到外部存储根目录，返回复制后的路径
   String getSignatureFile(String key) {
    	// The asset is copied to the storage root under its own name, overwriting any file already
    	// there. The path is returned even if the copy threw; both streams are closed either way.
    	String path = Environment.getExternalStorageDirectory().getPath() + "/" + key;
    	// A second call with the same key rewrites the same file.
    	System.out.println("------------dbg print path2:"+path);
        try (FileOutputStream outStream = new FileOutputStream(path);
	        InputStream is = this.getAssets().open(key)) {
	        if(is!=null) {
	        	// The asset is read in one read call into a buffer sized by available().
	        	int len = is.available();
	        	byte[] cert = new byte[len];
	        	is.read(cert);	 
	        	outStream.write(cert);
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
       return path;
    }
   
	// When the document has unsaved changes, asks whether to save. Either answer goes on to
	// printPdf and finish; only the positive button saves first.
	@Override
	public void onBackPressed() {
		if (mDoc != null && mDoc.isModified()) {
			// One listener serves both buttons, so the choice is told apart only by the which
			// value.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						mDoc.save();
					}
					printPdf(paths);
					finish();
				}
			};
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("iStylePDF");
			alert.setMessage("文档已经修改，确认是否保存文档？");
			// Button labels come from resources looked up by name through the PDF library's
			// SPResource helper.
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(SPResource.getIdByName(
							getApplicationContext(), "string", "ok")),listener);
			alert.setButton(
					AlertDialog.BUTTON_NEGATIVE,getString(SPResource.getIdByName(
									getApplicationContext(), "string", "cancel")),listener);
			alert.show();
		} else {
			// With no document or no changes, the usual back handling runs and nothing is printed.
			super.onBackPressed();
		}
	}

	// Closes the document after the super call and clears the field, so later code that checks
	// mDoc for null sees it gone.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDoc != null) {
			mDoc.close();
			mDoc = null;
		}
	}
	
	// Only the first argument is used; calling with no arguments throws
	// ArrayIndexOutOfBoundsException.
	public void printPdf(String... f){  
		String path=f[0];
        System.out.println("---------dbg  File  path:"+path);  
        File file =new File(path);  
        // Explicit component for one print app. If that package is not installed, a toast says so.
        ComponentName comp = new ComponentName("com.dynamixsoftware.printershare.amazon", "com.dynamixsoftware.printershare.ActivityPrintPDF");   
        Intent printIntent = new Intent();   
        printIntent.setComponent(comp);  
        // Together with the explicit component, the action, MIME type and file URI say exactly
        // which activity opens which PDF.
        printIntent.setAction(Intent.ACTION_VIEW);   
        printIntent.setType("application/pdf");   
        printIntent.setData(Uri.fromFile(file));  
        try {
            startActivity(printIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有安装打印程序", Toast.LENGTH_LONG).show();
        }
    }
	
	// 把每一页渲染成 PNG 图片，返回以逗号分隔的图片路径
	public String getPic(){
		int i=0;
		int cnt = (int) mDoc.getPages().getCount();	      
	    // Pages are rendered at 300 dpi, and page size in points is turned into pixels by dpi /
	    // 72.
	    float dpi = 300;	 
	    String picpath="";
	    for (i = 0; i < cnt; i++) {
 			SPRect bounds = mDoc.getPageBounds(i, SPBoxEnum.MEDIA);
 			// Only the upper corner is scaled; the lower-left corner stays in place. A 595 x 842
 			// point page at 0,0 becomes a 2479 x 3508 pixel rectangle after the int cast.
 			bounds.urx = bounds.width() * dpi / 72 + bounds.llx;
 			bounds.ury = bounds.height() * dpi / 72 + bounds.lly;
 			Bitmap bmBitmap = mDoc.renderPageToBitmap(i, dpi, new Rect((int)bounds.llx, (int)bounds.lly, (int)bounds.urx, (int)bounds.ury));
 			if (bmBitmap != null) {
 				// Files are named by page index in the storage root, so a new export overwrites
 				// images from an earlier one.
 				String path = Environment.getExternalStorageDirectory().getPath() +"/save"+i+".png" ;
 				try 
 				{  
 					FileOutputStream out = new FileOutputStream(path);  
 					bmBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
 					// The path is added to the list before flush and close, so it is listed even
 					// if those later fail.
 					picpath+=path+",";
 					out.flush();  
 					out.close();  

 				} catch (FileNotFoundException e) 
 				{  
 					e.printStackTrace();  
 				} catch (IOException e) 
 				{  
 					e.printStackTrace();  
 				}
 				// Recycled in every case, including after a write error, to free the large bitmap
 				// at once.
 				bmBitmap.recycle();	
 			}
 		}
	    return picpath;
	}
	
	// Lays the image at photoPath over the whole page pageIndex as a stamp annotation. When EXIF
	// asks for rotation, the image file is rewritten upright first.
	public void testtopdf(String photoPath,int pageIndex) {     	         
        ExifInterface exifInterface = null;//用于修正拍照图片的方向
		try {
			exifInterface = new ExifInterface(photoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Only the three rotation tags are handled; flipped or transposed orientations and a
        // missing tag leave degree at 0.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degree=0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        	degree = 90;  
        	  
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {  
        	degree = 180;  
        	  
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {  
        	degree = 270;
        	  
        } 
        Bitmap jpgImg = BitmapFactory.decodeFile(photoPath);  
        if(degree > 0){
        	//旋转图片
        	Matrix matrix = new Matrix();
	    	matrix.postRotate(degree);
	    	// setImageAppearance reads the image from the file, not from this bitmap. That is why
	    	// the rotated bitmap is written back over photoPath before use.
	    	Bitmap resizedBitmap = Bitmap.createBitmap(jpgImg, 0, 0, jpgImg.getWidth(), jpgImg.getHeight(), matrix, true);
	    	jpgImg.recycle();
	    	jpgImg=resizedBitmap;
	    	//保存图片
            try  
            {  
                FileOutputStream out = new FileOutputStream(photoPath);  
                jpgImg.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();  
                out.close();  
   
            } catch (FileNotFoundException e)  
            {  
                e.printStackTrace();  
            } catch (IOException e)  
            {  
                e.printStackTrace();  
            }        		
        }  
		// Width and height are read from the bitmap after rotation, so a 90 or 270 degree turn
		// swaps them.
		float w = jpgImg.getWidth(), h = jpgImg.getHeight();
		jpgImg.recycle();
		SPAnnotation stamp;
		float[] rect = new float[4];	//(llx, lly, urx, ury)
        float scaleX=w/559;
        float scaleY=h/806;
        
        float scale=Math.max(scaleX, scaleY);
        float fitWidth=w/scale;
        float fitHeight=h/scale;        
         					
		SPPage page = mDoc.getPages().getPage(pageIndex);	//从零开始计算页码
		page.load();
		stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
		//铺满整个 A4 页面 (595x842)
		rect[0] = 0;
        rect[1] = 0;
        rect[2] = 595;//x+x长度
        rect[3] = 842;//y+y长度
        stamp.setRect(rect);  
        System.out.println("----------- dbg photoPath:"+photoPath);
        stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.PNG, photoPath);
        // No refresh or save happens here; the export handler saves after all pages.
        page.free();		                 
	}
	
	// Stamps the image to the right of each label match that searchNext reports, on every page,
	// then saves once.
	public void addQm(String img) {
		System.out.println("----- dbg img:"+img);
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth(), h = key.getHeight();
		key.recycle();
	    // Same 288 dpi to points scaling as the seal button, so a 200 x 120 pixel image becomes 50
	    // x 30 points.
	    w = w * 72 / 288;
	    h = h * 72 / 288;

		int pagenumber = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pagenumber; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			page.load();
			if (page.searchFirst("检查人员（签名）：", true, false)) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect(); 
					if (rc != null) {
						SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
						stamp.setBlendMode("Multiply");
						float[] rect = new float[4];	//(llx, lly, urx, ury)
						// The image starts at the label's right edge.
						rect[0] = rc.llx + rc.width();
						// The bottom sits a quarter of the image height below the label's middle.
						// For a label with lly 100 and height 12 and h = 30, rect[1] = 106 - 7.5 =
						// 98.5.
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
			            rect[2] = rect[0] + w;//x+x长度
			            rect[3] = rect[1] + h;//y+y长度
			            stamp.setRect(rect);
			            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, img);
					}
				}
			}
			// Each page is freed, refreshed and redrawn whether or not the label was found on it.
			page.free();
			mDoc.refreshPage(i, false);
			mView.refresh(i);
		}	
	    mDoc.save();	
	}
	
	// Same steps as addQm with the same label, but placed lower. The bottom sits one and a half
	// image heights below the label's middle: with lly 100, height 12 and h = 30, rect[1] = 106 -
	// 45 = 61, so this image sits under the one from addQm.
	public void addQm2(String img) {
		System.out.println("----- dbg img2:"+img);
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth(), h = key.getHeight();
		key.recycle();
	    w = w * 72 / 288;
	    h = h * 72 / 288;

		int pagenumber = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pagenumber; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			page.load();
			if (page.searchFirst("检查人员（签名）：", true, false)) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect(); 
					if (rc != null) {
						SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
						stamp.setBlendMode("Multiply");
						float[] rect = new float[4];	//(llx, lly, urx, ury)
						rect[0] = rc.llx + rc.width();
						rect[1] = rc.lly + rc.height() / 2 - h*3/2;
			            rect[2] = rect[0] + w;//x+x长度
			            rect[3] = rect[1] + h;//y+y长度
			            stamp.setRect(rect);
			            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, img);
					}
				}
			}
			page.free();
			mDoc.refreshPage(i, false);
			mView.refresh(i);
		}	
	    mDoc.save();	
	}
	
	// Same steps and placement as addQm, but searches for a different label text.
	public void addQm3(String img) {
		System.out.println("----- dbg img:"+img);
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth(), h = key.getHeight();
		key.recycle();
	    w = w * 72 / 288;
	    h = h * 72 / 288;

		int pagenumber = (int) mDoc.getPages().getCount();
		for (int i = 0; i < pagenumber; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			page.load();
			if (page.searchFirst("负责人（签名）：", true, false)) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect(); 
					if (rc != null) {
						SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
						stamp.setBlendMode("Multiply");
						float[] rect = new float[4];	//(llx, lly, urx, ury)
						rect[0] = rc.llx + rc.width();
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
			            rect[2] = rect[0] + w;//x+x长度
			            rect[3] = rect[1] + h;//y+y长度
			            stamp.setRect(rect);
			            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, img);
					}
				}
			}
			page.free();
			mDoc.refreshPage(i, false);
			mView.refresh(i);
		}	
	    mDoc.save();	
	}
	
	// Stamps the seal at a fixed spot on each page except the pages set aside for supplementary
	// photos, then saves. Always returns an empty string.
	public String addgz(String img) {
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth(), h = key.getHeight();
		key.recycle();
	    // This image is scaled as if it were 192 dpi, three eighths of its pixel size: 320 x 320
	    // pixels become 120 x 120 points.
	    w = w * 72 / 192;
	    h = h * 72 / 192;
		SPAnnotation stamp;
		float[] rect = new float[4];	//(llx, lly, urx, ury)
		
		//页码
		int pagenumber = (int) mDoc.getPages().getCount();
		if (pagenumber==0) {
			System.out.println("--------- pagenumber:"+3);
		} else {
			for (int i = 0; i < pagenumber; i++) {								
				String ws1=Constant.PICTRUE_WS1;
				String ws2=Constant.PICTRUE_WS2;
				System.out.println("--------- ws1:"+ws1);
				int bl=0;
				// With both photo paths set, the last two pages are skipped (bl 1 and 2). With
				// only the first set, the last page is skipped. With no photo paths, every page is
				// stamped.
				if (!ws1.equals("") && !ws2.equals("")) {
					//判断是不是倒数第二页
					if (i==pagenumber-2) {
						bl=1;
					}else if (i==pagenumber-1) {
						bl=2;
					}
				}else if (!ws1.equals("") && ws2.equals("")) {
					//判断是不是最后一页
					if (i==pagenumber-1) {
						bl=1;
					}
				}
				//补录照片所在的页不加盖公章
				if (bl==1 || bl==2) {
				}else if (bl==0) {
					// An empty seal path ends the whole loop at the first page that would be
					// stamped, but the save below still runs.
					if (Constant.PICTRUE_STAMP.equals("")) {
						break;
					}
					SPPage page = mDoc.getPages().getPage(i);	//从0开始计算页码
					page.load();
					stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
		        	stamp.setBlendMode("Multiply");
		        	//公章位置：右边缘对齐 x=475.36002
					rect[0] = 475.36002f - w;
		            rect[1] = 135.95251f+12/2-h/2;//注意：y从下往上是增加
		            rect[2] = rect[0] + w;//x+x长度
		            rect[3] = rect[1] + h;//y+y长度
		            System.out.println("--- 签章位置：rect[0]=" + rect[0] + "---rect[1]=" + rect[1] + "---rect[2]=" + rect[2] + "---rect[3]==" + rect[3]);
		            stamp.setRect(rect);
		            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.PNG, img);
		            page.free();
		            mDoc.refreshPage(i, false);					
					mView.refresh(i);
				}
			}					
		}   
		mDoc.save();
		return "";
	}
			
	// Lays each supplementary photo over a whole page: with both paths set, the first goes on the
	// second-to-last page and the second on the last; with only the first set, it goes on the last
	// page. Returns an empty string.
	public String blimg(){
		//添加补录照片
		int pagenumber = 0;
		pagenumber=(int) mDoc.getPages().getCount();
		for (int i = 0; i < pagenumber; i++) { 
			String ws1=Constant.PICTRUE_WS1;
			String ws2=Constant.PICTRUE_WS2;
			//补录1、补录2都存在时：倒数第二页添加第一个，最后一页添加第二个；只有补录1时在最后一页添加
			System.out.println("--------- ws1:"+ws1);
			int bl=0;
			if (!ws1.equals("") && !ws2.equals("")) {
				//判断是不是倒数第二页
				if (i==pagenumber-2) {
					bl=1;
				}else if (i==pagenumber-1) {
					bl=2;
				}
			}else if (!ws1.equals("") && ws2.equals("")) {
				//判断是不是最后一页
				if (i==pagenumber-1) {
					bl=1;
				}
			}
			if (bl==1) {
				System.out.println("--------- 添加补录照片:"+ws1);
				File filepath = new File(ws1);					
				if (filepath.exists()) {   
	                System.out.println("--------- 没有找到该文件:"+ws1);  		                
	                return "";   
	            }else {
	            	System.out.println("--------- 该文件存在:"+ws1);
	            	// The stored value carries a seven-character URI prefix, which is cut so the
	            	// library gets a plain file path.
	            	ws1=ws1.substring(7);//去掉 "file://" 前缀
	            	System.out.println("--------- 简化路径:"+ws1);
	            	SPAnnotation stamp;
					SPPage page = mDoc.getPages().getPage(i);	//从0开始计算页码
					page.load();
					stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
		        	stamp.setBlendMode("Multiply");
		        	// Leaves a 5-point margin on each side of a 595 x 842 page.
		        	float[] rect = {5,5,590f,837};
		            stamp.setRect(rect);
		            // The image type is chosen from the text after the last dot; png maps to PNG
		            // and any other extension here is treated as JPEG.
		            int pos=ws1.lastIndexOf(".");
		            String fname=ws1.substring(pos+1);
		            if (fname.equals("png")) {
			            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.PNG, ws1);
					}else if (fname.equals("jpg")) {
						stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, ws1);
					}else if (fname.equals("jpeg")) {
						stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, ws1);
					}else{
			            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, ws1);
					}
		            page.free();
		            mDoc.refreshPage(i, false);					
					mView.refresh(i);
	            }					
			}else if (bl==2) {
				System.out.println("--------- 添加补录照片:"+ws2);
				File filepath = new File(ws2);					
				if (filepath.exists()) {   
	                System.out.println("--------- 没有找到该文件:"+ws2);  		                
	                return "";   
	            }else {
	            	System.out.println("--------- 该文件存在:"+ws2);
	            	ws2=ws2.substring(7);//去掉 "file://" 前缀
	            	System.out.println("--------- 简化路径:"+ws2);
	            	SPAnnotation stamp;
					SPPage page = mDoc.getPages().getPage(i);	//从0开始计算页码
					page.load();
					stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);	//add signature image to the document
		        	stamp.setBlendMode("Multiply");
		        	float[] rect = {5,5,590f,837};
		            stamp.setRect(rect);
		            // Same extension check as for the first photo, applied to the second path.
		            int pos=ws2.lastIndexOf(".");
		            String fname=ws2.substring(pos+1);
		            if (fname.equals("png")) {
			            stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.PNG, ws2);
					}else if (fname.equals("jpg")) {
						stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, ws2);
					}else if (fname.equals("jpeg")) {
						stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, ws2);
					}
		            page.free();
		            mDoc.refreshPage(i, false);					
					mView.refresh(i);
	            }	
			}
		}
		// Reached only when neither photo branch returned early.
		mDoc.save();
		return "";
	}	

	// Copies the file at oldpath into /ajzf/ZFWS/ on external storage under a name built from
	// Constant.NAME_PDF and the current minute, deletes the original, then reports the new path.
	public void getPDFFile(String oldpath){
		String name=Constant.NAME_PDF+getDate();
		// Two exports in the same minute with the same name prefix produce the same path, and the
		// second overwrites the first.
		String path= Environment.getExternalStorageDirectory().getPath() +"/ajzf/ZFWS/ws_"+name+".pdf" ;
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ajzf/ZFWS/");
		if (!file.exists()) {//判断新建文件夹是否存在
			System.out.println("文件不存在，则创建" + file);
			// mkdir creates only the last folder, so /ajzf must already exist for the folder to be
			// made.
			file.mkdir();
		}
		try (FileOutputStream outStream = new FileOutputStream(path);
				InputStream is = new FileInputStream(oldpath))
        {  
       		if(is!=null) {
       			int len = is.available();
       			byte[] cert = new byte[len];
       			is.read(cert);	 
       			outStream.write(cert);
       		}
            File source = new File(oldpath);  
            // The source is deleted only after the copy has been written without an exception.
            source.delete();
        } catch (FileNotFoundException e)  
        {  
            e.printStackTrace();  
        } catch (IOException e)  
        {  
            e.printStackTrace();  
        }  
		// The toast and callback run even if the copy failed, and the path they report is the
		// target path.
		Toast.makeText(ExportPDFActivity.this, "PDF已生成，文件路径："+path, Toast.LENGTH_LONG).show();
		mcb.toShowPDFPath(path);
	}
	
	public String getDate() {
	    // Minute precision, so for 3:05 pm on a given day the name ends in the form
	    // yyyy-MM-dd-15-05.
	    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	    return sDateFormat.format(new Date());
	}
	
	@SuppressLint("NewApi")
	public class PlaceholderFragment extends Fragment {
		private Context mContext;
		@SuppressLint("ValidFragment")
		public PlaceholderFragment(Context context) {
			mContext = context;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = new View(mContext);
			rootView.setBackgroundColor(Color.GRAY);
			// A new document is created on each view creation; open returning 0 is the only case
			// that builds the viewer and stamps.
			mDoc = new SPDocument();
			if (mDoc.open(mFilePath) == 0) {
				drawView();
			}
			return rootView;
		}
		
		/**
		 * Must run after mDoc is open, since it sets mView, which every stamping method below
		 * uses.
		 */
		public void drawView(){
			mReaderView = new SPReaderViews(mContext, mDoc); // create viewer
			mView = mReaderView.showDocument();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ExportPDFActivity.this.addContentView(mReaderView, params);
			mView.goToPage(0);
			// On a recreated screen the viewer is rebuilt but nothing is stamped.
			if (mRebuilt) {
				return;
			}
			String qm1=Constant.PICTRUE_QM1;
			String qm2=Constant.PICTRUE_QM2;
			String qm3=Constant.PICTRUE_QM3;
			String stamp=Constant.PICTRUE_STAMP;
			String picWs1=Constant.PICTRUE_WS1;
			System.out.println("-------dbg Constant.PICTRUE_QM1:"+qm1);
			/*
			qm1.equals() 返回两个字符串内容一样true，不一样false
			qm1=="" 判断指向的对象是否一样，用来判断是否是内存中的同一个对象，一个对象new不同的地方也会产生两个对象
			*/
			if (!qm1.equals("")) {
				// Stamps run in this fixed order, and each method saves the document, so later
				// ones work on the already stamped file.
				addQm(qm1);
			}
			if (!qm2.equals("")) {
				addQm2(qm2);
			}
			if (!qm3.equals("")) {
				addQm3(qm3);
			}
			if (!stamp.equals("")) {
				addgz(stamp);
			}
			// Only the first photo path is checked here; blimg itself decides which pages get the
			// first and second photos.
			if (!picWs1.equals("")) {
				blimg();
			}
		}		
	}
	
	// Exists only to store a callback in the static mcb through its constructor; the instance
	// holds no state of its own.
	public static class GetPram {
		public GetPram(JavaScriptInterface.myCallback mc) {
			mcb = mc;
		}
	}
	
	// Shows the toast field about 30 ms later; the Timer runs the task on its own background
	// thread, not the main thread.
	private void execToast() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				initToast();
			}
		}, 30);
	}

	private void initToast() {
		toast.show();
	}
	
}
