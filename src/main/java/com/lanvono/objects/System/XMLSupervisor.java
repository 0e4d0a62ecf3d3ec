package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Business object definition: XMLSupervisor
 */
public class XMLSupervisor extends ObjectDB {
	private static final long serialVersionUID = 1L;
	
	public static final char STATUS_LOAD_ERROR='L';
	/**
	 * 'I' is the literal that manageImport's query matches, so the two must stay in step.
	 */
	public static final char STATUS_FOR_IMPORT='I';
	public static final char STATUS_INPROGRESS='R';
	public static final char STATUS_IMPORT_KO='E';
	public static final char STATUS_IMPORT_OK='T';
	public static final char STATUS_CANCELED='C';
	
	public String initTracking(String fileName, File input, String login, String origin, String adapter) throws FileNotFoundException {
		Date now = new Date();
		// Quotes are doubled to keep the login inside the SQL literal.
		String userId = getGrant().simpleQuery("select row_id from m_user where usr_login='" + String.valueOf(login).replace("'", "''") + "'");
		resetValues(true, ObjectField.DEFAULT_ROW_ID);
		setStatus(XMLSupervisor.STATUS_INPROGRESS);
		getField("xsp_origin").setValue(origin != null ? origin : "");
		getField("xsp_user_id").setValue(userId);
		getField("usr_login").setValue(login);
		getField("xsp_run_dt").setValue(now);
		if (adapter != null) {
			String adpId = getGrant().simpleQuery("select row_id from m_adapter where adp_name='" + adapter.replace("'", "''") + "'");
			getField("xsp_adapter_id").setValue(adpId);
			getField("xsp_file_id").setValue(ObjectField.DEFAULT_ROW_ID);
		}
		// With no file name, a name following the pattern flow_yyyyMMdd_HHmmss.txt is generated
		// from the current time.
		if (fileName == null)
			fileName = genFileName("txt");
		DocumentDB doc = new DocumentDB(null,new File(fileName).getName(), new FileInputStream(input), this.getName(), "xsp_src_id", null);
		getField("xsp_src_id").setValue(doc);
		// Create access is granted only around create() and removed right after.
		getGrant().addAccessCreate(this.getName());
		create();
		getGrant().delAccessCreate(this.getName());
		// The returned row id is the rowId that the later tracking methods select.
		return this.getRowId();
	}
	/**
	 * 
	 * @param out generated xml file
	 * @param log logs during transformation of adapter
	 * @param err errors during transformation of adapter
	 */
	public void storeAdapterResult(String rowId, File out, File log, File err, char status) {
		if (select(rowId)) {
			Date now = new Date();
			Date beg = getField("xsp_run_dt").getDate();
			// Milliseconds are divided by 1000.0; a run started 90500 ms earlier gives 90.5.
			double d = ((now.getTime() - beg.getTime()) / 1000.0);
			getField("xsp_duration").setValue(d);
			setStatus(status);
			// With append false, each document is replaced, and a null or empty file clears its
			// field.
			setDoc(rowId,"xsp_file_id",out,"xml",false);
			setDoc(rowId,"xsp_log_id",log,"log",false);
			setDoc(rowId,"xsp_err_id",err,"txt", false);
			update();
			// The files are deleted only after update() has stored their content; out is never
			// deleted here.
			if (log != null)
				log.delete();
			if (err != null)
				err.delete();
		}
	}
	public void forImport(String row_id, java.util.Date effect) {
		if (select(row_id)) {
			getField("xsp_effect_dt").setDate(effect == null ? new java.util.Date() : effect);
			setStatus(STATUS_FOR_IMPORT);
			update();
		}
	}
	
	public void inProgress(String row_id) {
		if (select(row_id)) {
			Date now=new Date();
			// The effective date is filled only when empty, so a date set by forImport is kept.
			if (getField("xsp_effect_dt").getValue().length() == 0)
				getField("xsp_effect_dt").setDate(now);
			getField("xsp_run_dt").setDate(now);
			setStatus(XMLSupervisor.STATUS_INPROGRESS);
			update();
		}
	}
	public String cleanLogs() {
		String id = getRowId();
		// The document links are cleared by direct SQL on the current row id.
		getGrant().update("update m_xml set xsp_log_id=null, xsp_err_id=null where row_id=" + id);
		return null;
	}
	public void closeTracking(String rowId, char status, File log, File err) {
		if (select(rowId)) {
			Date now=new Date();
			Date beg = getField("xsp_run_dt").getDate();
			double d = ((now.getTime() - beg.getTime()) / 1000.0);
			getField("xsp_duration").setValue(d);
			setStatus(status);
			setDoc(rowId, "xsp_log_id", log, "log",true);
			setDoc(rowId, "xsp_err_id", err, "err",true);
			update();
			if (log != null)
				log.delete();
			if (err != null)
				err.delete();
		}
	}
	
