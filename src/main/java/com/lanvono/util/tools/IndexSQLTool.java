package com.lanvono.util.tools;

import com.lanvono.objects.System.ObjectIndex;
import com.lanvono.util.AppLog;
import com.lanvono.util.CronJob;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Indexation manager (SQL implementation)
 */
public class IndexSQLTool extends IndexCore implements IndexTool{

	@Override
	public void delete(String object, String row_id) throws Exception {
		// The key format object:row_id matches the idx_key written by indexFields.
		Grant.getSystemAdmin().update("delete from m_index where idx_key='"+Tool.toSQL(object)+":"+Tool.toSQL(row_id)+"'");
	}

	@Override
	public synchronized int indexation(ObjectIndex index, Grant g, boolean reset) throws Exception{
		if(g==null) g = Grant.getSystemAdmin();

		if(!TYPE_SQL.equalsIgnoreCase(g.getParameter(USE_SEARCH_INDEX))){
			AppLog.info(getClass(),"indexation","No indexation is needed. System parameter "+USE_SEARCH_INDEX+" is false",null);
			return 0;
		}

		// Re-init index
		if(reset){
			// Vendors 1 and 7 skip truncate. The delete always runs, so the table ends up empty
			// either way.
			if(g.getDBVendor()!=1 && g.getDBVendor()!=7)
				g.update("truncate table m_index");
			g.update("delete from m_index");
		}

		// Objects indexables dans la conf
		String[] objects = getIndexableObjects();
		// A null list stops here. An empty array still advances the scan date.
		if(objects==null){
			AppLog.info(getClass(),"indexation","No object to index.",null);
			return 0;
		}
		AppLog.debug(getClass(),"indexation","start");
		Date beginDate = new Date();


		int n = 0;
		try{
			// Parcours des fichiers à partir de la date de dernier enregistrement dans la table
			String now = Tool.getCurrentDateTime();
			// The window is (last, now]. now is captured before scanning, so records updated
			// during the run fall into the next window.
			String last = getLastScanDate(reset);

			// Parametres de la requete
			ArrayList<ObjectField> hosts = new ArrayList<ObjectField>(2);
			hosts.add(new ObjectField(ObjectField.TYPE_DATETIME,last));
			hosts.add(new ObjectField(ObjectField.TYPE_DATETIME,now));

			for(int i=0; i<objects.length;i++){
				String object=objects[i];
				int m= indexObject(index,g,object,hosts);
				n+= m;
				AppLog.log("MINDEX01",getClass(),"indexation",object+" ("+m+" indexes) "+(i+1)+"/"+objects.length);
			}

			// Update dernier scan
			updateLastScanDate(now);

		}catch (InterruptedException e){
			// Restores the interrupt flag. The scan date is not advanced, so the same window is
			// rescanned next time.
			AppLog.log("MINDEX02",getClass(),"indexation");
			Thread.currentThread().interrupt();
		}catch(Exception e){
			AppLog.log("EINDEX01",getClass(),"indexation",e.getMessage());
		}

		// Elapsed whole minutes, truncated: 119 seconds gives 1.
		long t = (new Date().getTime()-beginDate.getTime())/60000;
		AppLog.log("MINDEX03",getClass(),"indexation",new String[]{""+n,""+t});
		AppLog.debug(getClass(),"indexation","done");
		return n;
	}

