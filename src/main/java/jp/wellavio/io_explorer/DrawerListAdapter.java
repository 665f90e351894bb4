/*
 * Feeds a navigation drawer list with two kinds of rows: divider headings and file-system entries,
 * each entry tagged with the divider ID it was added under. Callers build the list in display
 * order with clearListItem, then addDividerItem and addFSItemList. A click handler can then ask,
 * by position, whether a row is a divider, and get its FSItem and group ID. getView inflates one
 * of two row layouts, reusing a recycled view only when it is the same kind of row, and fills in
 * the name and icon.
 */
package jp.wellavio.io_explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;

public class DrawerListAdapter extends BaseAdapter {
	private int resourceId = R.layout.fsitem_list_drawer_row;
	private Context context;
	private List<DrawerItem> drawerItemList;

	public DrawerListAdapter(Context context) {
		super();
		this.context = context;
		// Starts with an empty list, so the add methods never meet a null list.
		clearListItem();
	}

	public void clearListItem() {
		// Replaces the list rather than emptying it; the adapter never calls notifyDataSetChanged
		// itself, so callers must do that after rebuilding.
		drawerItemList = new ArrayList<DrawerItem>();
	}
	
	void addDividerItem(String dviderDisplayString) {
		// A null heading adds no row at all.
		if(dviderDisplayString != null) {
			drawerItemList.add(new DrawerItem(dviderDisplayString));
		}
	}

	void addFSItemList(List<FSItem> fsItemList, int dividerID) {
		for (FSItem item : fsItemList) {
			// Null entries are skipped, so positions count only the items actually added.
			if(item != null) {
				drawerItemList.add(new DrawerItem(item, dividerID));
			}
		}
	}

	@Override
	public int getCount() {
		return drawerItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return drawerItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs change whenever the list is rebuilt.
		return position;
	}


	public boolean isDivider(int position) {
		boolean ret = false;

		DrawerItem drawerItem = drawerItemList.get(position);
		if(drawerItem != null) {
			ret = drawerItem.isDivider();
		}

		return ret;
	}

	/**
	 * Divider rows give null here, and getDividerID gives -1 for them, so callers can tell a
	 * heading from an entry.
	 */
	public FSItem getFSItem(int position) {
		FSItem ret = null;

		DrawerItem item = drawerItemList.get(position);
		if(item != null && !item.isDivider()) {
			ret = item.getFSItem();
		}
		return ret;
	}

	public int getDividerID(int position) {
		int ret = -1;

		DrawerItem item = drawerItemList.get(position);
		if(item != null && !item.isDivider()) {
			ret = item.getDividerID();
		}
		return ret;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = null;
		// List列にView作成
		DrawerItem drawerItem = drawerItemList.get(position);
		// A null entry yields a null view.
		if(drawerItem != null) {
			//Viewが使いまわされた可能性があるので、本当にそのViewを使って良いかチェックする
			if (convertView != null) {
				ViewHolder vh = (ViewHolder)convertView.getTag();
				// Dividers and entries use different layouts, so a recycled view of the other kind
				// is dropped and a new one inflated. For example, a divider view offered for an
				// entry row is discarded.
				if(vh.drawerItem.isDivider() != drawerItem.isDivider()) {
					convertView = null;
				}
			}

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(drawerItem.isDivider()) {
					// Viewの生成（fsitem_list_drawer_row_divider）
					convertView = inflater.inflate(R.layout.fsitem_list_drawer_row_divider, null);
				} else {
					// Viewの生成（fsitem_list_drawer_row）
					convertView = inflater.inflate(resourceId, null);
				}

				holder = new ViewHolder();
				holder.textViewDisplayName = (TextView)convertView.findViewById(R.id.textView_DisplayName);
				holder.imageView = (ImageView)convertView.findViewById(R.id.imageView_Icon);
				//drawerItemをViewHolderに保持させる
				holder.drawerItem = drawerItem;

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}


			if(drawerItem.isDivider()) {
				if(holder.textViewDisplayName != null) {
					TextViewEllipsizer.SetTextAsEllipsizeMiddle(holder.textViewDisplayName, drawerItem.getDviderDisplayString(), 1);
				}
			} else {
				FSItem fsItem = drawerItem.getFSItem();
				if(fsItem != null) {
					String displayName = MainActivityUtil.FSItemPathToDisplayName(fsItem, context);
					if(holder.textViewDisplayName != null) {
						TextViewEllipsizer.SetTextAsEllipsizeMiddle(holder.textViewDisplayName, displayName, 1);
					}
					if(holder.imageView != null) {
						switch(fsItem.getIconType()) {
							// Items with the Folder icon type show the favorite icon. All others
							// get the dark toolbar icon chosen from the item and whether it is a
							// directory.
							case Folder:
								holder.imageView.setImageResource(R.drawable.favorite_dark);
								break;
							default:
								holder.imageView.setImageResource(MainActivityUtil.getToolbarIconImageResourceDark(fsItem, fsItem.isDirectory()));
						}
					}
				}
			}
			view = convertView;
		}
		// Viewを返す
		return view;
	}

	/**
	 * Caches the child views of one row view, stored as that view's tag.
	 */
	private class ViewHolder {
		TextView textViewDisplayName;
		ImageView imageView;
		DrawerItem drawerItem;
	}

	/**
	 * Holds either a heading string (divider true) or an FSItem with its group ID (divider false);
	 * which one is fixed by the constructor.
	 */
	private class DrawerItem {
		private boolean divider;
		private String dviderDisplayString;
		private FSItem fsItem;
		private int dividerID;

		public DrawerItem(String dviderDisplayString) {
			super();
			this.dviderDisplayString = dviderDisplayString;
			divider = true;
		}

		public DrawerItem(FSItem fsItem, int dividerID) {
			super();
			this.fsItem = fsItem;
			divider = false;
			this.dividerID = dividerID;
		}

		protected synchronized boolean isDivider() {
			return divider;
		}

		protected synchronized String getDviderDisplayString() {
			return dviderDisplayString;
		}

		protected synchronized FSItem getFSItem() {
			return fsItem;
		}

		protected synchronized int getDividerID() {
			return dividerID;
		}
	}
}
