/*
 * Shows a document's bookmark tree as an expandable list. The bookmarks are flattened into
 * SPFileBean rows of id, parent id, title and bookmark, then handed to SPSimpleTreeAdapter, which
 * binds them to the id_tree ListView inside the inflated sp_bookmark_view layout. Clicking a node
 * toasts its title. If the node has a destination, the SPView jumps there and the
 * OnFinishedListener receives the inflated layout. The group stretches each child over its full
 * bounds.
 */
package com.sydanor.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydanor.pdf.bookmarkview.SPFileBean;
import com.sydanor.pdf.bookmarkview.SPNode;
import com.sydanor.pdf.bookmarkview.SPSimpleTreeAdapter;
import com.sydanor.pdf.bookmarkview.SPTreeListViewAdapter;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.List;

public class SPBookMarkView extends ViewGroup {
	public interface OnFinishedListener {
		public void OnFinished(View view);
	}
	
	private OnFinishedListener mOnFinishedListener;
	/**
	 * Last id handed out by enumbookmark. Ids start at 1, so 0 serves as the parent id of
	 * top-level rows.
	 */
	private int mSortId=0;
	private List<SPFileBean> mDatas = new ArrayList<SPFileBean>();
	private Context mContext;
	private SPTreeListViewAdapter<SPFileBean> mAdapter;
	private SPView mSPView;
	private SPDocument mDoc;
	private SPBookmark mBookmark;
	private RelativeLayout mLayout;
	private ListView mListView;

	public SPBookMarkView(Context context, SPDocument doc, SPView spview) {
		super(context);
		mContext = context;
		mDoc = doc;
		mSPView = spview;
		mBookmark = mDoc.getBookmarks();
        
		LayoutInflater inflater = LayoutInflater.from(context);
		mLayout = (RelativeLayout) inflater.inflate(
				SPResource.getIdByName(context, "layout", "sp_bookmark_view"),
				null);
		addView(mLayout);
		
		// mDatas must be filled before the adapter is built from it below.
		enumbookmark(mBookmark,0);
        mListView=(ListView)findViewById(SPResource.getIdByName(context, "id", "id_tree"));  
        try {
        	mAdapter=new SPSimpleTreeAdapter<SPFileBean>(mListView,mContext, mDatas, 0, mSPView);
		} catch (Exception e) {
			e.printStackTrace();
		}
        mListView.setAdapter(mAdapter); 
       
        mAdapter.setOnTreeNodeClickListener(new SPTreeListViewAdapter.OnTreeNodeClickListener() {  
	              @Override  
	              public void onClick(SPNode node, int position) {  
	                  SPBookmark book = node.getBookmark();  
	                  Toast.makeText(mContext,book.getTitle(), Toast.LENGTH_SHORT).show(); 
	                  
	                  SPDestination dest=book.getDest();
	                  // A node without a destination only toasts: the view does not move and the
	                  // listener is not notified.
	                  if(null!=dest){
		                  mSPView.gotoDestination(dest);	
		                  if(null!=mOnFinishedListener)
							mOnFinishedListener.OnFinished(mLayout);
	                  }                  
	              }  
         }); 
				
	}
	
	public void setOnFinishedListener(OnFinishedListener listener) {
		mOnFinishedListener=listener;
	}

	/**
	 * Pre-order walk over the child and next links. A node is numbered before its children, each
	 * child gets that new id as its parent, and siblings keep pid. Example: root A with child B
	 * and sibling C yields A(1,0), B(2,1), C(3,0).
	 */
	public void enumbookmark(SPBookmark bookmark,int pid) {
		if(null==bookmark)
			return;

		mSortId++;
		SPFileBean file=new SPFileBean(mSortId, pid,bookmark.getTitle(),bookmark);
		mDatas.add(file);
		if(null!=bookmark.getChild())
			enumbookmark(bookmark.getChild(),mSortId);
		if(null!=bookmark.getNext())
			enumbookmark(bookmark.getNext(),pid);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = this.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			// Every child is forced visible and given the group's full size, whatever it measured.
			child.setVisibility(View.VISIBLE);
			child.layout(0, 0, this.getWidth(), this.getHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			// Each child is measured with the group's own specs, so it sees the same constraints
			// as the group.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}

	}
	
}
