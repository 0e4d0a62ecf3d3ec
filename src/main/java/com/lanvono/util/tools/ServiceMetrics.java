/*
 * Records request timings and the logins seen per user agent in static maps that every caller
 * shares. statistics and countUserAgent write to the runtime maps. The first time each is used
 * with an empty map, it seeds that map from the logged dumps through readPagePerfs or
 * readUserAgents. update writes the runtime maps back to the log as JSON, which those readers
 * parse. prepare works only on the history map loaded from the log: it builds a time histogram
 * and, when unfiltered, recomputes per-item statistics and rebuilds the top list. reset empties
 * every map and the stored dumps.
 */
package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ServiceMetrics collector for services call
 */
public class ServiceMetrics {

	/** Time accuracy for measurements */
	public static final int QUANTUM = 25; // ms
	
	/** Page time measurement item */
	public static class Item {
		/** Service */
		public String service;
		
		/** Target */
		public String target;
		
		/** Action */
		public String action;
		
		/**
		 * Page measurement
		 * @param service Service
		 * @param target Target
		 * @param action Action
		 */
		public Item(String service, String target, String action) {
			this.service = service;
			this.target = target;
			this.action = action;
		}
		
		/** Times measurements quantified by time quantum */
		public Map<Integer, Long> times = new HashMap<>();
		
		/** Count */
		public int count;
		
		/** Min time */
		public int minTime;
		/** Max time */
		public int maxTime;
		/** Peak time */
		public int peakTime;
		/** Avg time */
		public int avgTime;
	}

	/** Services by key measured at runtime */
	private static final Map<String, Item> m_service_runtime = new HashMap<>();
	
	/** Service by name stored in log */
	private static final Map<String, Item> m_service_history = new HashMap<>();

	/** Service by name top */
	private static final List<Item> m_service_top = new ArrayList<>();

	/**
	 * Get tops
	 * @return Top pages
	 */
	public static List<Item> getTopPages() {
		// The shared list itself is returned, so a later unfiltered prepare call changes what the
		// caller holds.
		return m_service_top;
	}
	
	/**
	 * Update stats
	 */
	public static void update() {
		// Perfs (nothing counted since the start leaves the stored dump in place, as for the agents)
		if (!m_service_runtime.isEmpty()) {
			// The runtime map already holds the loaded history plus new counts, so the old dump is
			// cleared before the full map is written; readPagePerfs adds up every matching row it
			// reads.
			AppLog.clearLogs("PAGEPERF", Platform.getEndPointURL());
			AppLog.log("PAGEPERF", Tool.class, "pageperf", pageToJSON());
		}
		// Agents
		if (!m_agent_runtime.isEmpty()) {
			AppLog.clearLogs("USERAGENT", Platform.getEndPointURL());
			AppLog.log("USERAGENT", Tool.class, "useragent", agentToJSON());
		}
	}

	/**
	 * Reset
	 * @param platform Platform
	 */
	public static void reset(String platform) {
		// Perfs
		m_service_runtime.clear();
		m_service_history.clear();
		m_service_top.clear();
		// Clearing the runtime map makes the next statistics call reload from the log, so the
		// stored dump must go as well or the old counts would come back.
		AppLog.clearLogs("PAGEPERF", platform);
		// Agents
		m_agent_runtime.clear();
		m_agent_history.clear();
		AppLog.clearLogs("USERAGENT", platform);
	}
		
