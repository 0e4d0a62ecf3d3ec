package com.moyosoft.connector.ms.outlook.folder;

import com.moyosoft.connector.ms.outlook.item.ItemType;

/**
 * <p>Stand-in for the Java Outlook Connector (Windows COM library, not served by any package
 * registry), holding only what {@code com.lanvono.util.MailOutlook} uses. It answers as a machine
 * without Outlook: {@code new Outlook()} throws {@link com.moyosoft.connector.exception.LibraryNotFoundException}.</p>
 * <p>Outlook folder.</p>
 */
public interface OutlookFolder {

	/**
	 * Create an item in the folder
	 * @param type Item type
	 * @return New item
	 */
	Object createItem(ItemType type);
}