	/**
	 * Index all records for provided object name
	 * @param objectName object name
	 * @param hosts Host variables with start & end date
	 * @throws InterruptedException exception on interruption
	 */
	private int indexObject(ObjectIndex index, Grant g, String objectName, ArrayList<ObjectField> hosts) throws InterruptedException {
		int n=0;
		// Creation objet tampon
		boolean b = g.accessObject(objectName);
		// Access is granted only for the duration of the scan and removed in the finally block
		// only if it was added here.
		if(!b) g.addAccessObject(objectName);
		try{
			ObjectDB o = g.getObject("idx_"+objectName,objectName);
			List<String[]> r;
			// Objects without timestamps are fully rescanned on every run.
			if(o.useTimeStamp())
				r = g.query(o.getDataSource(),"select "+o.getRowIdField().getDBName()+" from "+o.getTable()+" where updated_dt>? and updated_dt<=?",hosts);
			else
				r = g.query(o.getDataSource(),"select "+o.getRowIdField().getDBName()+" from "+o.getTable());
			for (int i=0;i<r.size();i++){
				String id = r.get(i)[0];
				if(o.select(id) && indexFields(o)) n++;
				// Checks for a stop request every 100 rows: at rows 0, 100, 200 and so on.
				if(i%100==0) CronJob.checkForInterruptAndStop(index);
			}
		}catch(InterruptedException e){
			throw e;
		}catch(Exception e){
			// A failure on one object is logged and its partial count returned, and the remaining
			// objects are still indexed.
			AppLog.log("EINDEX01",getClass(),"indexation",objectName);
			return n;
		}finally{
			if(!b) g.delAccessObject(objectName);
		}
		return n;
	}

	/**
	 * Indexation du contenu des fichiers a partir d'un OBJ tampon
	 * @param obj object
	 * @return success or not
	 */
	private boolean indexFields(ObjectDB obj) {
		if(obj==null) return false;
		synchronized (obj) {
			try{
				ObjectField rowId = obj.getRowIdField();
				String oldId = rowId.getOldValue();
				String newId= rowId.getValue();
				// For an internal row ID or a new record the old value is not a usable lookup key,
				// so the current ID is used. The existing entry is then found under name:oldId and
				// re-keyed to name:newId, which keeps one index row per record when its ID
				// changes.
				oldId = ( rowId.isInternalRowId() || obj.isNew()) ? newId : oldId;
				// Records without a saved row ID are not indexed.
				if(Tool.isEmpty(oldId) || oldId.equals(ObjectField.DEFAULT_ROW_ID)) return false;

				// Concatenation de tous les champs indexables
				StringBuilder all = new StringBuilder();
				for (int i=0; i<obj.getFields().size(); i++){
					ObjectField f = obj.getField(i);
					if(f.isIndexable()){
						if(all.length()>0) all.append(" ");
						if(f.isDocument()){
							try{
								DocumentDB doc = f.getDocument(obj.getGrant());
								// A document read failure only logs a warning, and the other
								// fields are still indexed.
								if(doc!=null) all.append(DocTool.getDocContent(doc));
							}catch(Exception ex){
								AppLog.warning(getClass(),"indexFields","Document content error",ex,null);
							}
						}else{
							all.append(f.getDisplayValue().trim());
						}
					}
				}

				// User key
				String ukey = obj.getUserKeyLabel(null);
				if(ukey==null) ukey="unknown";
				String name = obj.getName();
				Grant admin = Grant.getSystemAdmin();
				ObjectDB idx = admin.getTmpObject("ObjectIndex");
				if(idx!=null) {
					// The admin temporary object is shared, so access is serialized while filters
					// and values are set and saved.
					synchronized (idx) {
						// Clears filters left by a previous use so that the select finds the row
						// by key alone.
						idx.resetFilters();
						// With no existing entry, values are reset so that save() creates a new
						// row.
						if(!idx.select(name+":"+oldId)) {
							idx.resetValues(true,ObjectField.DEFAULT_ROW_ID);
						}
						idx.setFieldValue("idx_key", name+":"+newId);
						idx.setFieldValue("idx_object", name);
						idx.setFieldValue("idx_row_id", newId);
						idx.setFieldValue("idx_ukey", ukey);
						// Stored in lower case because the generic search lower-cases each query
						// word before matching.
						idx.setFieldValue("idx_all", all.toString().toLowerCase());
						idx.save();
						AppLog.debug(getClass(),"indexFields", "Index created " + name + ":" + newId + " ukey=" + ukey);
					}
				}
				return true;
			}catch(Exception e){
				AppLog.warning(getClass(),"indexFields","Indexation error",e,null);
				return false;
			}
		}
	}

