/*
 * Holds one sync pairing: a device-side folder, a USB folder, a direction code and an optional
 * title. It works out from the direction which folder is the source and which the destination.
 * Direction 0 copies USB to device and 1 copies device to USB. Any other value makes getSrcItem
 * and getDestItem return null.
 */
package jp.wellavio.io_explorer.sync;

import jp.wellavio.io_explorer.fsitem.FSItem;

public class SyncSettingItem {

	public static final int _USB_TO_EXTERNAL_ = 0;
	public static final int _EXTERNAL_TO_USB_ = 1;

	private String title;
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private FSItem item_external;
	public FSItem getExternalFSItem() {
		return item_external;
	}

	public void setExternalFSItem(FSItem item_external) {
		this.item_external = item_external;
	}

	private FSItem item_usb;
	public FSItem getUSBFSItem() {
		return item_usb;
	}

	public void setUSBFSItem(FSItem item_usb) {
		this.item_usb = item_usb;
	}

	private int direction;
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * A null or empty title falls back to the destination folder's name. For example, title ""
	 * with direction 1 yields item_usb's name.
	 */
	public String getDisplayTitle()
	{
		if( null == title || 0 == title.length() )
		{
			return getTitleFromDestItemName();
		}
		else
		{
			return title;
		}
	}
	
	/**
	 * Returns "" whenever either folder is unset, even if the destination one is present.
	 */
	private String getTitleFromDestItemName()
	{
		if( null == item_external )return "";
		if( null == item_usb )return "";
		
		if( _USB_TO_EXTERNAL_ == direction )
		{
			return item_external.getName();
		}
		else if( _EXTERNAL_TO_USB_ == direction )
		{
			return item_usb.getName();
		}
		
		return null;
	}
	
	public FSItem getSrcItem()
	{
		if( _USB_TO_EXTERNAL_ == direction )
		{
			return item_usb;
		}
		else if( _EXTERNAL_TO_USB_ == direction )
		{
			return item_external;
		}
		return null;
	}
	
	public FSItem getDestItem()
	{
		if( _USB_TO_EXTERNAL_ == direction )
		{
			return item_external;
		}
		else if( _EXTERNAL_TO_USB_ == direction )
		{
			return item_usb;
		}
		return null;
	}
	
}
