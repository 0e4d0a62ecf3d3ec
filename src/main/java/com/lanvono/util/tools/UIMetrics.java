package com.lanvono.util.tools;

import com.lanvono.util.Grant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI performance metrics collector
 */
public class UIMetrics {

    /**
     * Time quantum in ms 
     */
    public static final int QUANTUM = 25;

	/**
	 * Item
	 */
	public static class Item {
	
		/**
		 * Item
		 * @param serv service
		 * @param target target
		 */
		public Item(	String serv,
						String target) {
			service = serv;
			this.target = target;
		}
	
		/**
		 * Service name
		 */
		public String service;
		/**
		 * Target
		 */
		public String target;
	
		/**
		 * Measure count
		 */
		public int count = 0;
		/**
		 * Minimum time in milliseconds
		 */
		public int minTime;
		/**
		 * Peak time in milliseconds
		 */
		public int peakTime;
		/**
		 * AVerage time in milliseconds
		 */
		public int avgTime;
		/**
		 * Maximum time in milliseconds
		 */
		public int maxTime;
		/**
		 * Ajax time in milliseconds
		 */
		public long timeAjax = 0;
		/**
		 * Front time in milliseconds
		 */
		public long timeFront = 0;
		/**
		 * Times distribution (quantum to count)
		 */
		public Map<Integer,Long> times = new HashMap<Integer,Long>();
	
		/**
		 * Step
		 */
		public static class Step {
	
			/**
			 * Step
			 * @param f front?
			 * @param d duration
			 */
			public Step(	boolean f,
							long d) {
				front = f;
				duration = d;
			}
	
			/**
			 * Front?
			 */
			public boolean front;
			/**
			 * Duration in milliseconds
			 */
			public long duration;
		}
	
		/**
		 * Steps by action
		 */
		public Map<String,Step> steps;
	
		/**
		 * Add step time
		 * @param action action
		 * @param front front?
		 * @param duration duration in milliseconds
		 */
		public void addStep(String action, boolean front, long duration) {
			// Steps keep first-seen order for the JSON dump. The front flag is fixed by the first
			// call for an action; later calls for that action only add to its duration.
			if(steps == null)
				steps = new LinkedHashMap<String,Step>();
			Step s = steps.get(action);
			if(s==null) {
				s = new Step(front, duration);
				steps.put(action, s);				
			} else
				s.duration += duration;
		}
	}

	/**
	 * Heap
	 */
	public static class Heap {

		/**
		 * Retention window for heap history: 5 × 60 × 1000 = 300000 ms.
		 */
		private long PERIOD = 5 * 60 * 1000; // 5 min

		/**
		 * Heap measure item
		 */
		public static class HeapItem {
			/**
			 * Time
			 */
			public long time;
			/**
			 * Used heap size
			 */
			public long used;
			/**
			 * Total heap size
			 */
			public long total;
			/**
			 * Message
			 */
			public String msg;
			/**
			 * HeapItem
			 * @param time time
			 * @param used heap used size
			 * @param total heap total size
			 * @param msg message
			 */
			public HeapItem(long time, long used, long total, String msg) {
				this.time = time;
				this.used = used;
				this.total = total;
				this.msg = msg;
			}
		}

		/**
		 * Heap time items
		 */
		public List<HeapItem> times = new ArrayList<HeapItem>();

		/**
		 * User Agent
		 */
		public String userAgent;
		/**
		 * User login
		 */
		public String login;
		/**
		 * Maximum heap size
		 */
		public long maxSize = 0L;
		/**
		 * Maximum heap used size
		 */
		public long maxUsed = 0L;
		/**
		 * Maximum heap total size
		 */
		public long maxTotal = 0L;

		/**
		 * Heap
		 * @param userAgent user agent
		 * @param login user login
		 * @param max maximum heap size
		 */
		public Heap(String userAgent, String login, long max) {
			this.userAgent = userAgent;
			this.login = login;
			this.maxSize = max;
		}

