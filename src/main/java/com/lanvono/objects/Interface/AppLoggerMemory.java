/*
 * Monitoring object whose search results are regrouped per minute and whose methods hand logging,
 * polling, cache and maintenance actions to AppLog and SystemTool. postSearch reads the log_method
 * filter, unpacks each row's pipe-separated dump into six series columns, merges rows of the same
 * minute and, when several platforms appear, divides the series that AVG marks. The polling
 * interval lives in a static field shared by all instances and is filled lazily from the LogMemory
 * cron setting.
 */
package com.lanvono.objects.Interface;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitoring
 */
public class AppLoggerMemory extends ObjectDB {
	private static final long serialVersionUID = 1L;

	/**
	 * One row for each monitoring method whose series are averaged over the platforms on post Search
	 * - First value is the method, the next ones match the series 1 to 6
	 * - "1" means the serie is divided by the number of platforms, "0" means no division
	 */
	private static String[][] AVG = {
		{"logMemoryCPU","1","1","1","0","0","0"},
		{"logSQL","1","1","0","0","0","0"},
		{"logMemoryDoc","1","1","1","1","1","0"},
		{"logMemoryDisk","1","1","1","0","0","0"},
	};

	/**
	 * Post Search
	 */
	@Override
	public List<String[]> postSearch(List<String[]> v){
		// Maps a minute key, the first 16 characters of log_date, to the index of the row that
		// accumulates that minute's sums.
		Map<String, Integer> h = new HashMap<String,Integer>();
		// Distinct platforms seen across all input rows, counting rows that are later removed; its
		// size is the divisor used for averaging.
		List<String> platform = new ArrayList<>();

		String meth = this.getFieldFilter("log_method");
		
		int pf = this.getFieldIndex("log_platform", false);
		if (pf<0) {
			// no platform field: nothing to display
			return new ArrayList<>();	
		}
		
		int date = this.getFieldIndex("log_date");
		int dump2 = this.getFieldIndex("log_dump2");
		int serie1 = this.getFieldIndex("log_serie1");
		int serie2 = this.getFieldIndex("log_serie2");
		int serie3 = this.getFieldIndex("log_serie3");
		int serie4 = this.getFieldIndex("log_serie4");
		int serie5 = this.getFieldIndex("log_serie5");
		int serie6 = this.getFieldIndex("log_serie6");
		
		for (int i = 0; i < v.size(); i++) {
			String[] val = v.get(i);
			// The dump is split on literal pipes; the character class keeps | from acting as regex
			// alternation.
			String[] spl = val[dump2].split("[|]");
			// Precondition: log_date holds at least 16 characters, otherwise substring throws.
			String min = val[date].substring(0, 16);// avoid the seconds
			String pltf = val[pf];
			if (!platform.contains(pltf)) platform.add(pltf);
			// remove rows without values
			if (Tool.isEmpty(spl)) {
				// Stepping i back after a removal keeps the following row from being skipped.
				v.remove(i);
				i--;
			} else if ("logSqlTop".equals(meth)) {
				// sql top prepared statements
				val[serie1] = spl.length > 0 ? spl[0] : "0";
				// For logSqlTop, the six pieces are copied as text, missing ones become "0", and
				// rows are never merged by minute.
				val[serie2] = spl.length > 1 ? spl[1] : "0";
				val[serie3] = spl.length > 2 ? spl[2] : "0";
				val[serie4] = spl.length > 3 ? spl[3] : "0";
				val[serie5] = spl.length > 4 ? spl[4] : "0";
				val[serie6] = spl.length > 5 ? spl[5] : "0";
			} else {
				// Each present piece must parse as a float or a NumberFormatException escapes;
				// absent pieces count as 0.
				float s1 = spl.length > 0 ? Float.parseFloat(spl[0]) : 0;
				float s2 = spl.length > 1 ? Float.parseFloat(spl[1]) : 0;
				float s3 = spl.length > 2 ? Float.parseFloat(spl[2]) : 0;
				float s4 = spl.length > 3 ? Float.parseFloat(spl[3]) : 0;
				float s5 = spl.length > 4 ? Float.parseFloat(spl[4]) : 0;
				float s6 = spl.length > 5 ? Float.parseFloat(spl[5]) : 0;

				// sum the values of rows of the same minute into the first one
				Integer idx = h.get(min);
				// Example: two rows whose log_date share the first 16 characters, with serie1 2
				// and 3, leave one row holding 5. Stored indices stay valid because removals only
				// happen at the current position, which is after every stored index.
				if(idx!=null) {
					// val now points at the accumulating row, so the writes below update it
					// instead of the row being removed.
					val = v.get(idx);
					s1 += Float.parseFloat(val[serie1]);
					s2 += Float.parseFloat(val[serie2]);
					s3 += Float.parseFloat(val[serie3]);
					s4 += Float.parseFloat(val[serie4]);
					s5 += Float.parseFloat(val[serie5]);
					s6 += Float.parseFloat(val[serie6]);

					v.remove(i);
					i--;

				} else {
					// The first row of a minute becomes the accumulator and keeps its own values.
					h.put(min, i);
				}
				val[serie1] = String.valueOf(s1);
				val[serie2] = String.valueOf(s2);
				val[serie3] = String.valueOf(s3);
				val[serie4] = String.valueOf(s4);
				val[serie5] = String.valueOf(s5);
				val[serie6] = String.valueOf(s6);
			}
		}
		int n = platform.size();
		// With fewer than two platforms, the summed values are returned as they are.
		if (n<2) return v;

		// Adjust values to this method
		for(int a=0; a<AVG.length; a++) {
			// Only the AVG row matching the filtered method applies; methods missing from AVG keep
			// raw sums. Example: logSQL on 2 platforms with serie1 summed to 10 gives 5, while
			// serie3 stays at its sum.
			if (!AVG[a][0].equals(meth)) continue;
			for (int i = 0; i < v.size(); i++) {
				String[] val = v.get(i);
				if ("1".equals(AVG[a][1])) val[serie1] = String.valueOf(Float.parseFloat(val[serie1]) / n);
				if ("1".equals(AVG[a][2])) val[serie2] = String.valueOf(Float.parseFloat(val[serie2]) / n);
				if ("1".equals(AVG[a][3])) val[serie3] = String.valueOf(Float.parseFloat(val[serie3]) / n);
				if ("1".equals(AVG[a][4])) val[serie4] = String.valueOf(Float.parseFloat(val[serie4]) / n);
				if ("1".equals(AVG[a][5])) val[serie5] = String.valueOf(Float.parseFloat(val[serie5]) / n);
				if ("1".equals(AVG[a][6])) val[serie6] = String.valueOf(Float.parseFloat(val[serie6]) / n);
			}
			break;
		}
		return v;
	}
	
