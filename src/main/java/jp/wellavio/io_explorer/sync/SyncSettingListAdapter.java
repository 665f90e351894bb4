/*
 * Supplies rows for the list of sync settings. Each row shows the display title, both folder paths
 * shortened in the middle, a direction icon and a delete button. Delete opens a confirmation
 * AlertDialog. On OK the item is removed by its row position, the list is redrawn, and the Event
 * listener's onListItemRemoved is called. add appends without calling notifyDataSetChanged, while
 * insert and removal do call it.
 */
package jp.wellavio.io_explorer.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.TextViewEllipsizer;

public class SyncSettingListAdapter extends BaseAdapter {

	
	/**
	 * Told after the user confirms a deletion and the item is gone from the list.
	 */
	public interface Event {
		void onListItemRemoved();
	}
	
	private Context context;
	List<SyncSettingItem> list = new ArrayList<SyncSettingItem>();
	
	public SyncSettingListAdapter(Context _context) {
		this.context = _context;
	}

	protected Event eventListener;
    public void setEventListener(Event eventListener) {
        this.eventListener = eventListener;
    }
    
	public void add(SyncSettingItem item) {
		list.add(item);
	}

	/**
	 * Returns the backing list itself, so changes made through it affect the adapter directly.
	 */
	public List<SyncSettingItem> getItemList(){
		return list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;	
		
		// Rows are recycled; the holder is stored in the view's tag so the child lookups happen
		// once per inflated row.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.sync_setting_list_row, null);
			holder = new ViewHolder();

			holder.textViewTitle = (TextView) convertView.findViewById(R.id.textView_Title);
			holder.textViewPath1 = (TextView) convertView.findViewById(R.id.textView_Path1);
			holder.textViewPath2 = (TextView) convertView.findViewById(R.id.textView_Path2);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.buttonDelete = (Button) convertView.findViewById(R.id.button_Delete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Updated on every bind because a recycled row may now show a different item; the delete
		// handler reads it at click time.
		holder.position = position;

		SyncSettingItem item = list.get(position);
		
		if (item != null) {
			if (holder.textViewPath1 != null) {
				// Both folders are dereferenced, so every item in the list must have its device
				// and USB folders set.
				TextViewEllipsizer.SetTextAsEllipsizeMiddle(
						holder.textViewPath1, item.getExternalFSItem().getNonPrefixPath(), 1);
			}

			if (holder.textViewPath2 != null) {
				TextViewEllipsizer.SetTextAsEllipsizeMiddle(
						holder.textViewPath2, item.getUSBFSItem().getNonPrefixPath(), 1);
			}

			if (holder.imageView != null) {
				if( SyncSettingItem._USB_TO_EXTERNAL_ == item.getDirection() )holder.imageView.setImageResource(R.drawable.sync_direction1);
				if( SyncSettingItem._EXTERNAL_TO_USB_ == item.getDirection() )holder.imageView.setImageResource(R.drawable.sync_direction2);
			}
			
			if (holder.textViewTitle != null) {
				holder.textViewTitle.setText(item.getDisplayTitle());
			}
		}
		
		if( holder.buttonDelete != null ){
			// The holder rides on the button so the click handler uses the row's current position
			// rather than the one at creation.
			holder.buttonDelete.setTag(holder);
			holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if( null != holder )
					{
				    	// The confirmation quotes the title as currently displayed in that row.
				    	String msg ="同期リストから " + holder.textViewTitle.getText() + " を削除します。" + "\n" + "よろしいですか？";
						removeItemWithMessageBox(msg, holder.position);
					}
				}});
		}
		
		return convertView;
	}
	
	void removeItem(int position)
	{
		list.remove(position);
		notifyDataSetChanged();
	}

	
	/**
	 * setArg copies the position into the OK listener's field before the dialog is shown, and that
	 * stored index is removed when OK is pressed. Cancel does nothing.
	 */
	void removeItemWithMessageBox(String msg, int position)
	{
		new AlertDialog.Builder(context)
        .setTitle("削除")
        .setMessage(msg)
        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setPositiveButton("OK",
        		new DialogInterface.OnClickListener() {
        	int position; 
            public void onClick(DialogInterface dialog, int whichButton) {
    			removeItem(position);

    			if (eventListener != null) {
    				eventListener.onListItemRemoved(); 
				}
            }

            public DialogInterface.OnClickListener setArg(int position){
                this.position = position;
                return this;
            }

        }.setArg(position)
		)
        .show();
	}
	
	public void insert(int position, SyncSettingItem item) {
		list.add(position, item);
		notifyDataSetChanged();
	}

	/**
	 * Returns the text after the last slash, for example "/a/b.txt" gives "b.txt" and "/a/" gives
	 * "". A path with no slash is returned as is, and null gives null.
	 */
	public static String getNameExt(String path) {
		if (path == null) {
			return null;
		}

		int path_len = path.lastIndexOf("/");
		if (path_len != -1) {
			path = path.substring(path_len + 1);
		}
		return path;
	}

	
	/**
	 * Cached child views for one row plus the list position it currently shows.
	 */
	private class ViewHolder {
		TextView textViewTitle;
		TextView textViewPath1;
		TextView textViewPath2;
		ImageView imageView;
		Button buttonDelete;
		int position;
	}
}
