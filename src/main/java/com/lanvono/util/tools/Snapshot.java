/*
 * Snapshot builds a JSON record of system metrics and writes it to the log through update().
 * read() later queries the stored snapshot rows and sums their values into the public static
 * fields. read() calls reset() first, so the fields hold the totals of the latest read only. The
 * JSON that toJSON() writes has a "data" object plus "mem" and "user" arrays, which is the shape
 * read() parses. A key renamed on one side must be renamed on the other.
 */
package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;

import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * System snapshot tool
 */
public class Snapshot {
	/** Allocation cache values */
	public static int cacheGrant, cacheGrantMax, cacheObject, cacheObjectMax, cacheProcess, cacheProcessMax;
	/** Heap memory values */
	public static int heapSize, heapMaxSize, heapFree;
	/** Disk usage values */
	public static int diskSize, diskMaxSize;
	/** Sessions count values */
	public static int sessionPublic, sessionPrivate;
	/** SQL average execution time */
	public static int avgSQL;
	/** Top logins */
	public static List<String> topLogins = new ArrayList<>(10);
	/** Top logins connection minutes, indexed by login */
	public static Map<String, List<Integer>> topTimes = new HashMap<>();
	/** Memory usage values */
	public static List<String> mem = new ArrayList<>(10);
	/** Memory usage values, indexed by area */
	public static Map<String, Integer> memSize = new HashMap<>(), memMax = new HashMap<>();

	/** Peak date (with session count) */
	public static String peakDate;
	/** Server DBDoc size */
	public static int dbdocSize;
	/** Server recycle bin size */
	public static int recbinSize;
	/** Server export dir size */
	public static int exportDirSize;
	/** Server tmp dir size */
	public static int tmpDirSize;
	/** Server index dir size */
	public static int indexDirSize;

	/**
	 * Read a list of snapshots in m_log and aggregate data from it
	 * @param platform Optional platform to filter on
	 */
	public static void read(String platform) {
		// When platform is empty, every snapshot row is read; otherwise any single quote in the
		// name is doubled before it goes inside the SQL literal.
		List<String[]> dump = Grant.getSystemAdmin().query("select log_dump2 from m_log where log_method='snapshot'" + (Tool.isEmpty(platform) ? "" : " and log_platform='" + platform.replace("'", "''") + "'"));

		// Every field below is added to with +=, so the totals must start from zero or values from
		// an earlier read() would carry over.
		reset();

		for (int i = 0; i < dump.size(); i++) {
			String json = dump.get(i)[0];

			// Each row is parsed on its own, and an exception only skips the rest of that row.
			// Values added before the failing key stay in the totals: if "disk" is missing, that
			// row's cache and heap values are still counted.
			try {
				JSONObject o = new JSONObject(json);

				JSONObject d = o.getJSONObject("data");

				JSONObject grt = d.getJSONObject("grant");
				cacheGrant += grt.getInt("val");
				cacheGrantMax += grt.getInt("max");

				JSONObject obj = d.getJSONObject("obj");
				cacheObject += obj.getInt("val");
				cacheObjectMax += obj.getInt("max");

				JSONObject pcs = d.getJSONObject("pcs");
				cacheProcess += pcs.getInt("val");
				cacheProcessMax += pcs.getInt("max");

				JSONObject heap = d.getJSONObject("heap");
				heapSize += heap.getInt("val");
				heapMaxSize += heap.getInt("max");
				heapFree += heap.getInt("free");

				JSONObject disk = d.getJSONObject("disk");
				diskSize += disk.getInt("val");
				diskMaxSize += disk.getInt("max");

				// Only the SQL time is averaged after the loop; every other numeric field stays a
				// plain sum over the rows.
				avgSQL += d.getInt("sql");
				sessionPublic += d.getInt("pub");
				sessionPrivate += d.getInt("priv");

				// The peak with the higher count in parentheses wins. With "... (12)" kept and
				// "... (15)" read, splitting on the parentheses gives "12" and "15" at index 1,
				// and 15 > 12 replaces the kept value. Any parse failure keeps the current one.
				String peak = d.getString("peak");
				if (peakDate == null) peakDate = peak;
				else {
					try {
						int keptCount = Tool.parseInt(peakDate.split("[()]")[1], 0);
						int newCount = Tool.parseInt(peak.split("[()]")[1], 0);
						if (newCount > keptCount) peakDate = peak;
					} catch (Exception e) {} //ignore and keep current
				}

				dbdocSize += d.getInt("dbdoc");
				recbinSize += d.getInt("rbin");
				exportDirSize += d.getInt("export");
				tmpDirSize += d.getInt("tmp");
				indexDirSize += d.getInt("index");

				// A login seen in several rows gets one entry: topLogins keeps first-seen order,
				// and its minutes from every row are appended to one list.
				JSONArray usr = o.getJSONArray("user");
				for (int j = 0; usr != null && j < usr.length(); j++) {
					JSONObject item = (JSONObject) usr.get(j);
					String login = item.getString("login");
					if (!topLogins.contains(login)) {
						topLogins.add(login);
						topTimes.put(login, new ArrayList<>());
					}
					JSONArray times = item.getJSONArray("times");
					for (int k = 0; times != null && k < times.length(); k++) topTimes.get(login).add(times.getInt(k));
				}

				// Memory areas are merged by name in the same way, with size and max summed across
				// rows and mem keeping first-seen order.
				JSONArray m = o.getJSONArray("mem");
				for (int j = 0; m != null && j < m.length(); j++) {
					JSONObject item = (JSONObject) m.get(j);
					String name = item.getString("name");
					if (!mem.contains(name)) {
						mem.add(name);
						memSize.put(name, 0);
						memMax.put(name, 0);
					}
					memSize.put(name, item.getInt("val") + memSize.get(name));
					memMax.put(name, item.getInt("max") + memMax.get(name));
				}

			} catch (Exception e) {
				AppLog.warning(Snapshot.class, "readSnapshot", "Error parsing snapshot", e, null);
			}
		}

		// The guard avoids dividing by zero when no rows match. dump.size() counts every row,
		// including any that failed to parse. Integer division truncates, so sql values 10, 20 and
		// 31 give 61/3 = 20.
		if (!dump.isEmpty()) avgSQL = avgSQL / dump.size();
	}