	/**
	 * Recuperation de la derniere date de scan
	 * @param reset true si reinitialiser les dates
	 * @return String date
	 */
	private static String getLastScanDate(boolean reset){
		Grant g = Grant.getSystemAdmin();
		String dt = g.getSystemParam(INDEX_LAST_SCAN);
		// A reset or a missing value restarts from ORIGIN, so every timestamped record is
		// rescanned.
		if(reset || dt==null || dt.length()==0) {
			g.setSystemParam(INDEX_LAST_SCAN,ORIGIN);
			dt=ORIGIN;
		}
		return dt;
	}

	/**
	 * Update the last scan date on System
	 * @param dt date format YYYY-MM-dd HH:mm:ss to save
	 */
	private static void updateLastScanDate(String dt){
		if(dt==null || dt.length()==0) dt=ORIGIN;
		Grant.getSystemAdmin().setSystemParam(INDEX_LAST_SCAN,dt);
	}

	/**
	 * Indexation a la creation/modification d'un objet
	 * @param obj object to index
	 */
	@Override
	public void indexation(ObjectDB obj) throws Exception {
		Grant g = Grant.getSystemAdmin();
		if(!TYPE_SQL.equalsIgnoreCase(g.getParameter(USE_SEARCH_INDEX))) return;

		indexFields(obj);
	}

	/**
	 * Index search
	 * @param g user grant
	 * @param object object name
	 * @param input the field
	 * @param query query
	 * @param pageNum page
	 * @param pageSize results per page
	 * @param context filter
	 * @return search result
	 */
	@Override
	public SearchResult search(Grant g, String object, String input, String query, int pageNum, int pageSize, String context) throws Exception{
		SearchResult result = new SearchResult();

		// Must have a query
		if(query==null || query.length()==0)
			return result;

		// Full access
		ObjectDB obj = g.getTmpObject(object);
		ObjectField f = obj.getFullInput(input, true); // Get the input control field name
		if(f==null)
			return result;

		// OK now, search
		try {
			// try a custom completion method
			List<String> list = obj.fieldCompletion(input,query,context);
			// A non-null result from fieldCompletion takes precedence. An empty list returns an
			// empty result instead of falling back to the SQL lookup.
			if(list!=null) {
				if(list.isEmpty()) 
					return result;

				// Format the result
				for(int i=0; i<list.size() && i<pageSize; i++) {
					String val = list.get(i);
					SearchItem item = new SearchItem();
					item.setValue(val);
					result.items.add(item);
				}
				return result;
			}

			// Check the field is persistent before querying on a non-persistent one
			if(!f.isPersistent()) {
				AppLog.warning(getClass(), "search", "Needs method "+object+".fieldCompletion(field,query,context) to complete "+f.getInput(), null, g);
				return result;
			}

			// otherwise use the default SQL completion mechanism : lookup the SQL field value from database with the user query 
			ArrayList<ObjectField> h = new ArrayList<ObjectField>();
			String select = null;
			obj.resetFilters();
			if(f.isReferenced() && Tool.isEmpty(f.getRefFieldDBName())) {
				AppLog.warning(getClass(), "search", "Needs method "+object+".fieldCompletion(field,query,context) to complete "+f.getInput(), null, g);
				return result;
			}
			String col = obj.getTableAlias(f)+"."+f.getDBName();
			if(g.getFlagParameter("COMPLETION_SENSITIVE")) {
				// Case sensitive completion
				f.setFilter("%"+query+"%");
				select = obj.getQuery(h);
				f.resetFilter();
			} else {
				// Case insensitive completion added directly in the select query
				String ss = obj.getSearchSpec();
				// The existing spec is parenthesized so its own "or" terms cannot bind to the
				// added condition, and "1=1" counts as no spec. The original spec is restored
				// right after building the query.
				obj.setSearchSpec(((Tool.isEmpty(ss) || "1=1".equals(ss)) ? "" : "("+ss+") and ")+"upper("+col+") like ?");
				select = obj.getQuery(h);
				// The host value is added only after getQuery has filled h.
				h.add(new ObjectField(ObjectField.TYPE_STRING, "%"+query.toUpperCase()+"%"));
				obj.setSearchSpec(ss);
			}
			if(select!=null) {
				// Reuses the FROM/WHERE part of the generated query after the first " from " and
				// drops its own ordering. The result is re-selected as distinct values of the
				// single column.
				String subFrom = select.substring(select.indexOf(" from "));		// Extract the subquery after the "from" keyword
				int i = subFrom.indexOf(" order by ");
				if(i>0)																// remove the "order" clause 
					subFrom = subFrom.substring(0,i);
				// At most 1000 distinct values are read, and only the first pageSize are returned.
				List<String[]> v = g.query(null, "select distinct "+col+subFrom+" order by "+col, h, 1000);
				for(i=0; v!=null && i<v.size() && i<pageSize; i++) {
					String val = v.get(i)[0];
					SearchItem item = new SearchItem();
					item.setValue(val);
					result.items.add(item);
				}
				return result;
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "search", "Search error", e, g);
		}

		return result;
	}