	/**
	 * Evaluate statistics
	 * @param params Service parameters
	 * @param millisec Time in ms
	 */
	@SuppressWarnings("deprecation")
	public static void statistics(Parameters params, long millisec) {
		if (params == null)
			return;
		
		// An empty runtime map marks the first call after startup or reset. The load happens
		// before the monitoring exclusions below, so an excluded request leaves the map empty and
		// the next call loads again.
		synchronized(m_service_runtime) {
			if (m_service_runtime.isEmpty()) { // first time after startup
				// Load
				readPagePerfs(Platform.getEndPointURL());
				if (!Tool.isEmpty(m_service_history))
					m_service_runtime.putAll(m_service_history);				
			}
		}

		// Service & target
		String service = params.getLocation();
		if (service == null)
			service = "";
		
		if ("Monitoring".equals(HTMLTool.getExternalObjectNameFromURL(service)))
			return; // exclude monitoring

		// The query string is dropped, e.g. "ui/json/app?x=1" becomes "ui/json/app"; a '?' at
		// index 0 is kept because the check is i > 0.
		int i = service.indexOf("?");
		if (i > 0)
			service = service.substring(0, i);
		
		String target = "";
		String action = params.getParameter("action", "");

		// The target depends on the endpoint kind. For example, "ui/ext/Foo" gives service
		// "ui/ext" and target "Foo".
		if (service.indexOf("ui/json/app") >= 0) {
			if ("mon".equals(action)) return; // exclude monitoring
			if ("extobject".equals(action) || "getview".equals(action) || "view".equals(action)) target = params.getParameter("name", ""); // ext object
		} else if (service.indexOf("ui/json/obj") >= 0) {
			target = params.getParameter("object", ""); // business object
		} else if (service.indexOf("ui/json/pcs") >= 0) {
			target = params.getParameter("process", ""); // process
		} else if (service.indexOf("ui/ext/") >= 0) {
			i = service.lastIndexOf("/");
			target = service.substring(i + 1); // ext object
			service = service.substring(0, i);
		} else {
			// For other locations, the first present parameter wins, in the order view, object,
			// extobject, pcs.
			target = params.getParameter("view");
			if (target == null)
				target = params.getParameter("object");
			if (target == null)
				target = params.getParameter("extobject");
			if (target == null)
				target = params.getParameter("pcs");
			if (target == null)
				target = "";
		}

		// This is the same service:target:action key that readPagePerfs builds, so seeded history
		// entries and new requests merge into one Item.
		String key = service + ":" + target + ":" + action;
		synchronized (m_service_runtime) {
		Item item = m_service_runtime.get(key);
		if (item == null) {
			item = new Item(service, target, action);
			m_service_runtime.put(key, item);
		}
		
		// Stats
		item.count++;
		if (millisec < 0L)
			millisec = 0L;
		// Times are rounded to the nearest multiple of QUANTUM: 37 ms gives round(1.48)=1, so 25;
		// 38 ms gives round(1.52)=2, so 50.
		int time = QUANTUM * Math.round(millisec / (float) QUANTUM);

		Long count = item.times.get(time);
		// item.times is a histogram from bucket time to number of requests.
		item.times.put(time, count != null ? (count.longValue() + 1L) : 1L);
		}
	}

	/**
	 * Prepare
	 * @param service Service
	 * @param target Target
	 * @param action Action
	 * @param type Top sort type (C, M, P, A or X)
	 * @param limit Maximum size of the top
	 * @return time counts
	 */
	public static Map<Integer, Long> prepare(String service, String target, String action, char type, int limit) {
		Map<Integer, Long> h;

		// Locks are taken runtime then history, the same order statistics uses when it calls
		// readPagePerfs under the runtime lock.
		synchronized (m_service_runtime) {
		synchronized (m_service_history) {
			long globalMaxTime = 0;
			long bigTotal = 0;
	
			h = new HashMap<>();
			
			// With no filter at all, per-item statistics and the top list are rebuilt; with any
			// filter, only the histogram h is filled.
			boolean noFilter = service == null && target == null && action == null;
			if (noFilter)
				m_service_top.clear();
	
			for (Map.Entry<String, Item> e : m_service_history.entrySet()) {
				String key = e.getKey();
				
				// Filters are substring tests on the key, so a service filter matches any key
				// containing "service:", and a target must appear between colons.
				if (service != null && key.indexOf(service + ":") < 0)
					continue;
				if (target != null && key.indexOf(":" + target + ":") < 0)
					continue;
				if (action != null && !key.endsWith(":" + action))
					continue;
				
				Item item = e.getValue();
				
				if (noFilter) {
					// Statistics are reset before the buckets are scanned, so values from an
					// earlier prepare call do not carry over.
					item.minTime = Integer.MAX_VALUE;
					item.avgTime = 0;
					item.peakTime = 0;
					item.maxTime = 0;
				}
				
				long currentCount = 0;
				int currentTime = 0;
				for (Map.Entry<Integer, Long> times : item.times.entrySet()) {
					int time = times.getKey().intValue();
					long count = times.getValue().longValue();
				
					if (noFilter) {
						if (item.minTime > time) item.minTime = time;
						if (item.maxTime < time) item.maxTime = time;
						// The peak is the bucket with the highest count; on a tie, the first
						// bucket met in map order stays.
						if (count > currentCount) {
							currentCount = count;
							item.peakTime = time;
						}
						currentTime += count * time;
					}

					if (globalMaxTime < time) globalMaxTime = time;
					
					bigTotal += count;
					Long c = h.get(time); 
					h.put(time, c == null ? count : (count + c.longValue()));
				}
				
				if (noFilter) {
					// With times {25:3, 50:1} and count 4, the average is (75+50)/4 = 31. The
					// division is guarded because an item can exist with count 0.
					item.avgTime = item.count == 0 ? 0 : currentTime / item.count;
					
					boolean found = false;
					// This is an insertion that keeps the list in descending order on the chosen
					// measure; a tie goes after existing equals. An unknown type never matches, so
					// items are appended in iteration order until limit.
					for (int i = 0; !found && i < m_service_top.size(); i++) {
						Item p = m_service_top.get(i);
						if ((type == 'C' && item.count > p.count) || (type == 'M' && item.minTime > p.minTime) || (type == 'P' && item.peakTime > p.peakTime) || (type == 'A' && item.avgTime > p.avgTime) || (type == 'X' && item.maxTime > p.maxTime)) {
							m_service_top.add(i, item);
							found = true;
						}
					}
					if (!found && m_service_top.size() < limit)
						m_service_top.add(item);
					// Trimming keeps at most limit items after an insertion pushed the list past
					// it.
					while (m_service_top.size() > limit)
						m_service_top.remove(m_service_top.size() - 1);
				}
			}
			
			// Hack to get totals
			h.put(-1, bigTotal);
			// The sentinel keys -1 (total request count) and -2 (largest bucket) cannot clash with
			// real buckets, which are never negative.
			h.put(-2, globalMaxTime);
		}
		}

		return h;
	}
	
