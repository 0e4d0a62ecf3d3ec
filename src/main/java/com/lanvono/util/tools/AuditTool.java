/*
 * Runs a background audit of the application's configuration and records each finding as an audit
 * post through SocialTool; other code can report configuration or runtime issues the same way.
 * start() queues audit(), which loads existing posts into posts and a copy into fixed, then scans
 * every object of type 'O', dead fields and dead styles, each finding going through issue(). Each
 * re-reported message is removed from fixed, so after a complete scan the posts left in fixed are
 * deleted. Outside a scan posts is null and issue() instead asks SocialTool whether the message
 * already exists. Progress lives in static fields that the getters read.
 */
package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.JobQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit module tool methods
 */
public class AuditTool {
	/**
	 * Level codes passed as the level argument of issue() and stored with each post.
	 */
	public static final String LEVEL_INFO = "I";
	public static final String LEVEL_WARN = "W";
	public static final String LEVEL_ERROR = "E";

	/**
	 * Message-to-post-ID map of audit posts during a scan; null when no scan runs, which is how
	 * issue() tells the two modes apart.
	 */
	private static Map<String, String> posts = null;
	/**
	 * Posts not yet reported again in the current scan; starts as a copy of posts and shrinks as
	 * issue() removes messages.
	 */
	private static Map<String, String> fixed = null;
	/**
	 * Written only by progress() and truncated to int by getProgressPercent().
	 */
	private static double progressPercent = 0.0;
	private static String progressMessage;
	/** Guards posts and fixed, which issue() may update from other threads during a scan. */
	private static final Object LOCK = new Object();

	/**
	 * Start background audit scan
	 */
	public static void start() {
		Grant sys = Grant.getSystemAdmin();
		// Nothing is queued unless the system parameter AUDIT_DESIGN is set.
		if (!sys.getFlagParameter("AUDIT_DESIGN")) return;
		final String app = Globals.getApplicationName();
		// Job name gets the application name as a suffix when one is set, e.g.
		// "LanvonoAudit-myapp".
		JobQueue.push("LanvonoAudit" + (Tool.isEmpty(app) ? "" : "-"+app), new Runnable(){
			public void run() {
				audit();
			}
		});
	}

	/**
	 * Report progress
	 * @param val Progress percent value or to add to current value
	 * @param msg Progress message
	 * @param delta <code>true</code> for delta on current percent value
	 */
	private static void progress(double val, String msg, boolean delta) {
		// In delta mode the value adds to the current percent; with 40 objects each step adds
		// 80/40 = 2.0, so the percent goes from 10 to 90 over the object loop.
		progressPercent = delta ? progressPercent+val : val;
		progressMessage = msg;
	}

	/** Audit scan */
	private synchronized static void audit() {
		// Static synchronized, so audit() runs that happen to overlap are serialized on the class
		// rather than interleaving their posts and fixed maps.
		Grant sys = Grant.getSystemAdmin();
		boolean done = false;
		try {
			progress(0, "Search existing posts...", false);
			// Both maps are set under LOCK so an issue() call from another thread never sees posts
			// set while fixed is still null.
			synchronized (LOCK) {
				posts = SocialTool.searchAudit(null);
				fixed = new HashMap<>(posts);
			}
			progress(10, "Scan all objects...", false);
			List<String[]> list = sys.query("select obj_name from m_object where obj_type='O' order by obj_name");
			// Spreads the 10 to 90 range over the objects; with an empty list the division yields
			// infinity, but the loop body then never runs.
			double inc = 80.0 / list.size();
			for (String [] obj : list) {
				progress(inc, "Scan object "+obj[0]+"...", true);
				checkObject(obj[0]);
			}
			progress(90, "Scan dead fields...", false);
			checkDeadFields();
			progress(92, "Scan dead styles...", false);
			checkDeadStyles();
			done = true;
		} finally {
			// Runs even when a check throws, so the maps are reset to null. Posts not re-reported
			// are deleted only after a complete scan.
			progress(95, "Delete fixed issues...", false);
			synchronized (LOCK) {
				// Only posts that no check reported again are deleted, and only when every scan
				// step finished.
				if (done) SocialTool.deleteAudit(fixed);
				if (posts!=null) posts.clear();
				// Back to null so later issue() calls return to the outside-scan mode.
				posts = null;
				if (fixed!=null) fixed.clear();
				fixed = null;
			}
			progress(100, "Completed.", false);
		}
	}

