package com.lanvono.objects.Interface;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

public class UserSession extends ObjectDB {
	private static final long serialVersionUID = 1L;

	/**
	 * Rows of the last search. select indexes into this list, so it only works after a search.
	 */
	ArrayList<String[]> list = new ArrayList<>();

	@Override
	public long getCount(int maxRows) {
		// Counts all live sessions, whatever the filters.
		int nbRows=Platform.countSessions();
		preparePagination(nbRows, maxRows);
		return nbRows;
	}

	/**
	 * Picks the session object from the last search
	 * @param rowId The row identifier that the last search gave the session (its 1-based position among all sessions)
	 * @param copy Not used here
	 * @return True if successful
	 */
	@Override
	public boolean select(String rowId, boolean copy) {
		try{
			// The row id is the 1-based value search stores in slot 0 of each row. A non-numeric
			// id, or one not in the last search, returns false.
			int id=Integer.parseInt(rowId);
			for(String[] row : list){
				if(Integer.parseInt(row[0])==id){
					setValues(row);
					return true;
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Creates the session list
	 * @param pagine Paginated if true
	 * @param maxRows Maximum number of rows
	 * @return All user sessions
	 */
	@Override
	public List<String[]> search(boolean pagine, int maxRows) {
		lastUsage(true);
		
		list = new ArrayList<String[]>();
		int i=0;
		// A max of 0 means no limit. start skips whole pages, e.g. page 2 with max 20 skips 40
		// sessions.
		int max = useLimit() && pagine ? maxRows : 0;
		int start = getCurrentPage() * max;
		
		final int iLogin = getFieldIndex("usr_login");
		final int iLastName = getFieldIndex("usr_last_name");
		final int iFirstName = getFieldIndex("usr_first_name");
		final int iEmail = getFieldIndex("usr_email");
		final int iLang = getFieldIndex("usr_lang");
		final int iSessionId = getFieldIndex("usr_session_id");
		final int iCreation = getFieldIndex("usr_session_creation");
		final int iLastAccess = getFieldIndex("usr_session_lasttime");
		final int iDuration = getFieldIndex("usr_session_duration");
		final int iRespList = getFieldIndex("usr_resp_list");
		Iterator<HttpSession> e = Platform.getSessions();
		while (e.hasNext() && (max==0 || list.size()<max)) {
			HttpSession s = e.next();
			// Null sessions are skipped but still counted in i, so row ids match positions in the
			// session iterator.
			if (s!=null && i>=start) {
				try {
					Grant g = Platform.getGrant(s, true);
					// A session with no grant, or one not loaded, is listed as "(system)" with
					// empty user fields.
					boolean system = g==null || !g.isLoaded();
					long d0=s.getCreationTime();
					String creation = Tool.getDatetimeFormat().format(new Date(d0));
					long d1=s.getLastAccessedTime();
					String lastAccess = Tool.getDatetimeFormat().format(new Date(d1));
					// Duration is in seconds, e.g. 90000 ms gives 90.
					long dt=(d1-d0)/1000;
					String time = Tool.toTime(dt);

					// Slot 0 is the row id that select uses. The field indexes must fall within 1
					// to 10.
					String[] row = new String[11];
					row[0] = String.valueOf(i+1);
					row[iLogin] = system?"(system)":g.getLogin();
					row[iLastName] = system?"":g.getLastName();
					row[iFirstName] = system?"":g.getFirstName();
					row[iLang] = system?"":g.getLang();
					row[iEmail] = system?"":g.getEmail();
					row[iSessionId] = s.getId();
					row[iCreation] = creation;
					row[iLastAccess] = lastAccess;
					row[iDuration] = time;
					row[iRespList] = system?"":g.getRespList().replace(",", " ");
					list.add(row);
				}
				catch (Exception ex) {
					// Drop sessions that cannot be read
					Platform.removeSession(s);
				}
			}
			i++;
		}
		return list;
	}

	@Override
	public List<String[]> searchCrosstab(com.lanvono.util.Crosstab c){
		return search(false,0);
	}
	
	/**
	 * Invalidates all sessions
	 * @return null
	 */
	public String invalidateAllSessions()
	{
		// Invalidation runs on another thread after 2 seconds, so this call returns before any
		// session is invalidated, including the caller's.
		InvalidateThread inv=new InvalidateThread(2);
		inv.start();
		return null;
	}

	/**
	 * Invalidates selected session
	 * @return null
	 */
	public String invalidateSession()
	{
		if(select(getRowId())){
			String sessionId=getField("usr_session_id").getValue();
			InvalidateThread inv=new InvalidateThread(2,sessionId);
			inv.start();
		}
		return null;
	}

	public class InvalidateThread extends Thread
	{
		private int wait=0;
		private String sessionId=null;

		public InvalidateThread(int wait){
			this(wait,null);
		}

		public InvalidateThread(int wait, String sessionId){
			this.wait=wait;
			this.sessionId=sessionId;
			setName("LanvonoInvalidateSession");
		}

		@Override
		public void run()
		{
			try{
				// wait is in seconds.
				sleep(wait*1000L);
				// A null session id means every session is invalidated.
				if(sessionId!=null){
					Platform.invalidateSession(sessionId);
				}else{
					Platform.invalidateAllSessions();
				}
			}
			catch(Exception e){
			}
		}
	}

}