	/**
	 * Read page performances
	 * @param platform Platform
	 */
	public static void readPagePerfs(String platform) {
		synchronized (m_service_history) {
			// An empty platform reads dumps from every platform; otherwise single quotes are
			// doubled inside the SQL literal.
			List<String[]> dump = Grant.getSystemAdmin().query("select log_dump2 from m_log where log_method='pageperf'"+(Tool.isEmpty(platform) ? "" : " and log_platform='"+platform.replace("'", "''")+"' "));
			// The map is cleared first so repeated reads do not add the same counts twice.
			m_service_history.clear();
			for (int i = 0; i < dump.size(); i++) {
				String json = dump.get(i)[0];
				try {
					// Each row is the array written by pageToJSON,
					// [{o,l,a,t:[[quantum,count],...]}]. A row that fails to parse is logged and
					// skipped, but entries parsed before the failure stay merged.
					JSONArray a = new JSONArray(json);
					for (int j = 0; j < a.length(); j++) {
						JSONObject p = (JSONObject) a.get(j);
						String obj = p.optString("o", "");
						String loc = p.optString("l", "");
						String act = p.optString("a", "");
						String key = loc + ":" + obj + ":" + act;
						Item item = m_service_history.get(key);
						if (item == null) {
							item = new Item(loc, obj, act);
							m_service_history.put(key, item);
						}
						JSONArray times = p.getJSONArray("t");
						for (int t = 0; t < times.length(); t++) {
							JSONArray e = (JSONArray) times.get(t);
							int quantum = e.getInt(0);
							long count = e.getLong(1);
							// The item count is the sum of bucket counts, so avgTime in prepare
							// divides by the same total.
							item.count += count;
							Long c = item.times.get(quantum);
							item.times.put(quantum, c == null ? count : (count + c.longValue()));
						}
					}
				} catch (Exception e) {
					AppLog.warning(ServiceMetrics.class, "read", "Error parsing perfs", e, null);
				}
			}
		}
	}


	private static String pageToJSON() {
		StringBuilder json = new StringBuilder("[");

		synchronized (m_service_runtime) {
			for (Iterator<Item> items = m_service_runtime.values().iterator(); items.hasNext(); ) {
				// A length over 1 means something follows the opening bracket, so a separator is
				// needed.
				if (json.length() > 1) json.append(",");
				Item item = items.next();
				json.append("{\"o\":\""+JSONTool.jsonString(item.target)+"\"").append(",\"l\":\""+JSONTool.jsonString(item.service)+"\"").append(",\"a\":\""+JSONTool.jsonString(item.action)+"\"").append(",\"t\":[");
				boolean comma = false;
				for(Map.Entry<Integer, Long> times : item.times.entrySet()) {
					Integer q = times.getKey();
					// Entries with a null key or value are skipped and write nothing.
					if (q == null) continue;
					Long c = times.getValue();
					if (c == null) continue;
					
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append("["+q+","+c+"]");
				}
				json.append("]}");
			}
		}
		return json.append("]").toString();
	}
	
	
	/**
	 * User agents by names stored in runtime
	 */
	private static final Map<String, List<String>> m_agent_runtime = new HashMap<>();
	
