/*
 * Builds a vertical list of file-system items: it inflates the list layout, then, once the
 * activity exists, hides row dividers and wires the list view to a new FSItemViewAdapter, using
 * state from the FSItemViewFragment base class.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.wellavio.io_explorer.R;

public class FSItemListFragment extends FSItemViewFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fsitem_list_fragment, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = (ListView)getView().findViewById(R.id.listView1);
		if( listView != null ) {
			listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
			setFsItemView(listView);
			listAdapter = new FSItemViewAdapter(getActivity(), rowResorceID);
			// Unlike the grid version, large icons and a line limit for names are not set here, so
			// the adapter keeps whatever values it starts with.
			listAdapter.setUseThumbnail(useThumbnail);
			setCurrentFSItemImpl(currentFSItem);
			getFsItemView().setAdapter(listAdapter);
			// The same adapter that fills the view is also registered as its scroll listener.
			getFsItemView().setOnScrollListener(listAdapter);
			onFsItemViewInited();
		}
	}
}
