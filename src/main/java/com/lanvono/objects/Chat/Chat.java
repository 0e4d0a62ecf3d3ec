package com.lanvono.objects.Chat;

import com.lanvono.util.ScriptedObjectDB;
import com.lanvono.util.Tool;

/**
 * Chat
 */
public class Chat extends ScriptedObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		// Only instances whose name starts with "web_" get timestamp ordering and a 10-row search
		// limit; other instances keep the model orders.
		if (this.getInstanceName().startsWith("web_")) {
			// clear model orders
			this.resetOrders();
			// set internal custom order on chtTimestamp field
			this.getField("chtTimestamp").setOrder(-1);
			// limit search
			this.setSearchLimit(10);
		}
	}

	@Override
	public String postCreate() {
		// delete messages of the chatroom older than the configured time depth (in seconds)
		String dmax = Tool.shiftSeconds(Tool.getCurrentDateTime(), -1 * this.getGrant().getIntParameter("CHAT_TIMEDEPTH", 60 * 60 * 24));
		String chatroomId = this.getField("chtChatroomId").getValue();
		// The id is concatenated into the SQL, so the purge runs only for an all-digit id. The
		// cutoff is now minus CHAT_TIMEDEPTH seconds, 86400 (one day) by default.
		if (isRowIdValue(chatroomId))
			this.getGrant().update("delete from cht_chat where cht_chatroom_id = " + chatroomId + " and cht_timestamp < " + this.getGrant().getDBToDatetime(dmax));
		return super.postCreate();
	}

	/**
	 * True only for a non-null string of at least one digit 0-9; an empty string fails.
	 */
	private static boolean isRowIdValue(String value) {
		return value != null && value.matches("\\d+");
	}
}
