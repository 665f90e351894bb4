/*
 * Builds a grid of file-system items: it inflates the grid layout, then, once the activity exists,
 * wires the grid view to a new FSItemViewAdapter set up with large icons and two-line names, using
 * state held by the FSItemViewFragment base class.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import jp.wellavio.io_explorer.R;

public class FSItemGridFragment extends FSItemViewFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fsitem_grid_fragment, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GridView gridView = (GridView)getView().findViewById(R.id.gridView1);
		// If the layout has no such grid, all setup is skipped and no adapter is created.
		if( gridView != null ) {
			setFsItemView(gridView);
			listAdapter = new FSItemViewAdapter(getActivity(), rowResorceID);
			listAdapter.setUseThumbnail(useThumbnail);
			listAdapter.setUseLargeIcon(true);
			listAdapter.setDisplayNameMaxLines(2);
			setCurrentFSItemImpl(currentFSItem);
			getFsItemView().setAdapter(listAdapter);
			getFsItemView().setOnScrollListener(listAdapter);
			onFsItemViewInited();
		}
	}
}
