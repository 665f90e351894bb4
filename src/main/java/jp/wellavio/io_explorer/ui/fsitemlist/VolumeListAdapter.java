/*
 * Lists the root FSItems of the volumes. The list is fetched from the Status singleton's volume
 * manager on every count, item and row lookup, so the adapter keeps no copy and reflects the
 * current list whenever it is asked. getView recycles rows through a ViewHolder stored in each
 * view's tag. It fills each row with the volume's display name, ellipsized in the middle, and an
 * icon chosen by MainActivityUtil. Item ids are simply positions.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.wellavio.io_explorer.MainActivityUtil;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.TextViewEllipsizer;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.status.Status;

public class VolumeListAdapter extends BaseAdapter {
    private Context context;

    public VolumeListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count is re-read on each call, so changes to the volume list appear after
        // notifyDataSetChanged with no extra bookkeeping.
        List<FSItem> rootFSItems = Status.getInstance().getVolumeMgr().getVolumeFSItemList();
        return rootFSItems.size();
    }

    @Override
    public Object getItem(int position) {
        List<FSItem> rootFSItems = Status.getInstance().getVolumeMgr().getVolumeFSItemList();
        return rootFSItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View returnView = convertView;
        // Inflates and looks up child views only when no recycled row is given. Later binds read
        // the cached views from the tag.
        if (null == returnView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            returnView = inflater.inflate(R.layout.volume_list_row, null);
            holder = new ViewHolder();
            holder.textViewDisplayName = (TextView) returnView.findViewById(R.id.textView_DisplayName);
            holder.imageView = (ImageView) returnView.findViewById(R.id.imageView_Icon);

            returnView.setTag(holder);
        } else {
            holder = (ViewHolder) returnView.getTag();
        }

        List<FSItem> rootFSItems = Status.getInstance().getVolumeMgr().getVolumeFSItemList();
        final FSItem fsItem = rootFSItems.get(position);
        // A null entry leaves a recycled row showing the text and icon it had before.
        if (null != fsItem) {
            String displayName = MainActivityUtil.FSItemPathToDisplayName(fsItem, context);
            if (null != holder.textViewDisplayName) {
                // Middle ellipsis keeps both the start and the end of a long name visible.
                TextViewEllipsizer.SetTextAsEllipsizeMiddle(holder.textViewDisplayName, displayName, 1);
            }

            holder.imageView.setImageResource(MainActivityUtil.getIconImageResource(fsItem, true));
        }

        return returnView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView textViewDisplayName;
    }
}