	/**
	 * @return Audit progress percent
	 */
	public static int getProgressPercent() { return (int)progressPercent; }

	/**
	 * @return Audit progress message
	 */
	public static String getProgressMessage() { return progressMessage; }

	/**
	 * Audit runtime issue
	 * @param level Level I, W or E
	 * @param msg Message
	 * @param object Module object
	 * @param id Object resource ID
	 * @param stacktrace Stack trace to include in social post (if > 0)
	 */
	public static void runtimeIssue(String level, String msg, String object, String id, int stacktrace) {
		// The thread stack is appended as HTML only when a positive frame count is given.
		if (stacktrace > 0) {
			msg += "\n<div class=\"stack-trace\">Thread stack:";
			StackTraceElement[] e = Thread.currentThread().getStackTrace();
			// Frames run from index 2 up to stacktrace, so a value of 5 adds the four frames 2, 3,
			// 4 and 5; the first two frames are skipped.
			for (int i=2; e!=null && i<e.length && i<stacktrace+1; i++) {
				String s = Tool.toHTML(e[i].toString());
				// Frames from com.lanvono. classes get the extra "s" class to set them apart from
				// library frames.
				if (s.indexOf("com.lanvono.")>=0)
					msg += "<div class=\"s\">" + s + "</div>";
				else
					msg += "<div>" + s + "</div>";
			}
			msg += "</div>";
		}
		issue(level, msg, object, id, true);
	}

	/**
	 * Audit configuration issue
	 * @param level Level I, W or E
	 * @param msg Message
	 * @param object Module object
	 * @param id Object resource ID
	 */
	public static void configIssue(String level, String msg, String object, String id) {
		issue(level, msg, object, id, false);
	}

	/**
	 * Audit issue
	 * @param level Level I, W or E
	 * @param msg Message
	 * @param object Module object
	 * @param id Object resource ID
	 * @param runtime Runtime issue flag
	 */
	public static void issue(String level, String msg, String object, String id, boolean runtime) {
		// Issues on the SocialPost object are dropped without any post.
		if ("SocialPost".equals(object)) return;
		Grant sys = Grant.getSystemAdmin();
		// Runtime issues are recorded only when AUDIT_RUNTIME is set; configuration issues have no
		// such flag.
		if (runtime && !sys.getFlagParameter("AUDIT_RUNTIME")) return;
		// The prefix becomes part of the message key, so the same text as runtime and as
		// configuration yields two separate posts.
		if (runtime) msg = "[runtime] " + msg;
		// Outside a scan, an existing post with the same message stops the call; this lookup
		// happens before LOCK is taken.
		if (posts==null && SocialTool.searchAudit(msg).size()>0) return;
		synchronized (LOCK) {
			// During a scan the in-memory map decides; putting the new post ID means a second
			// report of the same message in the same scan posts nothing.
			if (posts==null || !posts.containsKey(msg)) {
				String postId = SocialTool.postAudit(level, msg, object, id);
				if (posts!=null) posts.put(msg, postId);
				AppLog.info(AuditTool.class, "issue", msg, null);
			}
			// Removing the message keeps its post from being deleted at the end of the scan.
			if (fixed!=null) fixed.remove(msg);
		}
	}

