/*
 * Opens the PDF named by the launching intent's file URI and shows it, asking for a password or
 * reporting a damaged file when the open says so. onCreate only records the path, builds a
 * reusable password dialog and adds the inner fragment. The fragment's onCreateView does the open,
 * and the result code picks drawView, handlePassword or showDocumentDamaged. A wrong password
 * leads to a retry dialog that calls handlePassword again, so the user loops until the password is
 * accepted or they cancel. The activity and fragment share mDoc, mReaderView and mPasswordEntry,
 * and onDestroy closes the document.
 */
package com.sydanor.pdf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;
import com.ralralia.android.aj.aqyver.R;

@SuppressLint("ValidFragment")
public class SPReaderViewActivity extends FragmentActivity {
    private static final String LOG_TAG = "SPReaderViewActivity";

    /**
     * Stays null unless the intent's URI has the file scheme; it is what the fragment hands to
     * SPDocument.open.
     */
    private String mFilePath = null;
    /**
     * Created by the fragment in onCreateView, used by the dialogs and back handling, and closed
     * in onDestroy.
     */
    private SPDocument mDoc;
    private SPView mView;
    private SPViewerPreferences mViewerPreferences;
    /**
     * Set only once drawView has run; until then back presses go straight to the save check.
     */
    private SPReaderViews mReaderView;
    private AlertDialog.Builder mPasswordEntryBuilder;
    /**
     * Built once in onCreate and reused for every password attempt; handlePassword swaps in its
     * title and buttons before each show, and mPasswordText keeps the last typed text between
     * attempts.
     */
    private AlertDialog mPasswordEntry;
    private EditText mPasswordText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is an inner class that the fragment manager cannot create again, so a
        // rebuilt activity drops its saved fragments and adds a new one, which opens the file again.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        // Resources are looked up by name at run time, so a renamed layout or id gives 0 rather
        // than a build error.
        setContentView(SPResource.getIdByName(SPReaderViewActivity.this.getApplicationContext(),"layout","sp_reader_activity"));

        // Get Pdf File Uri. The engine opens files by path, so any other scheme leaves the path
        // null and the open reports a damaged document.
        Intent intent = getIntent();
        Uri uri = intent.getData();
        Log.d(LOG_TAG, "onCreate(): called");

        if(uri.getScheme().equals("file")) {
            mFilePath = uri.getPath();
        }

        // Used by drawView to record the opened URI as a recent file.
        mViewerPreferences = new SPViewerPreferences(this);

        PlaceholderFragment fragment = new PlaceholderFragment(this);
        // The commit runs later, after onCreate returns, so mPasswordEntry below already exists
        // when the fragment's onCreateView may need it.
        getSupportFragmentManager().beginTransaction().add(SPResource.getIdByName(SPReaderViewActivity.this.getApplicationContext(),"id","container"), fragment).commit();

        mPasswordText = new EditText(this);
        // Masks the typed characters both through the input type and through the transformation
        // method.
        mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordText.setTransformationMethod(new PasswordTransformationMethod());