	/**
	 * Search (preserve other versions)
	 * @param g grant
	 * @param objects objects names
	 * @param query query
	 * @param pageNum page numbers
	 * @param pageSize results per page
	 * @return search result
	 * @throws Exception exception
	 */
	@Override
	public SearchResult search(Grant g, List<String> objects, String query, int pageNum, int pageSize) throws Exception{
		String list="";
		if(objects!=null){
			for(int i=0; i<objects.size(); i++){
				String obj = objects.get(i);
				if(!Tool.isEmpty(obj))
					list+="'"+Tool.toSQL(obj)+"',";
			}
			// Drops the trailing comma, so ["A","B"] becomes "'A','B'". If every name is empty the
			// list stays "", and no object filter is applied.
			if(list.length()>0) list = list.substring(0, list.length()-1);
		}
		return doSearch(g, query, list, pageNum, pageSize);
	}

	/**
	 * Indexation search not restrained to a list of specifics objects
	 * @param g user grant
	 * @param query query
	 * @param pageNum page
	 * @param pageSize result per page
	 * @return search result
	 */
	@Override
	public SearchResult search(Grant g, String query, int pageNum, int pageSize) throws Exception{
		List<String> o = g.accessIndexedObjects();
		return search(g, o, query, pageNum, pageSize);
	}