	/**
	 * Check an object configuration
	 * @param obj Object name
	 */
	private static void checkObject(String obj) {
		Grant sys = Grant.getSystemAdmin();
		// Grants full access for the check and returns the previous flags, which the finally block
		// restores even after the early returns below.
		boolean[] crud=sys.changeAccess(obj,true,true,true,true);
		try {
			if (obj==null || obj.startsWith("ALM")) return;
			// Loaded under an instance name prefixed with "audit_".
			ObjectDB o = sys.getObject("audit_"+obj,obj);
			// Query-specific and service-specific objects are not checked.
			if (o==null || o.isQuerySpecific() || o.isServiceSpecific()) return;

			AppLog.info(AuditTool.class, "checkObject", "Audit "+obj+"...", sys);

			boolean noFields = o.getFields().isEmpty();
			if (noFields) configIssue(LEVEL_WARN, "No field found in object "+obj+".", "ObjectInternal", o.getId());
			// Tested only when fields exist, so an object without fields gets a single warning
			// rather than two.
			if (!noFields && Tool.isEmpty(o.getFunctId())) configIssue(LEVEL_ERROR, "No user key found in object "+obj+". The object needs at least one functional field to check unicity.", "ObjectInternal", o.getId());

			if(o.isHistoric()) {
				String hist = obj + "Historic";
				// A historic object needs a companion object named with the suffix Historic, e.g.
				// Order needs OrderHistoric.
				if(Tool.isEmpty(ObjectDB.getObjectId(hist))){
					configIssue(LEVEL_ERROR, "History object "+hist+" is missing for object "+obj+".", "ObjectInternal", o.getId());
				}
			}

			// Maps each persistent, non-referenced, non-technical column already seen; a later
			// field on the same column raises an error naming that later field.
			Map<String, String> uniq = new HashMap<String, String>();
			boolean bFunctKey=false;
			for (int j = 0; j < o.getFields().size(); j++) {
				ObjectField f = o.getField(j);

				if(!f.isReferenced() && f.isPersistent() && !Tool.isTechnicalField(f.getDBName())) {
					if(uniq.containsKey(f.getDBName()))
						configIssue(LEVEL_ERROR, "Duplicate physical mapping: check the field "+f.getName()+" on column "+f.getDBName()+" in object "+obj+".", "ObjectInternal", o.getId());
					uniq.put(f.getDBName(), "");
				}

				// Records whether any user-key field is persistent and not referenced; checked
				// after the loop.
				if (!f.isReferenced() && f.isPersistent() && f.isFunctId()) bFunctKey=true;

				// Enumeration field
				if (f.getType() == ObjectField.TYPE_ENUM) {
					// The list counts as missing when the list, its name or its items are absent
					// or empty.
					boolean empty = f.getList() == null || f.getListName() == null || f.getListName().length() == 0 || f.getList().getAllItems() == null || f.getList().getAllItems().isEmpty();
					if (empty)
						configIssue(LEVEL_WARN, "List of values is missing in field "+f.getName()+" for Enum "+f.getListName()+".", "Field", f.getId());
					// Largest single code length; codes A, BB and CCC give 3, so a field of size 2
					// raises an error. With no list, max stays 0.
					int max = 0;
					for (int k=0; !empty && k<f.getList().getAllItems().size(); k++) {
						String c = f.getList().getItem(k).getCode();
						if (max<c.length()) max = c.length();
					}
					if (f.getSize()<max) configIssue(LEVEL_ERROR, "Field "+f.getName()+": size is too small to contain the largest code, max code length = "+max+".", "Field", f.getId());
				}

				// Multiple enumeration field
				if (f.getType() == ObjectField.TYPE_ENUM_MULTI) {
					boolean empty = f.getList() == null || f.getListName() == null || f.getListName().length() == 0 || f.getList().getAllItems() == null || f.getList().getAllItems().isEmpty();
					if (empty)
						configIssue(LEVEL_WARN, "List of values is missing in field "+f.getName()+" for Enum-multiple "+f.getListName()+".", "Field", f.getId());
					// Total length of all codes with one separator between each; starting at -1
					// drops the extra separator, so A, BB and CCC give -1+2+3+4 = 8.
					int max = -1;
					for (int k=0; !empty && k<f.getList().getAllItems().size(); k++) {
						String c = f.getList().getItem(k).getCode();
						max += c.length()+1;
					}
					if (f.getSize()<max) configIssue(LEVEL_ERROR, "Field "+f.getName()+": size is too small to contain all codes, codes total length = "+max+".", "Field", f.getId());
				}

				// Lowercased first, so [NOW] or [Now] are caught too.
				if (f.getDefault().toLowerCase().contains("[now]"))
					configIssue(LEVEL_WARN, "Field "+f.getName()+" default expression contains deprecated [now] token (use [DATE]).", "Field", f.getId());
				if (f.getCalcExpr().toLowerCase().contains("[now]"))
					configIssue(LEVEL_WARN, "Field "+f.getName()+"  calculated expression expression contains deprecated [now] token (use [DATE]).", "Field", f.getId());
			}
			// A user key exists but none of its fields is persistent.
			if (!noFields && !Tool.isEmpty(o.getFunctId()) && !bFunctKey)
				configIssue(LEVEL_ERROR, "No persistent user key found in object "+obj+". The functional fields must specify a DB columns.", "ObjectInternal", o.getId());

			List<ObjectField> fks = o.getForeignKeys();
			if (fks!=null)
				for (ObjectField fk : fks) {
					// The row_ref_id foreign key is skipped.
					if ("row_ref_id".equals(fk.getName())) continue;
					String ref = fk.getRefObjectName();
					// Access to the referenced object is widened the same way and restored in the
					// inner finally, including after the continue below.
					boolean[] rcrud=sys.changeAccess(ref,true,true,true,true);
					try {
						ObjectDB r = sys.getObject("audit_"+ref,ref);
						if (r==null) {
							configIssue(LEVEL_ERROR, "Foreign key "+fk.getName()+" in object "+obj+" references an unknown object "+ref+".", "ObjectInternal", o.getId());
							continue;
						}
						List<ObjectField> keys = r.getFunctId();
						String missing = "";
						if (keys!=null)
							for (ObjectField key : keys) {
								// Looks for a field named after the key path, e.g. foreign key
								// ord_cli_id and key cli_code give ord_cli_id.cli_code.
								ObjectField f = o.getField(fk.getName() + "." + key.getFullInput(),false);
								if (f==null) missing += " - "+key.getFullInput() + "\n";
							}
						if (missing.length()>0) {
							// Plural wording is chosen only when the missing text contains a
							// comma.
							boolean multi = missing.indexOf(",")>0;
							configIssue(LEVEL_WARN, "Foreign key "+fk.getName()+" in object "+obj+" is incomplete for import. Add field"+(multi?"s":"")+" to determine the referenced object "+ref+":\n" + missing, "ObjectInternal", o.getId());
						}
					} finally {
						sys.changeAccess(ref, rcrud);
					}
				}
		} finally {
			sys.changeAccess(obj, crud);
		}
	}