	/**
	 * Does nothing when the field is absent. For a non-empty file with append and an existing
	 * document, the old content and then the new content are concatenated into a randomly named
	 * file in the temp dir, and that file is stored. For a non-empty file in any other case, the
	 * file alone is stored. An empty file clears the field only when append is false. Any
	 * exception is logged, not thrown.
	 */
	private void setDoc(String rowId, String docField, File file, String ext, boolean append) {
		try {
			ObjectField f = getField(docField, false);
			if (f == null)
				return;
			if (!Tool.isEmpty(file)){
				DocumentDB doc = null;
				doc = f.isEmpty() ? null : DocumentDB.getDocument(f.getValue(), getGrant());
				if (doc != null && append) {
					try (InputStream oldDoc = doc.getInputStream(); InputStream appended = new FileInputStream(file)) {
						File tmp = new File(getGrant().getTmpDir() + "/" + Tool.randomString(64));
						FileTool.concatFiles(new InputStream[] { oldDoc, appended }, new FileOutputStream(tmp));
						doc = new DocumentDB(null, genFileName(ext), tmp, getName(), f.getName(), rowId);
					}
				} else
					doc = new DocumentDB(null, genFileName(ext), new FileInputStream(file), getName(), f.getName(), rowId);
				f.setValue(doc);
			} else if (!append){
				f.setValue("");
				f.setDocument(null);
			}			
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "setDoc", new String[] { "Unable to set file" }, e, getGrant());
		}
	}
	
	public static String genFileName(String ext) {
		// The timestamp has second resolution, so two calls within one second produce the same
		// name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String now = sdf.format(new Date());
		return "flow_" + now + "." + ext;
	}
        
	/**
	 * Action for erasing the searched supervision records (see purge)
	 **/
	public String erase(){
		return purge();
	}

	/**
	 * Deletes every record matched by the current search. Only deletes returning an empty result
	 * are counted, so 5 matches with 1 refusal report 4.
	 */
	public String purge() {
		List<String[]> v = search(false);
		int n = 0;
		for (int i = 0; i < v.size(); i++) {
			setValues(v.get(i));
			String res = delete();
			if (Tool.isEmpty(res))
				n++;
		}
		String msg = n + " supervision(s) deleted";
		AppLog.info(getClass(), "erase", msg, getGrant());
		return Message.formatSimpleInfo(msg);
	}

	/**
	 * Imports the XML files waiting for import whose effective date is reached
	 * @return import summary message
	 * @throws Exception when at least one import was rolled back
	 */
	public synchronized String manageImport() throws Exception {
		final Message m = new Message();
		// Matches only waiting records (status I) whose effective date is at or before the
		// database's current time.
		final List<String[]> v = getGrant().query("select row_id from m_xml where xsp_status='I' and xsp_effect_dt<=" + getGrant().getDBNow());
		if (v.isEmpty())
			return Message.formatSimpleInfo("No XML file to import.");

		// The admin grant's object does the selecting and updating, and its filters are reset
		// before any row id is selected.
		final Grant admin = Grant.getAdmin(getGrant());
		final XMLSupervisor xsp = (XMLSupervisor) admin.getObject("timer_XMLSupervisor", "XMLSupervisor");
		xsp.resetFilters();
		for (int i = 0; i < v.size(); i++) {
			FlowXML in = null;
			final String row_id = v.get(i)[0];
			if (xsp.select(row_id)) {
				String path = null;
				try{
				final String docId = xsp.getFieldValue("xsp_file_id");
				path = admin.getDocDir() + "/" + xsp.getFilePath(docId);	
				try(final InputStream is = new FileInputStream(new File(path))) {
					// Zip files use the stream-only constructor; other files also pass their path.
					if (path.toLowerCase().endsWith(".zip"))
						in = new FlowXML(is);
					else
						in = new FlowXML(is, path);							
					new Integration().importXML(xsp, row_id, in, getGrant(), new HashMap<>());
				}
				} catch(ImportException e) {
					// A rollback records the row id as an error but leaves the status unchanged.
					final String err =  "Import rollback, file "+ path;
					AppLog.log("ECORED0001", this.getClass(), "manageImport", err, e, getGrant());
					m.raiseError(row_id);
				} catch(Exception e) {
					AppLog.log("ECORED0001", this.getClass(), "manageImport", "Import error, file "+path, e, getGrant());
					// Any other failure marks the record E (import KO) before recording the error.
					xsp.setStatus(STATUS_IMPORT_KO);
					xsp.update();
					m.raiseError(row_id);
				}
			}
		}
		// Any failed row turns the whole call into an ImportException carrying the collected row
		// ids.
		if(!m.isOk()) {
			throw new ImportException(m);
		}else {
			// The count is every queried row, not only the successful ones.
			return Message.formatEvent("INFO","Import XML: " + v.size() + " file(s) imported.",Message.INFO,null);
		}
	}
}