	////////////////////// LOGS //////////////////////
	
	public String logMemory() {
		return AppLog.logMemory();
	}
	
	public String logMemoryCache() {
		return AppLog.logMemoryCache();
	}
	
	public String logMemoryDisk() {
		return AppLog.logMemoryDisk();
	}

	public String logMemoryDoc() {
		return AppLog.logMemoryDoc();
	}

	public String logSession() {
		return AppLog.logMemorySession();
	}

	public String logSystem() {
		return AppLog.logSystem();
	}

	public String logSQL() {
		return AppLog.logSQL();
	}

	/**
	 * Turns SystemTool monitoring on; stopLogMemory below turns it off through the same call.
	 */
	public String startLogMemory() {
		return SystemTool.monitoring(true);
	}

	public String stopLogMemory() {
		return SystemTool.monitoring(false);
	}

	// POLLING
	private static int delay = 0;

	/**
	 * Lazily caches the cron interval; a value of zero or below means it has not been read yet,
	 * and 60 seconds is the default passed to SystemTool.
	 */
	public static int getPollingInterval() {
		if (delay <= 0)
			delay = getCronInterval();
		return delay;
	}

	public static void changeCronInterval(int sec) {
		// Intervals below one second are raised to 1, and an interval equal to the current one
		// returns without touching the cron.
		if (sec < 1)
			sec = 1; // min1
		if (sec == getPollingInterval())
			return;
		String expr = SystemTool.getCronExpr(sec);
		// The cron and the cached delay change only when SystemTool returns a cron expression for
		// the requested seconds; a null expression leaves both as they were.
		if (expr != null) {
			SystemTool.cronMonitoring("crn_cronexpr", expr);
			delay = sec;
		}
	}

	private static int getCronInterval() {
		return SystemTool.getCronInterval("LogMemory", 60);
	}

	////////////////////// TOOLS //////////////////////
	
	public String forceGC() {
		SystemTool.forceGC();
		return null;
	}
	
	public String resetCache() {
		SystemTool.resetCache(true, true, false, true, 2);
		return null;
	}

	public String clearRecycleBin() {
		//  delete files from the recycle bin
		SystemTool.clearRecycleBin();
		return null;
	}

	public String eraseDeadDoc() {
		return SystemTool.synchronizeDocs();
	}
	
	public String rebuildIndex() {
		return SystemTool.rebuildIndex();
	}
	public String rebuildObjectIndex() {
		return SystemTool.rebuildObjectIndex();
	}

	////////////////////// CLEAN LOGS //////////////////////
	
	public static void clearLogs(String platform){
		// Clears every monitoring log category for the given platform, one AppLog call per
		// category, starting with snapshots.
		AppLog.clearLogs("SNAPSHOT", platform);

		AppLog.clearLogs("MEMORY", platform);
		AppLog.clearLogs("MEMCACHE", platform);
		AppLog.clearLogs("MEMDISK", platform);
		AppLog.clearLogs("MEMDOC", platform);
		AppLog.clearLogs("MEMSESSION", platform);
		AppLog.clearLogs("MEMCPU", platform);
		AppLog.clearLogs("MEMGC", platform);
		AppLog.clearLogs("MEMSQL", platform);
		AppLog.clearLogs("MEMSQLTOP", platform);
		AppLog.clearLogs("PAGEPERF", platform);
	}
}
