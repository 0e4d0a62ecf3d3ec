package com.moyosoft.connector.ms.outlook.folder;

/**
 * <p>Stand-in for the Java Outlook Connector (Windows COM library, not served by any package
 * registry), holding only what {@code com.lanvono.util.MailOutlook} uses. It answers as a machine
 * without Outlook: {@code new Outlook()} throws {@link com.moyosoft.connector.exception.LibraryNotFoundException}.</p>
 * <p>Default folder types.</p>
 */
public enum FolderType {
	/** Outbox */
	OUTBOX
}