	/**
	 * Indexation search (sql version)
	 * @param g user grant
	 * @param query query
	 * @param pageNum page
	 * @param pageSize result per page
	 * @param objects objects to search into
	 * @return result Search result
	 */
	private SearchResult doSearch(Grant g, String query, String objects, int pageNum, int pageSize) throws Exception {
		SearchResult result = new SearchResult();
		// The default positions match the column order of the vendor-specific selects. The generic
		// path below remaps them from field indexes and sets iScore to -1, so item.score becomes
		// null.
		int iKey=0, iObject=1, iRowId=2, iUkey=3, iAll=4, iScore=5;

		List<String[]> v=null;

		// Selon le vendeur, appel des methodes specifiques ou non
		boolean fulltext = g.getBooleanParameter("USE_FULLTEXT_INDEXES",true);
		if(fulltext && g.getDBVendor() == 2){
			v = doSearchMySQL(g,query,objects,pageNum,pageSize);
		}else if(fulltext && g.getDBVendor() == 4){
			v = doSearchOracle(g,query,objects,pageNum,pageSize);
		}else if(fulltext && g.getDBVendor() == 3){
			v = doSearchPostgreSQL(g,query,objects,pageNum,pageSize);
		}else{
			// Autre vendeur
			Grant admin = Grant.getAdmin(g);
			ObjectDB idx = admin.getObject("idx_ObjectIndex","ObjectIndex");
			idx.setCurrentPage(pageNum);
			idx.setMoreRows(true);
			idx.resetFilters();

			iScore=-1;
			iKey=0;
			iObject=idx.getFieldIndex("idx_object");
			iRowId=idx.getFieldIndex("idx_row_id");
			iUkey=idx.getFieldIndex("idx_ukey");
			iAll=idx.getFieldIndex("idx_all");

			// Objects filter
			if(!Tool.isEmpty(objects))
				idx.setFieldFilter("idx_object","in ("+objects+")");

			// Echappe la requete et la decoupe en mots
			String q = Tool.toSQL(query);
			String qs[] = q.split(("[ \t,;]+"));

			String like="";
			String exact="";
			for (int i=0; i<qs.length; i++){
				String qi = qs[i].toLowerCase();

				// A leading "+" joins this word to the previous one with "or", and a leading "-"
				// negates it. Unprefixed words are joined with "and". For example, "foo +bar -baz"
				// gives "like '%foo%' or like '%bar%' and not like '%baz%'".
				int mode=0; // 0 and, 1 or, 2 not
				if(qi.startsWith("+")){
					qi = qi.substring(1);
					mode=1; // or
				}else if(qi.startsWith("-")){
					qi = qi.substring(1);
					mode=2; // not
				}

				// Requete de type "like %...%" en-dehors des elements exacte
				if(like.length()>0)
					like += (mode==1) ? " or " : " and ";
				like += "@@COL@@ "+((mode==2)?"not ":"")+"like '%"+qi+"%'";

				// Requete exacte
				if(exact.length()>0)
					exact += (mode==1) ? " or " : " and ";
				exact += "@@COL@@ "+((mode==2)?"<>":"=")+"'"+qi+"'";
			}

			// 1 - recherche exacte
			String ss1 = exact.replace("@@COL@@", "lower(t.idx_ukey)");
			idx.setSearchSpec( ss1 );
			v = idx.search(true,pageSize);

			// 2 - recherche % and % dans ukey
			if(v.size()<pageSize){
				String exclude="";
				for(int i=0; i<v.size(); i++)
					exclude += (exclude.length()>0 ? "," : "")+"'"+v.get(i)[iKey]+"'";

				String ss2 = like.replace("@@COL@@", "lower(t.idx_ukey)");
				idx.setSearchSpec( ss2 + ((exclude.length()>0) ? " and t.idx_key not in ("+exclude+")" : ""));
				v.addAll( idx.search(true,pageSize-v.size()) );
			}

			// 3 - recherche % and % dans idx_all
			if(v.size()<pageSize){
				String exclude = "";
				for(int i=0; i<v.size(); i++)
					exclude += (exclude.length()>0 ? "," : "")+"'"+v.get(i)[iKey]+"'";

				String ss3 = like.replace("@@COL@@","t.idx_all");
				idx.setSearchSpec( ss3 + ((exclude.length()>0) ? " and t.idx_key not in ("+exclude+")" : "") );
				v.addAll( idx.search(true,pageSize-v.size()) );
			}
		}

		// Format des items resultant
		for(int i=0; v!=null && i<v.size() && i<pageSize; i++) {
			String[] val = v.get(i);

			SearchItem item = new SearchItem();
			item.score=(iScore<0) ? null : val[iScore];
			item.key=val[iKey];
			item.object=val[iObject];
			item.row_id=val[iRowId];
			item.ukey=val[iUkey].trim();
			item.data=val[iAll].trim();
			result.items.add(item);
		}

		// Résultat de la requete
		return result;
	}

	/**
	 * Specific search for MySQL
	 */
	private List<String[]> doSearchMySQL(Grant g, String text, String objects, int pageNum, int pageSize){
		String match = "MATCH (idx_ukey, idx_all) AGAINST ('"+Tool.toSQL(text)+"' IN BOOLEAN MODE)";
		// LIMIT offset,count with a zero-based page: pageNum 2 and pageSize 10 give LIMIT 20,10.
		String sql = "SELECT idx_key, idx_object, idx_row_id, idx_ukey, idx_all, "+match+" AS score "+
				"FROM m_index WHERE "+match+((objects!=null && objects.length()>0) ? " AND idx_object in ("+objects+") ":" ")+
				"ORDER BY score desc "+
				"LIMIT "+(pageNum*pageSize)+","+pageSize;

		return g.query(sql);
	}