	/** Check unused fields */
	private static void checkDeadFields() {
		// Returns fields with no matching row in any joined table (object row ID, object field,
		// document, process data, action, timesheet, agenda or placemap), minus the listed
		// technical names and names starting with tsh_.
		List<String[]> deadFields = Grant.getSystemAdmin().query(
			"select f.row_id, f.fld_name from m_field f "+
			"left outer join m_object ob on (f.row_id=ob.obj_rowid_id) "+
			"left outer join m_objfield obf on (f.row_id=obf.obf_field_id) "+
			"left outer join m_docfield df on (f.row_id=df.dfl_field_id) "+
			"left outer join bpm_data bt on (f.row_id=bt.dta_field_id) "+
			"left outer join m_act_field afd on (f.row_id=afd.afd_field_id) "+
			"left outer join m_timesheet ts1 on (f.row_id=ts1.tsh_input1_id) "+
			"left outer join m_timesheet ts2 on (f.row_id=ts2.tsh_input2_id) "+
			"left outer join m_timesheet ts3 on (f.row_id=ts3.tsh_input3_id) "+
			"left outer join m_agenda ag1 on (f.row_id=ag1.agd_date_id) "+
			"left outer join m_agenda ag2 on (f.row_id=ag2.agd_duration_id) "+
			"left outer join m_agenda ag3 on (f.row_id=ag3.agd_group_id) "+
			"left outer join m_agenda ag4 on (f.row_id=ag4.agd_user_id) "+
			"left outer join m_agenda ag5 on (f.row_id=ag5.agd_label1_id) "+
			"left outer join m_agenda ag6 on (f.row_id=ag6.agd_label2_id) "+
			"left outer join m_agenda ag7 on (f.row_id=ag7.agd_label3_id) "+
			"left outer join m_agenda ag8 on (f.row_id=ag8.agd_label4_id) "+
			"left outer join m_agenda ag9 on (f.row_id=ag9.agd_label5_id) "+
			"left outer join m_placemap pm1 on (f.row_id=pm1.pcm_address_id) "+
			"left outer join m_placemap pm2 on (f.row_id=pm2.pcm_coords_id) "+
			"left outer join m_placemap pm3 on (f.row_id=pm3.pcm_label1_id) "+
			"left outer join m_placemap pm4 on (f.row_id=pm4.pcm_label2_id) "+
			"left outer join m_placemap pm5 on (f.row_id=pm5.pcm_label3_id) "+
			"where ob.row_id is null "+
			"and obf.row_id is null "+
			"and df.row_id is null "+
			"and bt.row_id is null "+
			"and afd.row_id is null "+
			"and ts1.row_id is null "+
			"and ts2.row_id is null "+
			"and ts3.row_id is null "+
			"and ag1.row_id is null "+
			"and ag2.row_id is null "+
			"and ag3.row_id is null "+
			"and ag4.row_id is null "+
			"and ag5.row_id is null "+
			"and ag6.row_id is null "+
			"and ag7.row_id is null "+
			"and ag8.row_id is null "+
			"and ag9.row_id is null "+
			"and pm1.row_id is null "+
			"and pm2.row_id is null "+
			"and pm3.row_id is null "+
			"and pm4.row_id is null "+
			"and pm5.row_id is null "+
			"and f.fld_name not in ('row_id','created_dt','updated_dt','created_by','updated_by') "+
			"and f.fld_name not like 'tsh_%' "+
			"and f.fld_name <> 'usr_full_name'"
		);
		for (String[] val : deadFields)
			configIssue(LEVEL_WARN, "Field "+val[1]+" is not used by object, process, action, agenda, timesheet or placemap.", "Field", val[0]);
	}