		/**
		 * Add time
		 * @param time time
		 * @param msg message
		 * @param used heap used size
		 * @param total heap total size
		 */
		public void add(long time, String msg, long used, long total) {
			// Peaks are tracked over every call, so they survive the pruning of old items below.
			if(maxUsed < used)
				maxUsed = used;
			if(maxTotal < total)
				maxTotal = total;

			// Insert sorted on time
			HeapItem item = new HeapItem(time, used, total, msg);
			if(times.size()>0) {
				// Scans back from the newest item, since samples mostly arrive in time order. An
				// item whose time equals an existing one goes after it.
				int i=times.size()-1;
				long t=times.get(i).time;
				while((time<t) && (i>0)) {
				    i--;
				    t=times.get(i).time;
				}
				if(time<t)
				    times.add(0, item);
				else if(i==times.size()-1)
				    times.add(item);
				else
				    times.add(i+1, item);
			} else {
				times.add(item);
			}

			// Remove items older than PERIOD
			long t=times.get(0).time;
			while(t<time-PERIOD) {
				times.remove(0);
				t=times.size()>0 ? times.get(0).time : time;
			}
		}
	}

    /**
     * Keyed by "service:target" as built in statistics; a null target gives the literal text
     * "null".
     */
    private static Map<String,Item> m_ui_runtime = new HashMap<String,Item>();
	/**
	 * Get the top items computed by the last dump
	 * @return top items
	 */
	public static List<Item> getTop() {
		return m_ui_top;
	}
    private static List<Item> m_ui_top = new ArrayList<Item>();

	private static Map<String,Heap> m_ui_heap = new HashMap<String,Heap>();

	/**
	 * Reset performance metrics
	 */
	public static void resetPerf() {
		synchronized(m_ui_runtime) {
			m_ui_runtime.clear();
			m_ui_top.clear();
		}
	}
	/**
	 * Reset heap metrics
	 */
	public static void resetHeap() {
		m_ui_heap.clear();
	}