	/**
	 * Specific search for Oracle
	 */
	private List<String[]> doSearchOracle(Grant g, String text, String objects, int pageNum, int pageSize){
		int rowMin = pageNum*pageSize;
		int rowMax = rowMin + pageSize;

		String t = Tool.toSQL(text);
		String sql = "SELECT idx_ukey, idx_object, idx_row_id, idx_ukey, idx_all, SCORE(1)*10+SCORE(2) as score "+
				"FROM m_index "+
				"WHERE (CONTAINS (idx_ukey,'"+t+"',1)>0 OR CONTAINS (idx_all,'"+t+"',2)>0) AND ROWNUM<="+rowMax+
				((objects!=null && objects.length()>0) ? " AND idx_object in ("+objects+") " : " ")+
				"ORDER BY score desc";

		List<String[]> v = g.query(sql);
		// Fetches up to rowMax rows, then drops the first rowMin. For example, pageNum 2 and
		// pageSize 10 give rowMin 20 and rowMax 30, which keeps rows 21 to 30.
		for(int i=0; i<rowMin && !v.isEmpty(); i++){
			// Supprimer les premieres lignes
			v.remove(0);
		}
		return v;
	}

	/**
	 * Specific search for PostGreSQL
	 */
	private List<String[]> doSearchPostgreSQL(Grant g, String text, String objects, int pageNum, int pageSize){
		String query="";
		// Builds a tsquery from the words. "or" consumes the next word and joins it with "|",
		// "and" is dropped, and any other word is joined with "&". For example, "a or b c and d"
		// becomes "a|b&c&d".
		String t[] = Tool.toSQL(text).split("\\s");
		for(int i=0; t!=null && i<t.length; i++){
			String tok=t[i];
			if(Tool.isEmpty(tok)) continue;
			if("or".equalsIgnoreCase(tok)){
				i++; // next
				if(i<t.length) query+="|"+t[i];
			}else if(!"and".equalsIgnoreCase(tok)){
				query+="&"+tok;
			}
		}
		if(query.length()>0) query= query.substring(1); // Enlever le premier separateur

		String q = Tool.toSQL(query);
		// A match on the user key counts 10 and a match on the content counts 1, so a row matching
		// both scores 11.
		String score = "CAST(to_tsvector(idx_ukey) @@ to_tsquery('"+q+"') as integer)*10 + "+
				"CAST(to_tsvector(idx_all) @@ to_tsquery('"+q+"') as integer) as score ";
		String match = "(to_tsvector(idx_ukey) @@ to_tsquery('"+q+"') or to_tsvector(idx_all) @@ to_tsquery('"+q+"')) ";
		String sql = "SELECT idx_ukey, idx_object, idx_row_id, idx_ukey, idx_all, "+score+
				"FROM m_index WHERE "+match+((objects!=null && objects.length()>0) ? " AND idx_object IN ("+objects+") " : " ")+
				"ORDER BY score desc "+
				"LIMIT "+pageSize+" OFFSET "+(pageNum*pageSize);

		return g.query(sql);
	}

