package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexation core tool (used by the platform)
 */
public class IndexCore {
	private static final int MAX_PAGE = 10;
	
	/**
	 * Get inexable objects
	 * @return objects list
	 */
	public static String[] getIndexableObjects() {
		List<String[]> v = Grant.getSystemAdmin().query("select distinct o.obj_name " +
				"from m_object o, m_objfield l, m_field f " +
				"where o.row_id=l.obf_object_id and l.obf_field_id=f.row_id and l.obf_order>0 " +
					  "and o.obj_indexable='1' and f.fld_indexable='1' " +
				"order by o.obj_name");
		
		if(v.isEmpty()) return null;
		
		String[] o = new String[v.size()]; 
		for(int i=0; i<v.size(); i++) o[i] = v.get(i)[0];
		return o;
	}
	
	/**
	 * Search index
	 * @param g current grant
	 * @param search search
	 * @param objects objects list
	 * @return list of search items
	 * @throws Exception if the service fails
	 */
	public static List<SearchItem> searchIndex(Grant g, String search, List<String> objects) throws Exception {
		List<SearchItem> granted = new ArrayList<>();
		
		// Allow overiding search terms
		try {
			search = ScriptedGrantHooks.preSearchIndex(g, search);
		} catch(Exception e) {
			AppLog.error(IndexCore.class, "searchIndex", "preSearchIndex error", e, g);
		}
		
		IndexTool tool = Tool.getIndexTool();
		if(tool==null) return granted;
		
		// Search page by page until enough granted items, a short page or the page limit
		int pagenum = -1;
		int max = g.getMaxRows();
		SearchResult result;
		for(boolean enough = false; !enough; enough = granted.size()>=max || result.items.size()<max || pagenum>=MAX_PAGE) {
			pagenum++;
			result = Tool.isEmpty(objects) ? tool.search(g, search, pagenum, max) : tool.search(g, objects, search, pagenum, max);
			for(int i=0; i<result.items.size(); i++) {
				SearchItem it = result.items.get(i);
				if(g.accessObject(it.object)) {
					ObjectDB obj = g.getMainObject(it.object);
					// Check the record is still readable
					synchronized(obj) {
						obj.resetFilters();
						if(obj.select(it.row_id)) {
							it.setValues(obj.getValues());
							granted.add(it);
						}
					}
				}
			}
		}
		
		// Allow filtering of search results
		try {
			granted = ScriptedGrantHooks.postSearchIndex(g, granted);
		} catch(Exception e) {
			AppLog.error(IndexCore.class, "searchIndex", "postSearchIndex error", e, g);
		}
		
		return granted;
	}
	
	/**
	 * Search domain
	 * @param g current grant
	 * @param domain domain
	 * @param login user name to filter
	 * @return list of search items
	 * @throws Exception if the service fails 
	 */
	public static List<SearchItem> searchDomain(Grant g, String domain, String login) throws Exception {
		List<SearchItem> result = new ArrayList<>();

		int max = g.getMaxRows();
		
		List<MenuItem> map = g.getMapDomain(domain);
		for(int i=0; map!=null && i<map.size(); i++) {
			MenuItem item = map.get(i);
			if(item.getType()==MenuItem.ITEM_OBJECT) {
				String object = item.getObjectName();
				if(object!=null && object.length()!=0) {
					ObjectDB obj = g.getMainObject(object);
					if(obj!=null && obj.useTimeStamp()) {
						obj.resetFilters();
						obj.resetOrders();
						obj.setFieldOrder("updated_dt", -1);
						if(login!=null) obj.setFieldFilter("updated_by", login);

						List<String[]> o = obj.search(true);
						for(int j=0; j<o.size(); j++) {
							obj.setValues(o.get(j));
							SearchItem it = new SearchItem();
							it.score = obj.getFieldValue("updated_dt");
							it.object = obj.getName();
							it.row_id = obj.getRowId();
							it.ukey =  obj.getUserKeyLabel(null);
							it.data = obj.getUserKeySearch(null);
							addItem(result, it, max);
						}
					}
				}
			}
		}

		return result;

	}
	
	/**
	 * Add an item to the search results
	 * @param v vector
	 * @param item item to add
	 * @param max maximum items
	 */
	private static void addItem(List<SearchItem> v, SearchItem item, int max) {
		boolean found = false;
		for(int i=0; !found && i<v.size(); i++) {
			SearchItem it = v.get(i);
			if(item.score.compareTo(it.score)>0) {
				v.add(i, item);
				found = true;
			}
		}
		if(!found && v.size()<max) v.add(item);
		if(v.size()>max) v.remove(v.size()-1);
	}

}