	/**
	 * Rebuilds m_ui_top from m_ui_runtime, sorted descending on the field picked by filter and cut
	 * to limit entries. 'L' and 'F' narrow to list or form displays and rank by count.
	 */
	private static void topTimes(String service, String target, char filter, int limit) {
		synchronized(m_ui_runtime) {
			m_ui_top.clear();

			if(filter=='L') {
				service = "displayList";
				filter = 'C';
			} else if(filter=='F') {
				service = "displayForm";
				filter = 'C';
			}

	        for(Map.Entry<String, Item> entry: m_ui_runtime.entrySet()) {
	        	String key = entry.getKey();
	        	if(service  != null && key.indexOf(service + ":")   < 0)	continue;
	        	if(target != null && key.indexOf(":" + target + ":") < 0)	continue;
		        
	            Item item = entry.getValue();
	            // min, peak, avg and max are recomputed from the distribution on each call. With
	            // no recorded quantum, minTime stays Integer.MAX_VALUE.
	            item.minTime = Integer.MAX_VALUE;
	            item.avgTime = 0;
	            item.peakTime = 0;
	            item.maxTime = 0;
	            long currentCount = 0;
	            long currentTime = 0;
	            for(Map.Entry<Integer,Long> e : item.times.entrySet()) {
	            	int time = e.getKey();
	            	long count = e.getValue();
		            if(item.minTime > time)
		            	item.minTime = time;
		            if(item.maxTime < time)
		                item.maxTime = time;
		            // Peak is the quantum with the highest count; on a tie the first one met in
		            // HashMap order wins.
		            if(count > currentCount) {
		                item.peakTime = time;
		                currentCount = count;
		            }
	            	currentTime += (count * time);
	            }
	            // Weighted mean over all measures: {25:2, 50:1} with count 3 gives (50+50)/3 = 33.
	            item.avgTime = (int)(item.count==0 ? 0 : currentTime / item.count);

	            boolean found = false;
	            // Insertion sort: the item goes before the first entry it strictly beats, so ties
	            // rank after existing entries. An unknown filter never beats anything, so the item
	            // is only appended while room remains.
	            for(int i=0; (!found) && i<m_ui_top.size(); i++) {
	            	Item top = m_ui_top.get(i);
					if( (filter=='C' && item.count > top.count) ||
						(filter=='U' && item.timeFront > top.timeFront) ||
						(filter=='J' && item.timeAjax > top.timeAjax) ||
						(filter=='M' && item.minTime > top.minTime)  ||
						(filter=='P' && item.peakTime > top.peakTime) ||
						(filter=='A' && item.avgTime > top.avgTime) ||
						(filter=='X' && item.maxTime > top.maxTime)) {
						m_ui_top.add(i, item);
						found = true;
	            	}
	            }
	            if(!found) {
	            	if(m_ui_top.size() < limit)
	            		m_ui_top.add(item);
	            }
	            // An insertion can push the list one past limit; the last entry is then dropped.
	            while(m_ui_top.size() > limit)
	            	m_ui_top.remove(m_ui_top.size()-1);
	        }
		}
	}
	/**
	 * Dump top metrics into JSON
	 * @param reset reset before display?
	 * @param filter time to display: count (C) | ui (U) | ajax (J) | minimum (M) | peak (P) | average (A) | maximum (X)
	 * @return JSON string of the top items
	 */
	public static String topToJSON(boolean reset, char filter) {
		if(reset)
			resetPerf();
		// Always ranks the top 20 items.
		topTimes(null, null, filter, 20);
		StringBuilder json = new StringBuilder();
		json.append("[");
		synchronized(m_ui_runtime) {
			for(Item i : m_ui_top) {
				// Only the opening bracket is in the buffer before the first item, so length 1
				// means no comma yet.
				if(json.length() > 1)
					json.append(",");
				json.append("{\"t\":\"" + JSONTool.jsonString(i.target) + "\"")
					.append(",\"s\":\"" + JSONTool.jsonString(i.service) + "\"")
					.append(",\"count\":" + i.count)
					.append(",\"front\":" + i.timeFront / i.count)
					.append(",\"ajax\":" + i.timeAjax / i.count)
					.append(",\"min\":" + i.minTime)
					.append(",\"peak\":" + i.peakTime)
					.append(",\"avg\":" + i.avgTime)
					.append(",\"max\":" + i.maxTime)
					.append(",\"steps\":[");
				boolean first = true;
				for(Map.Entry<String,Item.Step> step : i.steps.entrySet()) {
					if(!first)	json.append(",");
					Item.Step s = step.getValue();
					json.append("{\"s\":\"" + JSONTool.jsonString(step.getKey()) + "\"")
						.append(",\"f\":" + s.front)
						.append(",\"d\":" + Math.round((float)s.duration / i.count))
						.append("}");
					first = false;
				}
				json.append("]}");
			}
		}
		return json.append("]").toString();
	}
	/**
	 * Dump times metrics into JSON
	 * @param service service filter if not null
	 * @param target target filter if not null
	 * @return time list
	 */
	public static String timesToJSON(String service, String target) {
		StringBuilder json = new StringBuilder();
		synchronized(m_ui_runtime) {
			Map<Integer,Long> h = null;
			// With both filters set, the exact item's distribution is used directly. An unknown
			// key leaves h null and the result is an empty string.
			if(service!=null && target!=null) {
				Item item = m_ui_runtime.get(service + ":" + target);
				if(item!=null)
					h = item.times;
			} else {
				// Otherwise counts from every matching item are summed per quantum.
				h = new HashMap<Integer,Long>();
		        for(Map.Entry<String, Item> e: m_ui_runtime.entrySet()) {
		        	String key = e.getKey();
		        	if(service  != null && key.indexOf(service + ":")   < 0)	continue;
		        	if(target != null && !key.endsWith(":" + target))	continue;
		            Item item = e.getValue();
		            for(Map.Entry<Integer,Long> entryTimes : item.times.entrySet()) {
		            	Integer q = entryTimes.getKey();
		            	if(q==null)	continue;
		            	Long c = entryTimes.getValue();
		            	if(c==null)	continue;
		            	Long count = h.get(q);
		            	h.put(q, count==null ? c : count+c);
		            }
		        }
			}
			if(h!=null) {
				json.append("{\"times\":[");
				boolean first = true;
				// max is the largest quantum seen, or 0 when there is none.
				int max = 0;
				for(Map.Entry<Integer,Long> e : h.entrySet()) {
					Integer q = e.getKey();
					if(q==null)	continue;
					Long c = e.getValue();
					if(c!=null) {
						if(!first) json.append(",");
						json.append("{\"q\":" + q + ",\"c\":" + c + "}");
		            	first = false;
					}
	            	if(max<q)
	            		max = q;
	            }
				json.append("],\"max\":" + max + "}");
			}
		}
		return json.toString();
	}

