package com.lanvono.util.tools;

import com.lanvono.objects.System.ObjectIndex;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;

import java.util.List;
import java.util.Map;

/** Index management interface */
public interface IndexTool {

	/** Global parameter for last scan date */
	public static final String INDEX_LAST_SCAN = "INDEX_LAST_SCAN";

	/** Origin date for the last scan */
	public static final String ORIGIN="1900-01-01 00:00:00";

	/** Global parameter saying what technology to use for the search index layer */
	public static final String USE_SEARCH_INDEX = "USE_SEARCH_INDEX";

	/** @deprecated Lucene index type */
	@Deprecated
	public static final String TYPE_LUCENE="lucene";

	/** SQL index */
	public static final String TYPE_SQL= "sql";

	/**
	 * Delete index for object
	 * @param object object name
	 * @param row_id object row ID
	 * @throws Exception error during deletion
	 */
	public void delete(String object, String row_id) throws Exception;

	/**
	 * Indexation
	 * @param index index job
	 * @param g grant
	 * @param reset reset mode on/off
	 * @return rows count
	 * @throws Exception error during the indexation
	 */
	public int indexation(ObjectIndex index, Grant g, boolean reset) throws Exception;

	/**
	 * Indexation
	 * @param obj object
	 * @throws Exception error during the indexation
	 */
	public void indexation(ObjectDB obj) throws Exception;

	/**
	 * Field search
	 * @param g grant
	 * @param object object name
	 * @param field field name
	 * @param query query string
	 * @param pageNum first page number
	 * @param pageSize number of results per page
	 * @param context filter
	 * @return search result
	 * @throws Exception error during the search
	 */
	public SearchResult search(Grant g, String object, String field, String query, int pageNum, int pageSize, String context) throws Exception;

	/**
	 * Search in a list of objects
	 * @param g grant
	 * @param objects objects
	 * @param query query string
	 * @param pageNum first page number
	 * @param pageSize number of results per page
	 * @return search result
	 * @throws Exception error during the search
	 */
	public SearchResult search(Grant g, List<String> objects, String query, int pageNum, int pageSize) throws Exception;

	/**
	 * Search all indexed objects
	 * @param g grant
	 * @param query query string
	 * @param pageNum first page number
	 * @param pageSize number of results per page
	 * @return search result
	 * @throws Exception error during the search
	 */
	public SearchResult search(Grant g, String query, int pageNum, int pageSize) throws Exception;

	/**
	 * Document search
	 * @param g grant
	 * @param query query string
	 * @param bookshelfs bookshelves
	 * @param filter filter
	 * @param maxResults maximum number of results
	 * @return search result
	 * @throws Exception error during the search
	 */
	public SearchResult searchDoc(Grant g, String query, List<String> bookshelfs, Map<String, String> filter, int maxResults) throws Exception;

}
