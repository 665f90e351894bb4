/*
 * Shows a header row of four sort buttons for the item list and keeps the shared sort order in the
 * Status singleton in step with them. Each click switches that column between ascending and
 * descending and relabels the buttons so only the active column has an arrow. It then asks the
 * hosting MainActivity to refresh the list. The hosting activity must be a MainActivity, or the
 * cast in each sort method fails.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import jp.wellavio.io_explorer.MainActivity;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.fsitem.FSItemUtil.SortOrder;
import jp.wellavio.io_explorer.status.Status;

public class FSItemListColumnFragment extends Fragment implements OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fsitem_list_column_fragment, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listeners and labels need the inflated view, so this runs after onCreateView, and the
		// arrows show the current Status order before any click.
		getView().findViewById(R.id.buttonSortOrder_type).setOnClickListener(this);
		getView().findViewById(R.id.buttonSortOrder_name).setOnClickListener(this);
		getView().findViewById(R.id.buttonSortOrder_size).setOnClickListener(this);
		getView().findViewById(R.id.buttonSortOrder_date).setOnClickListener(this);
		updateSortButtons();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view reach default and are ignored.
		switch(v.getId()){
			case R.id.buttonSortOrder_type:
				sortByType();
				break;
			case R.id.buttonSortOrder_name:
				sortByName();
				break;
			case R.id.buttonSortOrder_size:
				sortBySize();
				break;
			case R.id.buttonSortOrder_date:
				sortByDate();
				break;
			default:
				break;
		}
	}
	
	/**
	 * All four sort methods follow one rule: if the order is already this column ascending, it
	 * becomes descending; otherwise, including when another column is active, it becomes
	 * ascending. For example, size ascending then a type click gives type ascending, and a second
	 * type click gives type descending.
	 */
	public void sortByType() {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (Status.getInstance().getSortOrder() == SortOrder._FILETYPE_ASCENDING_)
			Status.getInstance().setSortOrder(SortOrder._FILETYPE_DESCENDING_);
		else
			Status.getInstance().setSortOrder(SortOrder._FILETYPE_ASCENDING_);
		// Labels change before the refresh, so the header already shows the new order when the
		// list is redrawn.
		updateSortButtons();
		mainActivity.refreshFSItemList();
	}
	
	public void sortByName() {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (Status.getInstance().getSortOrder() == SortOrder._FILENAME_ASCENDING_)
			Status.getInstance().setSortOrder(SortOrder._FILENAME_DESCENDING_);
		else
			Status.getInstance().setSortOrder(SortOrder._FILENAME_ASCENDING_);
		updateSortButtons();
		mainActivity.refreshFSItemList();
	}
	
	public void sortBySize() {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (Status.getInstance().getSortOrder() == SortOrder._FILESIZE_ASCENDING_)
			Status.getInstance().setSortOrder(SortOrder._FILESIZE_DESCENDING_);
		else
			Status.getInstance().setSortOrder(SortOrder._FILESIZE_ASCENDING_);
		updateSortButtons();
		mainActivity.refreshFSItemList();
	}
	
	public void sortByDate() {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (Status.getInstance().getSortOrder() == SortOrder._FILEDATE_ASCENDING_)
			Status.getInstance().setSortOrder(SortOrder._FILEDATE_DESCENDING_);
		else
			Status.getInstance().setSortOrder(SortOrder._FILEDATE_ASCENDING_);
		updateSortButtons();
		mainActivity.refreshFSItemList();
	}
	
	/**
	 * Each label is first reset to its plain text, which clears an arrow left by a previous
	 * column. The switch then adds ▲ for ascending or ▼ for descending to the one active button.
	 * An order outside these eight cases leaves all four plain.
	 */
	private void updateSortButtons() {
		Button buttonType = (Button)getView().findViewById(R.id.buttonSortOrder_type);
		Button buttonName = (Button)getView().findViewById(R.id.buttonSortOrder_name);
		Button buttonSize = (Button)getView().findViewById(R.id.buttonSortOrder_size);
		Button buttonDate = (Button)getView().findViewById(R.id.buttonSortOrder_date);
		buttonType.setText("　種類　");
		buttonName.setText("　名前　");
		buttonSize.setText("　サイズ　");
		buttonDate.setText("　日付　");
		switch(Status.getInstance().getSortOrder()){
			case _FILETYPE_ASCENDING_:
				buttonType.setText("　種類▲");
				break;
			case _FILETYPE_DESCENDING_:
				buttonType.setText("　種類▼");
				break;
			case _FILENAME_ASCENDING_:
				buttonName.setText("　名前▲");
				break;
			case _FILENAME_DESCENDING_:
				buttonName.setText("　名前▼");
				break;
			case _FILESIZE_ASCENDING_:
				buttonSize.setText("　サイズ▲");
				break;
			case _FILESIZE_DESCENDING_:
				buttonSize.setText("　サイズ▼");
				break;
			case _FILEDATE_ASCENDING_:
				buttonDate.setText("　日付▲");
				break;
			case _FILEDATE_DESCENDING_:
				buttonDate.setText("　日付▼");
				break;
			default:
				break;
		}
	}
}
