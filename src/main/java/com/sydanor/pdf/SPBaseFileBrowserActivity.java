/*
 * Two-tab document picker. The "recent" tab lists Uris read from SPViewerPreferences, and the
 * "local" tab browses directories through SPBrowserAdapter with a directory-or-.pdf filter.
 * Tapping a directory makes it the current directory, which updates both the adapter and the
 * window title. Tapping a file or a recent entry starts SPReaderViewActivity with an ACTION_VIEW
 * intent. The current directory survives recreation through the saved-state bundle, and the recent
 * list is reloaded on every resume.
 */
package com.sydanor.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;

import com.sydanor.pdf.core.SPJNIInitializer;

import java.io.File;
import java.io.FileFilter;

/** Activity to browse local files and open a pdf file for rendering. */
public class SPBaseFileBrowserActivity extends Activity {
    static {
		// Runs once when the class is initialized, before any instance of the activity exists.
		SPJNIInitializer.load();
	}
    
    private static final String LOG_TAG = "SPBaseFileBrowserActivity"; //$NON-NLS-1$

    /**
     * Bundle key: onSaveInstanceState stores the browser's absolute directory path under it, and
     * onPostCreate reads that path back.
     */
    private static final String CURRENT_DIRECTORY = "currentDirectory"; //$NON-NLS-1$

    private SPBrowserAdapter mBrowserAdapter;

    private SPRecentAdapter mRecentAdapter;

    private SPViewerPreferences mViewerPreferences;

    /**
     * Click handler for the local list: a directory is browsed in place, and any other entry is
     * opened in the reader.
     */
    private final OnItemClickListener onItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
            File entry = ( (SPBrowserAdapter)parent.getAdapter() ).getItem(position);
            if (entry.isDirectory()) {
                setCurrentDir(entry);
            } else {
                showDocument(Uri.fromFile(entry));
            }
        }
    };
	/**
	 * Built during construction, before onCreate, by the overridable createFileFilter. A subclass
	 * override therefore runs before that subclass's own fields are initialized.
	 */
	protected final FileFilter mFilter = createFileFilter();

    /**
     * Create a filter for the browser list, it will show .pdf documents and
     * directory.
     * 
     * @return file filter for browser list.
     */
    public FileFilter createFileFilter() {
        return new FileFilter() {
            public boolean accept(File pathName) {
                // The suffix test is case-sensitive: "a.pdf" passes and "a.PDF" does not, though
                // any directory passes.
                boolean isPDF = pathName.getName().endsWith(".pdf"); //$NON-NLS-1$
                return isPDF || pathName.isDirectory();
            }
        };
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SPResource.getIdByName(getApplicationContext(), "layout", "sp_file_browser"));
        mViewerPreferences = new SPViewerPreferences(this);
        // Both lists are built before the tabs so that the TabContentFactory callbacks below can
        // capture them.
        ListView lv = initFileBrowserListView();
        ListView recent_lv=initRecentListView();
        TabHost tabHost = (TabHost) findViewById(SPResource.getIdByName(
        		getApplicationContext(), "id", "browserTabHost"));
        // A TabHost found by id must have setup() called before addTab.
        tabHost.setup();
        String recent = getResources().getString(SPResource.getIdByName(
        		getApplicationContext(), "string", "recent"));
        String local = getResources().getString(SPResource.getIdByName(
        		getApplicationContext(), "string", "local"));
        // The recent tab is added first, so it is the tab shown at start.
        tabHost.addTab(tabHost.newTabSpec(recent).
        		setIndicator(recent).setContent(new TabContentFactory() {
        			@Override  
        			public View createTabContent(String tag) {  
        				return recent_lv;  
        			}  
        		}));
        tabHost.addTab(tabHost.newTabSpec(local).
        		setIndicator(local).setContent(new TabContentFactory() {
        			@Override  
        			public View createTabContent(String tag) {  
        				return lv;  
        			}  
        		}));
    }

    /**
     * Init the browser list view
     * 
     * @return list view for file broswer
     */
    private ListView initFileBrowserListView() {
        ListView lv = new ListView(this);
        mBrowserAdapter = new SPBrowserAdapter(this, mFilter);
        lv.setAdapter(mBrowserAdapter);
        lv.setOnItemClickListener(onItemClickListener);
        // The list fills the tab content area.
        lv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return lv;
    }
    
    private ListView initRecentListView() {
        ListView lv = new ListView(this);
        mRecentAdapter = new SPRecentAdapter(this);
        lv.setAdapter(mRecentAdapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                // Recent rows hold Uris directly, so they are opened without any directory
                // handling.
                Uri uri = ( (SPRecentAdapter)parent.getAdapter() ).getItem(position);
                showDocument(uri);
            }
        });
        lv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return lv;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The saved directory, or else the storage root, becomes the starting directory only if it
        // exists; otherwise the adapter keeps its own initial state.
        File dir = new File(savedInstanceState != null ? savedInstanceState.getString(CURRENT_DIRECTORY)
                : Environment.getExternalStorageDirectory().getPath());
        if (dir.exists()) {
            setCurrentDir(dir);
        }
    }

    @Override
	protected void onResume() {
        super.onResume();
        // Reloaded on every resume, not only in onCreate, so the tab reflects the preferences as
        // they stand whenever the activity returns to the foreground.
        mRecentAdapter.setUris(mViewerPreferences.getRecent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on mBrowserAdapter having been created in onCreate. This absolute path is what
        // onPostCreate reopens after recreation.
        outState.putString(CURRENT_DIRECTORY, mBrowserAdapter.getCurrentDirectory().getAbsolutePath());
    }

    /**
     * Set current directory for the file browser list.
     * 
     * @param newDir
     */
    private void setCurrentDir(File newDir) {
        // The adapter and the window title are updated together, so the title names the directory
        // being listed.
        mBrowserAdapter.setCurrentDirectory(newDir);
        getWindow().setTitle(newDir.getAbsolutePath());
    }

    /**
     * Show the selected pdf file in the pdf reader view for rendering.
     * 
     * @param uri
     *            file to open.
     */
    protected void showDocument(Uri uri) {
        // The explicit class sends the intent to the in-app reader, while the action and the Uri
        // carry the document.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(SPBaseFileBrowserActivity.this, SPReaderViewActivity.class);
        startActivity(intent);
    }

}