	/**
	 * Add stats time
	 * @param g grant
	 * @param json JSON
	 */
	public static void statistics(Grant g, String json) {
		// Any parse or lookup failure is swallowed; changes made before it to an already stored item stay in place.
		try {
			JSONObject o = new JSONObject(json);
			long clientTime = o.getLong("t0");
			String service = null;
			String target = null;
			Item item = null;
			JSONArray events = o.getJSONArray("e");
			// Each event's duration is the next event's "d" minus its own, so the last event only
			// closes the previous one. With fewer than two events nothing is recorded.
			synchronized(m_ui_runtime) {
			for(int i=0; i<events.length()-1; i++) {
				JSONObject event = events.getJSONObject(i);
				if(event.has("s"))
					service = event.getString("s");
				if(event.has("t"))
					target = event.getString("t");
				// The item is resolved once, from the first event carrying a service; a later
				// service in the same payload does not switch item.
				if(item==null && service!=null) {
					String key = service + ":" + target;
					item = m_ui_runtime.get(key);
					if(item==null) {
						item = new Item(service, target);
					}
				}
				if(item!=null) {
					String action = event.optString("a");
					// "u" true books the step as front time, otherwise as ajax time.
					boolean ui = event.optBoolean("u", false);
					JSONObject next = events.getJSONObject(i+1);
					int duration = next.getInt("d") - event.getInt("d");
					if(ui)
						item.timeFront += duration;
					else
						item.timeAjax += duration;
					item.addStep(action, ui, duration);
				}
			}
			if(item!=null) {
				item.count++;
				// Uses cumulative totals, so this is the running average over all measures so far,
				// not the time of this one.
				long avgTime = (item.timeFront + item.timeAjax) / item.count ;
				// Rounds to the nearest quantum: 37 ms gives round(1.48) × 25 = 25, and 38 ms
				// gives round(1.52) × 25 = 50.
				int quantum = QUANTUM * Math.round((float)avgTime / QUANTUM);
				Long count = item.times.get(quantum);
				item.times.put(quantum, count==null ? 1 : count+1);
				m_ui_runtime.put(item.service + ":" + item.target, item);
			}
			}

			JSONObject mem = o.optJSONObject("m");
			if(mem!=null) {
				synchronized(m_ui_heap) {
					Heap h = m_ui_heap.get(g.getSessionId());
					if(h == null) {
						// At most 20 sessions get a heap history; further sessions are ignored
						// until resetHeap.
						if(m_ui_heap.size() < 20) {
							long limit = mem.optLong("l", 0);
							h = new Heap(g.getUserAgent(), g.getLogin(), limit);
							m_ui_heap.put(g.getSessionId(), h);
						}						
					}
					// The message is "service(target)", which is "null(null)" when no event named
					// a service.
					if(h != null)
						h.add(clientTime, service+"("+target+")", mem.optLong("u", 0), mem.optLong("t", 0));
				}
			}

		} catch(Exception e) {
		}
	}

	/**
	 * Dump heap list into JSON
	 * @param reset reset before dump?
	 * @return JSON string
	 */
	public static String heapListToJSON(boolean reset) {
		JSONArray array = new JSONArray();

		synchronized(m_ui_heap) {
			// Reset happens under the same lock, so a reset call returns "[]".
			if(reset)
				resetHeap();

			for(String session : m_ui_heap.keySet()) {
				Heap h = m_ui_heap.get(session);
				JSONObject o = new JSONObject();
				o.put("session", session);
				o.put("agent", h.userAgent);
				o.put("login", h.login);
				o.put("size", h.maxSize);
				o.put("used", h.maxUsed);
				o.put("total", h.maxTotal);
				array.put(o);
			}
		}

		return array.toString();		
	}

	/**
	 * Dump heap history into JSON
	 * @param session session
	 * @return JSON string
	 */
	public static String heapHistToJSON(String session) {
		JSONArray array = new JSONArray();

		synchronized(m_ui_heap) {
			Heap h = m_ui_heap.get(session);
			// An unknown session gives "[]". Items come out in the time order kept by Heap.add.
			if(h!=null) {
				for(int i=0; i<h.times.size(); i++) {
					Heap.HeapItem item = h.times.get(i);
					JSONObject o = new JSONObject();
					o.put("d", item.time);
					o.put("u", item.used);
					o.put("t", item.total);
					o.put("m", item.msg);
					array.put(o);
				}
			}
		}

		return array.toString();		
	}
}