        // The title and negative button set here are replaced in handlePassword before the dialog
        // is first shown.
        mPasswordEntryBuilder = new AlertDialog.Builder(this);
        mPasswordEntryBuilder.setTitle(getString(SPResource.getIdByName(this,"string","enter_cert_pwd")));
        mPasswordEntryBuilder.setView(mPasswordText);
        mPasswordEntryBuilder.setNegativeButton(R.raw.image0,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mPasswordEntry = mPasswordEntryBuilder.create();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy(): called");

        // Closing here releases the document whether or not a viewer was ever shown; the null
        // check covers an activity destroyed before the fragment opened anything.
        if(mDoc != null) {
            mDoc.close();
            mDoc = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The reader view gets first chance at the back press; a true result ends handling here.
        if (mReaderView != null && mReaderView.onBackPressed()) {
//			handle by mDocView
        } else if (mDoc != null && mDoc.isModified()){
            // One listener serves both buttons: OK saves then finishes, Cancel finishes without
            // saving. Closing the dialog any other way leaves the activity open.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Yes button clicked
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mDoc.save();
                    }
                    finish();
                }
            };

            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("iStylePDF");
            alert.setMessage(getString(SPResource.getIdByName(this,"string","save_file")));
            alert.setButton(AlertDialog.BUTTON_POSITIVE,getString(SPResource.getIdByName(SPReaderViewActivity.this.getApplicationContext(),"string","ok")), dialogClickListener);
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(SPResource.getIdByName(SPReaderViewActivity.this.getApplicationContext(), "string", "cancel")), dialogClickListener);
            alert.show();
        }
        else {
            super.onBackPressed();
        }
	}

    /**
     * A non-static inner class, so it reads and writes the activity's fields directly; it has no
     * no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public class PlaceholderFragment extends Fragment {
        private TextView mPasswdErrorView;
        /**
         * Filled only by the password dialog's OK handler.
         */
        private String mPass;
        private Context mContext;

        public PlaceholderFragment(Context context) {
            mContext = context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A plain gray view fills the container; the document view is added over it with
            // addContentView instead of being returned here.
            View rootView =  new View(mContext);
            rootView.setBackgroundColor(Color.GRAY);

            mDoc = new SPDocument();
            long lResult = mDoc.open(mFilePath);

            // Any code other than 0, 2 or 3 leaves only the gray view; for 2 the real work happens
            // later in the dialog's OK handler, so mPass here gets whatever it held before.
            if(lResult == 2L) //document needs a password
                mPass = handlePassword(mDoc);

            if(lResult == 0L) //document ok
                drawView();
            else if (lResult == 3L) //document damaged
                showDocumentDamaged();

            return rootView;
        }

        public void drawView() {
            // Wraps the document in the reader view, whose showDocument returns the page view kept
            // in mView for page navigation.
            mReaderView = new SPReaderViews(mContext, mDoc);
            mView = mReaderView.showDocument();

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Adds the reader over the whole activity content, on top of the fragment's gray view,
            // then opens at page index 0.
            addContentView(mReaderView, params);
            mView.goToPage(0);

            // Records the intent's URI, not mFilePath, in the recent list, and only after the
            // document is actually shown.
            mViewerPreferences.addRecent(getIntent().getData());
        }

        /**
         * Shows the password dialog and returns without waiting for an answer. Both callers pass
         * the activity's own document.
         */
        public String handlePassword(final SPDocument doc) {
            // Forces the soft keyboard open with the dialog so the password can be typed at once.
            mPasswordEntry.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mPasswordEntry.setTitle(getString(SPResource.getIdByName(mContext, "string", "enter_password")));
            // Buttons are set again on every call so their listeners use the doc passed this time.
            mPasswordEntry.setButton(DialogInterface.BUTTON_POSITIVE, getString(SPResource.getIdByName(mContext, "string", "ok")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mPass = mPasswordText.getText().toString();

                    // Success draws the viewer; failure shows the retry dialog, whose OK calls
                    // back into this method.
                    if (doc.authenticate(mPass)) {  //document authenticated ok
                        drawView();
                    }
                    else {
                        showOpenDocumentFailed();
                    }
                }
            });

            mPasswordEntry.setButton(DialogInterface.BUTTON_NEGATIVE, getString(SPResource.getIdByName(mContext, "string", "cancel")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling ends the activity and closes the document.
                    finish();
                    doc.close();
                }
            });

            mPasswordEntry.show();

            return mPass;
        }

        /**
         * Shown after a rejected password: OK reopens the password dialog for mDoc, while Cancel
         * finishes the activity and closes the document.
         */
        public void showOpenDocumentFailed() {
            mPasswdErrorView = new TextView(mContext);
            mPasswdErrorView.setText(SPResource.getIdByName(getApplicationContext(), "string", "password_error"));
            mPasswdErrorView.setTextColor(Color.WHITE);
            // Height is 100 pixels regardless of screen density, with white centred text.
            mPasswdErrorView.setHeight(100);
            mPasswdErrorView.setGravity(Gravity.CENTER);

            new AlertDialog.Builder(mContext)
                    .setView(mPasswdErrorView).setPositiveButton(getString(SPResource.getIdByName(getApplicationContext(), "string", "okay")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handlePassword(mDoc);
                        }
                    })
                    .setNegativeButton(getString(SPResource.getIdByName(getApplicationContext(), "string", "cancel")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            mDoc.close();
                        }
                    })
                    .show();

        }

        /**
         * Shown for result code 3; its only button finishes the activity, leaving the close of
         * mDoc to onDestroy.
         */
        public void showDocumentDamaged() {
            mPasswdErrorView = new TextView(mContext);
            mPasswdErrorView.setText(getString(SPResource.getIdByName(mContext, "string", "error_file")));
            mPasswdErrorView.setTextColor(Color.WHITE);
            mPasswdErrorView.setHeight(100);
            mPasswdErrorView.setGravity(Gravity.CENTER);

            new AlertDialog.Builder(mContext).setView(mPasswdErrorView).setTitle("错误").setPositiveButton(getString(SPResource.getIdByName(SPReaderViewActivity.this.getApplicationContext(),"string","okay")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }


    }
}
