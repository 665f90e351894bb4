/*
 * Shows the children of a current FSItem in an AbsListView through an FSItemViewAdapter. Each load
 * of a child list runs on a worker thread, and the result is applied on the UI thread through a
 * Handler. A spinner dialog appears only if the load is still running after one second. The host
 * activity, cast to OnFSItemViewEventListener in onAttach, may supply the child list and is told
 * about folder changes, item clicks and check changes. The volatile waiting flag is shared between
 * the worker and the delayed dialog check. onFsItemViewInited must run once the view has been set
 * through setFsItemView, so that the click and multi-choice listeners get wired.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.fsitem.FSItem;

public class FSItemViewFragment extends Fragment {
    /**
     * May still be null. In that case setCurrentFSItemImpl only records the new item and loads
     * nothing, and getViewFSItemCount reports 0.
     */
    protected FSItemViewAdapter listAdapter;
    private AbsListView fsItemView;
    protected int rowResorceID = R.layout.fsitem_list_row;
    protected boolean useThumbnail = true;
    /**
     * A value of -1 means no pending scroll. Any other value is applied once, after the next list
     * load finishes, and then reset to -1.
     */
    protected int verticalScrollbarPosition = -1;
    private int choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL;
    protected FSItem currentFSItem;
    private OnFSItemViewEventListener onFSItemListEventListener;
    /**
     * Created once in onAttach and reused for every later load.
     */
    ProgressDialog waitDialog = null;
    /**
     * Set to true just before a worker starts and cleared by the worker before it posts its
     * result. The one-second delayed check reads this flag to decide whether to show the dialog.
     */
    volatile boolean waiting = false;

    synchronized protected AbsListView getFsItemView() {
        return fsItemView;
    }

    synchronized protected void setFsItemView(AbsListView fsItemView) {
        this.fsItemView = fsItemView;
    }

    synchronized public void setRowResorceID(int rowResorceID) {
        this.rowResorceID = rowResorceID;
    }

    public void setChoiceMode(final int choiceMode) {
        this.choiceMode = choiceMode;
    }

    public void setUseThumbnail(final boolean useThumbnail) {
        this.useThumbnail = useThumbnail;
        if (listAdapter != null) {
            listAdapter.setUseThumbnail(this.useThumbnail);
        }
    }

    /**
     * A null item is ignored. Reloading the path that is already current drops the given scroll
     * position. For example, with /a current, setCurrentFSItem(/a, 5) does not move the list,
     * while setCurrentFSItem(/b, 5) selects row 5 once /b's children have loaded.
     */
    synchronized public void setCurrentFSItem(FSItem fsItemNewCurrent, int verticalScrollbarPosition) {
        if (null != fsItemNewCurrent) {
            this.verticalScrollbarPosition = verticalScrollbarPosition;

            if ((null != currentFSItem) &&
                    currentFSItem.equalFSItemPath(fsItemNewCurrent)) {
                this.verticalScrollbarPosition = -1;
            }
            setCurrentFSItemImpl(fsItemNewCurrent);
        }
    }

    /**
     * Updates both the model and the adapter, then redraws. This relies on currentFSItem and
     * listAdapter already being set.
     */
    public void addChild(FSItem child, boolean overrideParent) {
        currentFSItem.addChild(child, overrideParent);
        listAdapter.addFSItem(child);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the exception is swallowed and the
            // listener stays null. Callbacks that are guarded by a null check are then skipped.
            onFSItemListEventListener = (OnFSItemViewEventListener) activity;

            // The dialog is built only on the first attach. It is not cancelable, so it stays up
            // until the worker's posted dismiss runs.
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(getActivity());
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitDialog.setMessage("読み込み中...");
                waitDialog.setCancelable(false);
            }
        } catch (ClassCastException e) {
        }
    }

    /**
     * Returns an empty list, never null, when there is no view or no checked positions. The sparse
     * array can hold positions whose value is false, and positions at or beyond the current count.
     * Both are skipped. For example, {2:true, 5:false, 9:true} with 8 rows yields only the item at
     * row 2.
     */
    public List<FSItem> getCheckedFSItem() {
        List<FSItem> fsItemList = new ArrayList<FSItem>();

        AbsListView view = getFsItemView();
        if (null != view) {
            SparseBooleanArray checkedArray = view.getCheckedItemPositions();
            if (null != checkedArray) {
                // CHOICE_MODEによっては、すべて係数する or 一つしかチェックできない

                int i, n;
                for (i = 0; i < checkedArray.size(); i++) {
                    int at = checkedArray.keyAt(i);
                    if (checkedArray.get(at)) {
                        n = view.getCount();
                        if (n > at) {
                            FSItem item = (FSItem) view.getItemAtPosition(at);
                            fsItemList.add(item);
                        }
                    }
                }
                return fsItemList;
            }
        }
        return fsItemList;
    }

    public int getCheckedFSItemCount() {
        AbsListView view = getFsItemView();
        return (null != view) ? view.getCheckedItemCount() : 0;
    }

    /**
     * This is the adapter's row count, not the number of checked rows.
     */
    public int getViewFSItemCount() {
        return (null == listAdapter) ? 0 : listAdapter.getCount();
    }

    /**
     * Selections are cleared before loading, because the old checked positions would otherwise
     * point at rows of the new list. The item is recorded at once, but the adapter changes only in
     * the posted UI-thread runnable.
     */
    protected void setCurrentFSItemImpl(final FSItem fsItemNewCurrent) {
        if (null != fsItemNewCurrent) {
            currentFSItem = fsItemNewCurrent;

            if (listAdapter != null) {
                stopActionMode();

                // The Handler is bound to the calling thread's looper, so the posted result runs
                // back on that thread. That is the thread that owns the view and the adapter.
                final Handler handler = new Handler();
                // selectAll clears the field for a moment on this thread, so the worker uses the
                // listener taken here.
                final OnFSItemViewEventListener listener = onFSItemListEventListener;
                waiting = true;
                new Thread(
                        new Runnable() {
                            public void run() {
                                final List<FSItem> fList;
                                List<FSItem> list = null;
                                // Uses the list the listener returns if it is non-null, otherwise
                                // the item's own children, and as a last resort an empty list. The
                                // adapter therefore never receives null.
                                if (null != listener) {
                                    list = listener.onFSItemListCurrentChanging(fsItemNewCurrent);
                                }
                                if (null == list) {
                                    list = fsItemNewCurrent.getChildren();
                                }
                                if (null == list) {
                                    list = new ArrayList<FSItem>();
                                    assert (false);
                                    Log.e("FSItemListFragment", "onFSItemListCurrentChanging res list null");
                                }
                                fList = list;
                                // Cleared before posting, so a delayed show that still sees it set
                                // runs before the posted dismiss.
                                waiting = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (waitDialog != null) {
                                            waitDialog.dismiss();
                                        }
                                        listAdapter.setFSItemList(fList);
                                        listAdapter.notifyDataSetInvalidated();

                                        // The pending position is consumed here, so later data
                                        // changes do not scroll the list again.
                                        if (-1 != verticalScrollbarPosition) {
                                            setVerticalScrollbarPosition(verticalScrollbarPosition);
                                            verticalScrollbarPosition = -1;
                                        }
                                        // Reads the field rather than the captured listener,
                                        // because this code runs on the UI thread after any
                                        // selectAll has restored the field.
                                        if (null != onFSItemListEventListener) {
                                            onFSItemListEventListener.onFSItemListCurrentChangeAfter(fsItemNewCurrent);
                                        }
                                    }
                                });
                            }
                        }).start();
                // Loads that finish within 1000 ms have already cleared waiting, so no dialog
                // appears for them.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (waiting && (null != waitDialog)) {
                            waitDialog.show();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Checks every row, with the worker thread serving only as a hop back onto the Handler's
     * thread. The dialog is handled the same way as in setCurrentFSItemImpl.
     */
    public void selectAll() {
        final Handler handler = new Handler();
        waiting = true;
        new Thread(
                new Runnable() {
                    public void run() {
                        waiting = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (waitDialog != null) {
                                    waitDialog.dismiss();
                                }

                                final OnFSItemViewEventListener onFSItemListEventListenerTmp = onFSItemListEventListener;
                                // While the field is null, onItemCheckedStateChanged skips its
                                // per-row listener call. The listener instead receives a single
                                // onFSItemListCheckedChange(null, true) after the loop.
                                onFSItemListEventListener = null;

                                AbsListView view = getFsItemView();
                                if (view != null) {
                                    for (int i = 0; i < view.getCount(); i++) {
                                        view.setItemChecked(i, true);
                                    }
                                }
                                onFSItemListEventListener = onFSItemListEventListenerTmp;
                                onFSItemListEventListener.onFSItemListCheckedChange(null, true);
                            }
                        });
                    }
                }).start();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (waiting && (null != waitDialog)) {
                    waitDialog.show();
                }
            }
        }, 1000);
    }

    /**
     * Clearing the choices drops every check. Switching to CHOICE_MODE_NONE finishes any running
     * action mode before the modal multi-select mode is restored.
     */
    public void stopActionMode() {
        getFsItemView().clearChoices();
        getFsItemView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        getFsItemView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    public int getVerticalScrollbarPosition() {
        // Returns the first visible row, or 0 when there is no view. The caller can pass this
        // value back to setCurrentFSItem to restore the scroll position.
        return (null != fsItemView) ? fsItemView.getFirstVisiblePosition() : 0;
    }

    public void setVerticalScrollbarPosition(int verticalScrollbarPosition) {
        if (null != fsItemView) {
            fsItemView.setSelection(verticalScrollbarPosition);
        }
    }

    void onFsItemViewInited() {
        if (null != getFsItemView()) {
            getFsItemView().setOnItemClickListener(
                    new AbsListView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The clicked item is read from the adapter by its position.
                            FSItem fsItem = (FSItem) listAdapter.getItem(position);
                            if (null != onFSItemListEventListener) {
                                onFSItemListEventListener.onFSItemListItemClick(fsItem);
                            }
                        }
                    });
            getFsItemView().setChoiceMode(choiceMode);
            // Only the modal multi-choice mode gets the contextual action menu. Other choice modes
            // keep the click listener alone.
            if (choiceMode == ListView.CHOICE_MODE_MULTIPLE_MODAL) {
                getFsItemView().setMultiChoiceModeListener(
                        new AbsListView.MultiChoiceModeListener() {
                            // Called when the action mode is created; startActionMode() was called
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // Inflate a menu resource providing context menu items
                                MenuInflater inflater = mode.getMenuInflater();
                                inflater.inflate(R.menu.action_mode, menu);
                                return true;
                            }

                            // Called each time the action mode is shown. Always called after onCreateActionMode, but
                            // may be called multiple times if the mode is invalidated.
                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return true; // Return false if nothing is done
                            }

                            // Called when the user selects a contextual menu item
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                // Contextual menu clicks are forwarded to the activity's options
                                // handler, so one handler serves both the action bar and the
                                // action mode.
                                getActivity().onOptionsItemSelected(item);

                                return true;
                            }

                            // Called when the user exits the action mode
                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                // Drops all checks when the mode ends, then reports the change to
                                // the listener with a null item.
                                getFsItemView().clearChoices();
                                if (onFSItemListEventListener != null) {
                                    onFSItemListEventListener.onFSItemListCheckedChange(null, false);
                                }
                            }

                            @Override
                            public void onItemCheckedStateChanged(ActionMode mode,
                                                                  int position, long id, boolean checked) {
                                // Redraws the rows so their checked state shows, and refreshes the
                                // menu for the new count.
                                listAdapter.notifyDataSetChanged();
                                updateMenu(mode.getMenu());

                                if ((null != getFsItemView()) && (null != onFSItemListEventListener)) {
                                    onFSItemListEventListener.onFSItemListCheckedChange((FSItem) getFsItemView().getItemAtPosition(position), checked);
                                }
                            }

                            // With 3 of 3 rows checked, select-all is hidden, deselect-all is
                            // shown and rename is disabled. With 1 of 3 checked, select-all is
                            // shown and rename is enabled.
                            void updateMenu(Menu menu) {
                                int n = getCheckedFSItemCount();
                                boolean oneSelected = (1 == n);
                                boolean selAll = n == listAdapter.getCount();

                                menu.findItem(R.id.action_selall).setVisible(!selAll);
                                menu.findItem(R.id.action_deselall).setVisible(selAll);
                                menu.findItem(R.id.action_rename).setEnabled(oneSelected);
                            }
                        });
            }
        }
    }
}