	/**
	 * Search files
	 * @param g user grant
	 * @param query query
	 * @param bookshelfs bookshelfs
	 * @param filter filters
	 * @param max maximum of results
	 * @return search result
	 */
	@Override
	public SearchResult searchDoc(Grant g,String query,List<String> bookshelfs,Map<String, String> filter,int max) throws Exception{
		String search = "";
		if(!Tool.isEmpty(bookshelfs)){
			// Builds " AND ((...) OR (...)) ", one group per bookshelf. Each group restricts to
			// that bookshelf's documents and, per filtered field, to a "name=value|" entry in
			// dbd_index.
			search = " AND (";
			for(int i=0;bookshelfs!=null && i<bookshelfs.size();i++){
				if(i>0) search+=" OR ";
				String b = bookshelfs.get(i);
				search += "(d.dbd_index_id in (select b.row_id from m_docindex b where b.din_name='"+Tool.toSQL(b)+"'";
				List<ObjectField> list = DocTool.getBookshelf(b).getFields(g);
				for(int j=0;list!=null && j<list.size();j++){
					ObjectField f = list.get(j);
					String value = filter!=null ? filter.get(f.getName()) : null;
					if(!Tool.isEmpty(value))
						search+=" AND d.dbd_index like '%"+f.getName()+"="+Tool.toSQL(value)+"|%'";
				}
				search += ")";
			}
			search +=") ";
		}

		List<String[]> v=null;

		// Selon le vendeur et selon le parametre
		boolean fulltext = g.getBooleanParameter("USE_FULLTEXT_INDEXES",true);
		// Only the full-text vendor paths set v. With full-text disabled or another vendor, the
		// result is empty.
		if(fulltext && g.getDBVendor() == 2){
			v = doSearchDocMySQL(g,query,search,max);
		}else if(fulltext && g.getDBVendor() == 4){
			v = doSearchDocOracle(g,query,search,max);
		}else if(fulltext && g.getDBVendor() == 3){
			v = doSearchDocPostgre(g,query,search,max);
		}

		SearchResult result = new SearchResult();
		for(int i=0; v!=null && i<v.size() && i<max;i++){
			String val[] = v.get(i);
			SearchItem item = new SearchItem();
			item.key=val[0];
			item.object=val[1];
			// The score is the fourth selected column in every document query.
			item.score=val[3];

			result.items.add(item);

			// Parse "name=value|" metadata pairs of the document index
			int index=0;
			int pipe;
			do{
				pipe = val[2].indexOf("|",index);
				if(pipe>0){
					String md = val[2].substring(index,pipe);
					String f[] = md.split("=");

					ObjectField field = f!=null && f.length==2 ? g.getField(f[0],null,true) : null;
					if(field!=null){
						if(item.values==null) item.values = new ArrayList<String>();
						item.values.add(field.getDisplay()+" : "+f[1]);
					}
					index = pipe + 1;
				}
			}while(pipe>0);
		}

		return result;
	}

	/**
	 * Specific search for MySQL
	 */
	private List<String[]> doSearchDocMySQL(Grant g, String text, String search, int max){
		String match = "MATCH (d.dbd_index) AGAINST ('"+Tool.toSQL(text)+"' IN BOOLEAN MODE)";
		String sql = "SELECT d.row_id, d.dbd_path, d.dbd_index, "+match+" AS score "+
				"FROM m_document d WHERE "+match+search+
				"ORDER BY score desc "+
				"LIMIT 0,"+max;

		return g.query(sql);
	}

	/**
	 * Specific search for Oracle
	 */
	private List<String[]> doSearchDocOracle(Grant g, String text, String search, int max){
		String sql = "SELECT d.row_id, d.dbd_path, dbd_index, SCORE(1)+SCORE(2)*10 as score "+
				"FROM m_document d WHERE CONTAINS (d.dbd_index,'"+Tool.toSQL(text)+"',1)>0 AND ROWNUM<="+max+
				search+
				"ORDER BY score desc";

		return g.query(sql);
	}

	/**
	 * Specific search for PostGreSQL
	 */
	private List<String[]> doSearchDocPostgre(Grant g, String text, String search, int max){

		String query="";
		String t[] = Tool.toSQL(text).split("\\s");
		for(int i=0; t!=null && i<t.length; i++){
			String tok=t[i];
			if(Tool.isEmpty(tok)) continue;
			if("or".equalsIgnoreCase(tok)){
				i++; // next
				if(i<t.length) query+="|"+t[i];
			}else if(!"and".equalsIgnoreCase(tok)){
				query+="&"+tok;
			}
		}
		if(query.length()>0) query= query.substring(1); // Enlever le premier separateur

		String score = "CAST(to_tsvector(d.dbd_index) @@ to_tsquery('"+query+"') as integer) as score ";
		String match = "to_tsvector(d.dbd_index) @@ to_tsquery('"+query+"') ";
		String sql = "SELECT d.row_id, d.dbd_path, d.dbd_index, "+score+
				"FROM m_document d WHERE "+match+search+
				"ORDER BY score desc "+
				"LIMIT "+max;

		return g.query(sql);
	}
}
