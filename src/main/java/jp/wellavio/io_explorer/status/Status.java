/*
 * Holds app-wide state in one eagerly created instance: the volume manager, the current and
 * mounted items, the sort order, a USB message flag, device model flags and back/forward
 * navigation history. The device flags are computed once, in the private constructor, from
 * Build.MODEL and Build.DEVICE. BackForwardStacker works like browser history. A push adds to the
 * back stack and clears the forward stack, and popping back moves the given current item onto the
 * forward stack. Two lock flags let the next push skip either step.
 */
package jp.wellavio.io_explorer.status;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.volume.VolumeMgr;

public class Status {
    VolumeMgr volumeMgr = new VolumeMgr();
    private BackForwardStacker backForwardStacker = new BackForwardStacker();
    FSItem currentFSItem;
    List<FSItem> mntFSItems;
    FSItemUtil.SortOrder sortOrder = FSItemUtil.SortOrder._FILENAME_ASCENDING_;
    boolean isUsbMsgShowed;

    /**
     * Created during class initialization, so the Build fields are read the first time Status is
     * touched.
     */
    private static Status instance = new Status();
    public static Status getInstance() {
        return instance;
    }

    boolean isNexus;
    boolean isNexus7_2013;
    boolean isNexus9;
    boolean isGalaxyS2;
    boolean isHTL21;
    private Status() {
        // Any model containing "nexus" in any case counts as a Nexus; the device checks run only
        // for those, so both device flags stay false on other models.
        String model = Build.MODEL.toLowerCase(Locale.getDefault());
        isNexus = model.indexOf("nexus") != -1;
        if (isNexus == true) {
            String device = Build.DEVICE.toLowerCase(Locale.getDefault());
            isNexus7_2013 = device.equals("flo");
            isNexus9 = device.equals("flounder");
        }
        // These two flags need the whole model string to match, ignoring case.
        isGalaxyS2 = model.equalsIgnoreCase("SC-02C");
        isHTL21 = model.equalsIgnoreCase("HTL21");

        setUsbMsgShowed(false);
    }

    synchronized public VolumeMgr getVolumeMgr() {
        return volumeMgr;
    }

    synchronized public List<FSItem> getMntFSItems() {
        return mntFSItems;
    }

    synchronized public void setMntFSItems(List<FSItem>mntFSItems) {
        this.mntFSItems = mntFSItems;
    }

    public FSItemUtil.SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(FSItemUtil.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isGalaxyS2() {
        return isGalaxyS2;
    }

    public boolean isNexus7_2013() {
        return isNexus7_2013;
    }

    public boolean isNexus9() {
        return isNexus9;
    }

    public boolean isNexus() {
        return isNexus;
    }

    public boolean isHTL21() {
        return isHTL21;
    }

    public BackForwardStacker getBackForwardStacker() {
        return backForwardStacker;
    }

    public FSItem getCurrentFSItem() {
        return currentFSItem;
    }

    public void setCurrentFSItem(FSItem fsItem) {
        this.currentFSItem = fsItem;
    }

    public boolean isUsbMsgShowed() {
        return isUsbMsgShowed;
    }

    public void setUsbMsgShowed(boolean isUsbMsgShowed) {
        this.isUsbMsgShowed = isUsbMsgShowed;
    }

    /**
     * Inner, not static, so each stacker belongs to the Status instance that created it.
     */
    public class BackForwardStacker {
        private List<Item> backStack = new ArrayList<Item>();
        private List<Item> forwardStack = new ArrayList<Item>();
        /**
         * The locks last for one push only: pushBackStack clears both after any push with a
         * non-null item, while the pops read them but never reset them.
         */
        private boolean backStackLock;
        private boolean forwardStackLock;

        public void clear() {
            backStack.clear();
            forwardStack.clear();
            backStackLock = false;
            forwardStackLock = false;
        }

        public boolean hasBackStack() {
            if(backStack.size() == 0)return false;
            return true;
        }
        public boolean hasForwardStack() {
            if(forwardStack.size() == 0)return false;
            return true;
        }
        public void setLockBackStack(boolean lock) {
            backStackLock = lock;
        }
        public void setLockForwardStack(boolean lock) {
            forwardStackLock = lock;
        }
        public boolean isLockBackStack() {
            return backStackLock;
        }
        public boolean isLockForwardStack() {
            return forwardStackLock;
        }



        /**
         * A null fsItem is ignored here, so this overload never pushes an Item without an item.
         */
        public void pushBackStack(FSItem fsItem, int verticalScrollbarPosition) {
            if(fsItem != null) {
                pushBackStack(new Item(fsItem, verticalScrollbarPosition));
            }
        }

        /**
         * With the back lock set, the item is dropped; with the forward lock set, forward history
         * is kept. Example: with only the forward lock set, pushing A appends A and keeps the
         * forward entries; the lock then clears, so the next push empties the forward stack.
         */
        public void pushBackStack(Item item) {
            if(item.fsItem != null) {
                if(!isLockBackStack()) {
                    backStack.add(item);
                    if(!isLockForwardStack())
                        forwardStack.clear();
                }
                setLockBackStack(false);
                setLockForwardStack(false);
            }
        }
        public Item popBackStack(FSItem fsItem, int verticalScrollbarPosition) {
            return popBackStack(new Item(fsItem, verticalScrollbarPosition));
        }
        /**
         * Returns null and changes nothing when the back stack is empty. Otherwise it removes and
         * returns the newest back entry and, unless the forward lock is set, records currentItem
         * on the forward stack so that popForwardStack can return to it.
         */
        public Item popBackStack(Item currentItem) {
            int length;
            int lastIndex;
            Item backStackItem = null;
            if(hasBackStack()) {
                length = backStack.size();
                lastIndex = length - 1;
                backStackItem = backStack.get(lastIndex);
                backStack.remove(lastIndex);
                if(!isLockForwardStack())
                    forwardStack.add(currentItem);
            }
            return backStackItem;
        }

        /**
         * Returns the newest forward entry, or null when there is none; it does not touch the back
         * stack.
         */
        public Item popForwardStack() {
            int length;
            int lastIndex;
            Item forwardStackItem = null;
            if(forwardStack.size() != 0) {
                length = forwardStack.size();
                lastIndex = length - 1;
                forwardStackItem = forwardStack.get(lastIndex);
                forwardStack.remove(lastIndex);
            }
            return forwardStackItem;
        }

        /**
         * Pairs an item with the list's vertical scroll position, so that going back or forward
         * can restore both.
         */
        public class Item {
            public FSItem fsItem;
            public int verticalScrollbarPosition;
            Item(FSItem fsItem, int verticalScrollbarPosition) {
                this.fsItem = fsItem;
                this.verticalScrollbarPosition = verticalScrollbarPosition;
            }
        }

    }

}