	/** Check unused styles */
	private static void checkDeadStyles() {
		// Styles whose object name matches no object, excluding the wildcard '*'.
		List<String[]> deadStyles = Grant.getSystemAdmin().query("select s.row_id, s.sty_object from m_style s left outer join m_object o on (s.sty_object=o.obj_name) where o.row_id is null and s.sty_object<>'*'");
		for (String[] val : deadStyles)
			configIssue(LEVEL_WARN, "Field style: unknown object "+val[1]+".", "FieldStyle", val[0]);

		// Styles whose field name matches no field, excluding the wildcard '*'.
		deadStyles = Grant.getSystemAdmin().query("select s.row_id, s.sty_field from m_style s left outer join m_field f on (s.sty_field=f.fld_name) where f.row_id is null and s.sty_field<>'*'");
		for (String[] val : deadStyles)
			configIssue(LEVEL_WARN, "Field style: unknown field "+val[1]+".", "FieldStyle", val[0]);

		// Styles with both object and field set to '*' but a specific value are errors, since such
		// a style applies everywhere.
		deadStyles = Grant.getSystemAdmin().query("select row_id, sty_value from m_style where sty_field='*' and sty_object='*' and sty_value<>'*'");
		for (String[] val : deadStyles)
			configIssue(LEVEL_ERROR, "Field style: the value "+val[1]+" must specify a field or an object to avoid a full-scan of styles on each list/form.", "FieldStyle", val[0]);
	}
}