	/**
	 * User agents stored in log
	 */
	private static final Map<String, List<String>> m_agent_history = new HashMap<>();

	/**
	 * Count agents
	 * @param userAgent User agent
	 * @param login Login
	 */
	public static void countUserAgent(String userAgent, String login) {
		// Anonymous requests, with an empty login or the public login, are not counted.
		if (Tool.isEmpty(login) || login.equals(Globals.getPublicLogin()))
			return; // not logged
		if (userAgent == null)
			return; // no agent
		synchronized(m_agent_runtime) {
			// The history is loaded lazily, as in statistics, so counts from earlier runs are kept
			// when update writes the map back.
			if (m_agent_runtime.isEmpty()) { // first time call after restart: lazy load
				readUserAgents(Platform.getEndPointURL());
				if (!Tool.isEmpty(m_agent_history))
					m_agent_runtime.putAll(m_agent_history);
			}
			List<String> list = m_agent_runtime.get(userAgent);
			if (list == null) {
				list = new ArrayList<String>();
				m_agent_runtime.put(userAgent, list);
			}
			// Each login is listed once per agent, so list size is the number of distinct users.
			if (!list.contains(login))
				list.add(login);
		}
	}

	private static String agentToJSON() {
		StringBuilder json = new StringBuilder();
		
		json.append("[");
		synchronized (m_agent_runtime) {
		for (Map.Entry<String, List<String>> entry : m_agent_runtime.entrySet()) {
			if (json.length() > 1) json.append(",");
			
			String agent = entry.getKey();
			List<String> list = entry.getValue();
			
			// The keys a and u are written unquoted; readUserAgents parses them with org.json,
			// whose tokenizer accepts unquoted keys.
			json.append("{a:\""+JSONTool.jsonString(agent)+"\"");
			json.append(",u:[");
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) json.append(",");
				json.append("\""+JSONTool.jsonString(list.get(i))+"\"");
			}
			json.append("]}");
		}
		}
		json.append("]");

		return json.toString();
	}

	/**
	 * Read user agents
	 * @param platform Current platform
	 * @return Map of user per user agent
	 */
	public static Map<String, List<String>> readUserAgents(String platform) {
		synchronized (m_agent_history) {
			// The query is built the same way as in readPagePerfs, but filtered on the useragent
			// method.
			List<String[]> dump = Grant.getSystemAdmin().query("select log_dump2 from m_log where log_method='useragent'"+(Tool.isEmpty(platform) ? "" : " and log_platform='"+platform.replace("'", "''")+"' "));
			m_agent_history.clear();
			for (int i = 0; i < dump.size(); i++) {
				String json = dump.get(i)[0];
				try {
					JSONArray a = new JSONArray(json);
					for (int j = 0; j < a.length(); j++) {
						JSONObject p = (JSONObject) a.get(j);
						String ag = p.getString("a");
						List<String> list = m_agent_history.get(ag);
						if (list == null) {
							list = new ArrayList<String>();
							m_agent_history.put(ag, list);
						}
						JSONArray users = p.getJSONArray("u");
						for (int u = 0; u < users.length(); u++) {
							String user = users.getString(u);
							if (!list.contains(user))
								list.add(user);
						}
					}
				} catch (Exception e) {
					AppLog.warning(ServiceMetrics.class, "read", "Error parsing agents", e, null);
				}
			}
			// The shared history map itself is returned, not a copy.
			return m_agent_history;
		}
	}

	/**
	 * Sort user agents
	 * @param agents Agents map
	 * @return List of sorted user agents (top on top)
	 */
	public static List<String> sortUserAgents(Map<String, List<String>> agents) {
		// A null map gives null, not an empty list.
		if (agents == null)
			return null;
		List<String> sort = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : agents.entrySet()) {
			sort.add(entry.getKey());
		}
		// This is a selection sort by descending number of logins. For sizes A:1, B:3, C:2, the
		// first pass swaps B forward to give [B,A,C], and the second swaps C before A to give
		// [B,C,A].
		for (int i = 0; i < sort.size(); i++) {
			String top = sort.get(i);
			int topCount = agents.get(top).size();
			for (int j = i + 1; j < sort.size(); j++) {
				String agent = sort.get(j);
				int count = agents.get(agent).size();
				if (count > topCount) {
					sort.set(i, agent);
					sort.set(j, top);
					top = agent;
					topCount = count;
				}
			}
		}
		return sort;
	}
}
