package com.lanvono.adapters.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.LineBasedAdapter;
import com.lanvono.util.integration.ObjectXML;

import java.util.HashMap;
import java.util.Map;

/**
 * Implémentation abstraite du LineBasedAdapter pour les fichiers
 * d'OpenDataSoft.
 */

public abstract class OpenDataSoftAdapter extends LineBasedAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	/**
	 * sets the process count to 100
	 */
	public String preProcess() {
		setProcessCount(100);
		return super.preProcess();
	}

	/**
	 * 
	 * @return the name of the object to import into
	 */
	public abstract String getObjectName();

	/**
	 * 
	 * @return the map of the fields to import
	 */
	public abstract Map<String, String> getFieldMap();

	/**
	 * obj name
	 */
	protected String objName = null;

	/**
	 * field map
	 */
	private HashMap<String, String> fieldMap = null;

	/**
	 * field list
	 */
	private String[] fields = null;

	@Override
	/**
	 * @param lineNumber: each line has a number
	 * @param line: each line is proccesed by the processLine method
	 * @return the line converted to XML data
	 */
	public String processLine(long lineNumber, String line) {
		try {
			// if this is the first line we keep the fields list
			// in the lineNumber 1 there is the header of the file
			if (lineNumber == 1) {
				objName = this.getObjectName();
				fields = line.split(";");
				// The subclass map is copied once. Only its keys are used, to select which columns
				// are imported.
				fieldMap = new HashMap<String, String>(this.getFieldMap());

				return null;
			}
			// split by ';'
			String[] vals = line.split(";");

			// create an empty XML object
			ObjectXML obj = new ObjectXML(objName, ObjectXML.ACTION_UPSERT);
			// create data object
			DataXML data = new DataXML();

			// if we have the correct .csv file the vals and the fields length
			// should be the same
			for (int i = 0; i < vals.length; i++)
				// if the field is not in the map, we skip it
				if (fieldMap.containsKey(fields[i]))
					data.add(fields[i], vals[i]);

			// we add the data object to the xml object
			obj.addData(data);

			// Logs every processed line with its generated XML.
			AppLog.log("DCORESV001", getClass(), "processLine", "Line " + lineNumber + " [" + line + "] processed as [" + obj.toString() + "]", getGrant());

			return obj.toString();
		} catch (Exception e) {
			AppLog.log("ECORESV001", getClass(), "processLine", "", e, getGrant());
			appendLog('E', lineNumber, e.getMessage());
			return null;
		}
	}

}
