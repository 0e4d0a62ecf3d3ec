package com.lanvono.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Application log event log configuration reference object
 */
public class AppLogEvent implements Serializable
{
	/**
	 * The String level names below are separate from the char level codes; the warning one is
	 * spelled "WARNING", not "WARN".
	 */
	private static final long serialVersionUID = 1L;

	public static final String ERROR_LEVEL_FATAL = "FATAL";
	public static final String ERROR_LEVEL_ERROR = "ERROR";
	public static final String ERROR_LEVEL_WARN = "WARNING";
	public static final String ERROR_LEVEL_INFO = "INFO";
	public static final String ERROR_LEVEL_DEBUG = "DEBUG";
		
	/**
	 * Log level DEBUG
	 */
	public static final char LEVEL_DEBUG = 'D';
	/**
	 * Log level INFO
	 */
	public static final char LEVEL_INFO = 'I';
	/**
	 * Log level WARNING
	 */
	public static final char LEVEL_WARN = 'W';
	/**
	 * Log level ERROR
	 */
	public static final char LEVEL_ERROR = 'E';
	/**
	 * Log level FATAL
	 */
	public static final char LEVEL_FATAL = 'F';
	
	/**
	 * Message type
	 */
	public static final char TYPE_MESSAGE = 'M';
	/**
	 * Session type
	 */
	public static final char TYPE_SESSION = 'S';
	/**
	 * Document type
	 */
	public static final char TYPE_DOCUMENT = 'D';
	/**
	 * Repository type
	 */
	public static final char TYPE_REPOSITORY = 'R';
	/**
	 * SQL system request type
	 */
	public static final char TYPE_SQL_SYSTEM = 'Q';
	/**
	 * SQL user request type
	 */
	public static final char TYPE_SQL_USER = 'U';
	
	/**
	 * Logger canal (Log4J)
	 */
	public static final char CANAL_LOGGER = 'L';
	/**
	 * Database canal
	 */
	public static final char CANAL_DB = 'D';
	/**
	 * Log4J canal
	 * @deprecated Use CANAL_LOGGER instead
	 */
	@Deprecated
	public static final char CANAL_LOG4J = 'L';
	
	/**
	 * No log saving depth
	 */
	public static final int DEPTH_NONE = 0;
	/**
	 * Unlimited log saving depth
	 */
	public static final int DEPTH_UNLIMITED = Integer.MAX_VALUE;
	/**
	 * Days log saving depth type
	 */
	public static final int DEPTH_DAYS = -1;
	/**
	 * Messages count log saving depth type
	 */
	public static final int DEPTH_COUNT = 1;
	
	
	private String m_id = null;
	private String m_code = null;
	private char m_level = LEVEL_DEBUG;
	private char m_type = TYPE_MESSAGE;
	/**
	 * The sign of the depth picks the limit kind: 0 means none, any negative value means limited
	 * by days, any positive value means limited by count, and Integer.MAX_VALUE means unlimited.
	 * For example, -30 is limited by days and 500 is limited by count.
	 */
	private int m_depth = DEPTH_NONE;
	private HashMap<String,String> m_labels = null;
	private boolean m_enabled = false;
	private boolean m_toLogger = false;
	private boolean m_toDB = false;
	
	/**
	 * Check if the log is saved in Logger appenders
	 * @return Boolean true if log is saved in Logger appenders
	 */
	public boolean toLogger()
	{
		return m_toLogger;
	}
	
	/**
	 * Check if the log is saved in database
	 * @return Boolena true if log is saved in database
	 */
	public boolean toDB()
	{
		return m_toDB;
	}
	/**
	 * Check if the log is saved in Log4J appenders
	 * @return Boolean true if log is saved in Log4J appenders
	 * @deprecated Use toLogger() instead
	 */
	@Deprecated
	public final boolean toLog4j()
	{
		AppLog.deprecation(getClass(), "toLog4j", "toLogger", false);
		return toLogger();
	}
	
	/**
	 * Constructor
	 * @param id Event ID
	 * @param code Event code
	 * @param type Event type
	 * @param level Event log level
	 * @param canal Event log canals
	 * @param labels Event label translations
	 * @param enabled Event log enabled
	 * @param depth Event log depth
	 */
	public AppLogEvent(String id, String code, char type, char level, char[] canal, Map<String, String> labels, boolean enabled, int depth)
	{
		m_id = id;
		m_code = code;
		m_type = type;
		m_level = level;
		// The map is kept by reference, not copied, so later setDisplay calls write into the
		// caller's map. A non-null map that is not a HashMap throws ClassCastException here.
		m_labels = labels!=null?(HashMap<String, String>)labels:new HashMap<String, String>();
		// A null canal array enables no channel, and unknown codes are ignored. CANAL_LOG4J has
		// the same value as CANAL_LOGGER, so it also turns on the logger channel.
		for(int i=0; canal!=null && i<canal.length; i++)
			switch(canal[i])
			{
			case CANAL_DB:
				m_toDB = true;
				break;
			case CANAL_LOGGER:
				m_toLogger = true;
				break;
            default:
				break;
			}
		m_enabled = enabled;
		// The depth is stored without any check, so any int is accepted and then classified by its
		// sign.
		setDepth(depth);
	}
	
