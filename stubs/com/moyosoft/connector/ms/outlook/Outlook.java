package com.moyosoft.connector.ms.outlook;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

/**
 * <p>Stand-in for the Java Outlook Connector (Windows COM library, not served by any package
 * registry), holding only what {@code com.lanvono.util.MailOutlook} uses. It answers as a machine
 * without Outlook: {@code new Outlook()} throws {@link com.moyosoft.connector.exception.LibraryNotFoundException}.</p>
 * <p>Outlook application.</p>
 */
public class Outlook {

	/**
	 * Connect to the Outlook application
	 * @throws LibraryNotFoundException always: this stand-in has no native library
	 */
	public Outlook() throws LibraryNotFoundException {
		throw new LibraryNotFoundException("Outlook connector library not available on this machine (java.library.path="+System.getProperty("java.library.path")+")");
	}

	/**
	 * Default folder of a type
	 * @param type Folder type
	 * @return Folder
	 */
	public OutlookFolder getDefaultFolder(FolderType type) {
		throw new ComponentObjectModelException("Outlook not available");
	}

	/**
	 * Release the application
	 */
	public void dispose() {
		// Nothing is held
	}
}