	/**
	 * Reset snapshot variables (especially when calling read() more than once)
	 */
	public static void reset() {
		// Clears the counters and collections, and sets peakDate to null so that the first row
		// read sets it directly.
		cacheGrantMax = cacheGrant = cacheObjectMax = cacheObject = cacheProcessMax = cacheProcess = 0;
		heapFree = heapMaxSize = heapSize = diskMaxSize = diskSize = 0;
		sessionPrivate = sessionPublic = avgSQL = 0;
		indexDirSize = tmpDirSize = exportDirSize = recbinSize = dbdocSize = 0;

		peakDate = null;

		topLogins.clear();
		topTimes.clear();

		mem.clear();
		memSize.clear();
		memMax.clear();
	}

	/**
	 * Snapshot update
	 */
	public static void update() {
		AppLog.clearLogs("SNAPSHOT", Platform.getEndPointURL());
		AppLog.log("SNAPSHOT", Tool.class, "snapshot", toJSON());
    }
    
	/* Returns a snapshot JSON dump */
	private static String toJSON() {
		StringBuilder json = new StringBuilder();

		// If any step throws, the catch is empty and the text built so far is returned, so the
		// result can be partial JSON.
		try {
			SystemTool.SystemInfo info = SystemTool.getInfo();

			json.append("{\"data\":{");

			json.append("\"grant\":{\"val\":"+info.cacheGrant+",\"max\":"+info.cacheGrantMax+"}");
			json.append(",\"obj\":{\"val\":"+info.cacheObject+",\"max\":"+info.cacheObjectMax+"}");
			json.append(",\"pcs\":{\"val\":"+info.cacheProcess+",\"max\":"+info.cacheProcessMax+"}");
			json.append(",\"heap\":{\"val\":"+info.heapSize+",\"max\":"+info.heapMaxSize+",\"free\":"+info.totalFreeMemory+"}");
			// Disk "val" is the space used, total minus free.
			json.append(",\"disk\":{\"val\":"+(info.diskTotal-info.diskFree)+",\"max\":"+info.diskTotal+"}");
			json.append(",\"sql\":"+Math.round(SQLTool.getAvgTime()));

			json.append(",\"pub\":"+Platform.countSessions(true,false));
			json.append(",\"priv\":"+Platform.countSessions(false,true));

			json.append(",\"peak\":\""+Platform.getPeakDate()+"\"");
			
			json.append(",\"dbdoc\":"+info.dirDBDocSize);
			json.append(",\"rbin\":"+info.dirBinSize);
			json.append(",\"export\":"+info.dirExportsSize);
			json.append(",\"tmp\":"+info.dirTmpSize);
			json.append(",\"index\":"+info.dirIndexSize);

			json.append("}");

			json.append(",\"mem\":[");
			// Byte values are divided by 1048576 to give MiB, so 268435456 becomes 256.
			// MemoryUsage.getMax() returns -1 when no maximum is defined, which gives 0 here.
			Map<String, MemoryUsage> map = SystemTool.memoryUsage(false);
			if (!Tool.isEmpty(map)) {
				boolean first = true;
				for (String name : map.keySet()) {
					if (!first) json.append(",");
					first = false;
					MemoryUsage mu = map.get(name);
					json.append("{\"name\":\""+name+"\",\"val\":"+(mu.getUsed()/1048576)+",\"max\":"+(mu.getMax()/1048576)+"}");
				}
			}
			json.append("]");

			json.append(",\"user\":[");
			Map<String, List<Long>> top = Platform.getAuthSessions(10);
			if (!Tool.isEmpty(top)) {
				boolean first = true;
				for (String login : top.keySet()) {
					if (!first) json.append(",");
					first = false;
					json.append("{\"login\":\""+login+"\",\"times\":[");
					List<Long> times = top.get(login);
					for (int i = 0; times != null && i < times.size(); i++) {
						if (i > 0) json.append(",");
						// Each time is divided by 60 with truncation, so 125 becomes 2.
						long minutes = times.get(i) / 60;
						json.append(minutes);
					}
					json.append("]}");
				}
			}
			json.append("]");

			json.append("}");
		} catch (Exception e) {
		}

		return json.toString();
	}
}