	/**
	 * Get the Event ID
	 * @return string Event ID
	 */
	public String getId()
	{
		return m_id;
	}
	
	/**
	 * Get Event code
	 * @return string Event code
	 */
	public String getCode()
	{
		return m_code;
	}
	
	/**
	 * Get event type (see {@link #TYPE_MESSAGE}, {@link #TYPE_SESSION} and {@link #TYPE_DOCUMENT})
	 * @return char Event type
	 */
	public char getType()
	{
		return m_type;
	}
	
	/**
	 * Get event level (see {@link #LEVEL_DEBUG}, {@link #LEVEL_INFO}, {@link #LEVEL_WARN}, {@link #LEVEL_ERROR} and {@link #LEVEL_FATAL})
	 * @return char Event level
	 */
	public char getLevel()
	{
		return m_level;
	}
	/**
	 * Set the log level
	 * @param level Log level
	 */
	public void setLevel(char level)
	{
		m_level = level;
	}
	
	/**
	 * Check if the event is enabled
	 * @return boolean True if the event is enabled
	 */
	public boolean isEnabled()
	{
		return m_enabled;
	}
	
	/**
	 * Set the log enabled
	 * @param enabled Get log enabled
	 */
	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}
	
	/**
	 * Get the event log depth
	 * @return integer Event log depth (see {@link #DEPTH_NONE} and {@link #DEPTH_UNLIMITED})
	 */
	public int getDepth()
	{
		return m_depth;
	}
	
	/**
	 * Set the log depth
	 * @param depth Get log depth
	 */
	public void setDepth(int depth)
	{
		m_depth = depth;
	}
	
	/**
	 * Check if the event depth is limited in days
	 * @return boolean True if the event depth is limited in days
	 */
	public boolean isLimitedByDays()
	{
		// The DEPTH_UNLIMITED test can never match here, since a value at or below -1 is never
		// Integer.MAX_VALUE.
		return m_depth != DEPTH_UNLIMITED && m_depth <= DEPTH_DAYS; 
	}
	
	/**
	 * Check if the event depth is limited by a number of message
	 * @return boolean True if the event depth is limited by a number of message
	 */
	public boolean isLimitedbyCount()
	{
		// Every positive depth except Integer.MAX_VALUE counts, so a depth of 1 keeps a single
		// message.
		return m_depth != DEPTH_UNLIMITED && m_depth >= DEPTH_COUNT; 
	}
	/**
	 * Check if the event depth is not limited
	 * @return boolean True if the event depth is not limited
	 */
	public boolean isUnlimited()
	{
		return m_depth == DEPTH_UNLIMITED; 
	}
	
	/**
	 * Get a label translation
	 * @param lang Language code
	 * @param params Parameters with which to replace the standardized words in the label
	 * @return string Label translation
	 */
	public String getDisplay(String lang, String params[])
	{
		String text = null;
		// If the requested language has no label, or lang is null, the "ANY" entry is used
		// instead.
		if(lang != null)
			text = m_labels.get(lang);
		if(text == null)
			text = m_labels.get("ANY");
		return Tool.replaceParams(text, params);
	}
	/**
	 * @see com.lanvono.util.AppLogEvent#getDisplay(String lang, String params[])
	 * @param lang Language code
	 * @param params Parameters with which to replace the standardized words in the label
	 * @return string Label translation
	 */
	public String getLabel(String lang, String params[])
	{
		return getDisplay(lang, params);
	}
	
	/**
	 * Set a label translation
	 * @param lang Language code
	 * @param text Label translation
	 */
	public void setDisplay(String lang, String text)
	{
		// Null language or null text is ignored, so this cannot remove a label.
		if(lang == null || text == null)
			return;
		m_labels.put(lang, text);
	}
	/**
	 * @see com.lanvono.util.AppLogEvent#setDisplay(String lang, String text)
	 * @param lang Language code
	 * @param text Label translation
	 */
	public void setLabel(String lang, String text)
	{
		setDisplay(lang, text);
	}
	
	public JSONObject toJSONObject()
	{
		// Only id, code, type and level are exported; labels, depth, channels and the enabled flag
		// are left out. org.json drops a key whose value is null, so a null id or code is absent
		// from the output.
		return new JSONObject()
			.put("id", m_id)
			.put("code", m_code)
			.put("type", String.valueOf(m_type))
			.put("level", String.valueOf(m_level))
			;
	}
	
	@Override
	public String toString()
	{
		return toJSONObject().toString();
	}
}
