package com.lanvono.util;

import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.JSONTool;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Messages handler events 
 */
public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Data map
	 */
	private HashMap<String, Object> m_data = new HashMap<>();
	
	/**
	 * Get an object
	 * @param key the object's key
	 * @return the object value (null if key is null or absent)
	 */
	public Object get(String key) { return key==null ? null : m_data.get(key); }
	
	/**
	 * Put an object
	 * @param key the object's key
	 * @param value the object value
	 */
	public void put(String key, Object value)
	{
		// Null keys and null values are dropped silently. Putting null therefore never clears a
		// value, and an earlier value under the same key stays.
		if(key!=null && value!=null)
			m_data.put(key, value);
	}
	
	/**
	 * Generic OK status
	 */
	public final static char OK = '0';
	
	/**
	 * Generic level (TEXT)
	 */
	public final static String TEXT = "TEXT";
	/**
	 * Generic level (INFO)
	 */
	public final static String INFO = "INFO";
	/**
	 * Generic level pour les alertes (WARNING)
	 */
	public final static String WARN = "WARNING";
	/**
	 * Generic level pour les erreurs (ERROR)
	 */
	public final static String ERROR = "ERROR";
	/**
	 * Generic level pour les exceptions non rattrapées et non rattrapables (FATAL)
	 */
	public final static String FATAL = "FATAL";
	/**
	 * Generic level (TEXT)
	 */
	public final static char LEVEL_TEXT = 'T';
	/**
	 * Generic level (INFO)
	 */
	public final static char LEVEL_INFO = 'I';
	/**
	 * Generic level pour les alertes (WARNING)
	 */
	public final static char LEVEL_WARN = 'W';
	/**
	 * Generic level pour les erreurs (ERROR)
	 */
	public final static char LEVEL_ERROR = 'E';
	/**
	 * Generic level pour les exceptions non rattrapées et non rattrapables (FATAL)
	 */
	public final static char LEVEL_FATAL = 'F';
	
	/**
	 * State
	 */
	private char m_level = OK;
		
	/**
	 * Liste des info cumulées dans le process
	 */
	private List<String> m_infoCode = null;
	/**
	 * Liste des alerte (warning) cumulées dans le process
	 */
	private List<String> m_warnCode = null;
	/**
	 * Liste des erreur cumulées dans le process
	 */
	private List<String> m_errorCode = null;
	/**
	 * Liste des erreur fatal cumulées dans le process
	 */
	private List<String> m_fatalCode = null;
	
	/**
	 * Raise a message
	 * @param msg message
	 * @return true if a blocking error
	 */
	public boolean raiseMessage(String msg)
	{
		// The TEXT level has no case, so a text message is not stored and the call returns false.
		// A null message counts as an error, and null is added to the error list.
		char level = getLevel(msg);
		switch(level)
		{
			case LEVEL_ERROR: raiseError(msg); break;
			case LEVEL_INFO: raiseInfo(msg); break;
			case LEVEL_WARN: raiseWarning(msg); break;
			case LEVEL_FATAL: raiseFatal(msg); break;
		}
		return level==LEVEL_ERROR || level==LEVEL_FATAL;
	}
	
	/**
	 * Add an info message
	 * @param msg message
	 */
	public void raiseInfo(String msg)
	{
		// The level only ever rises: OK, INFO, WARNING, ERROR, FATAL. An info never lowers a state
		// already at WARNING or above.
		if(m_level==OK) m_level = LEVEL_INFO;
		if(m_infoCode==null) m_infoCode = new ArrayList<>();
		// Single raises skip a message already in the list, so each list holds distinct entries.
		if(!m_infoCode.contains(msg)) m_infoCode.add(msg);
	}
	
	/**
	 * Add a warning message
	 * @param msg message
	 */
	public void raiseWarning(String msg)
	{
		// On ne peut pas downgrader l'état de ERROR à WARN, mais on upgrade à partir de INFO si besoin
		if(m_level==OK || m_level==LEVEL_INFO) m_level = LEVEL_WARN;
		if(m_warnCode==null) m_warnCode = new ArrayList<>();
		if(!m_warnCode.contains(msg)) m_warnCode.add(msg);
	}

    /**
     * Add warning exception
     * @param e Exception
     */
    public void raiseWarning(Exception e)
    {
        raiseWarning(ExceptionUtils.getStackTrace(e));
    }
	
	/**
	 * Add an error message
	 * @param msg message
	 */
	public void raiseError(String msg)
	{
		// On ne peut pas downgrader l'état de FATAL à ERROR, mais on upgrade à partir de INFO, WARN ou OK si besoin
		if(m_level!=LEVEL_FATAL) m_level = LEVEL_ERROR;
		if(m_errorCode==null) m_errorCode = new ArrayList<>();
		if(!m_errorCode.contains(msg)) m_errorCode.add(msg);
	}

    /**
     * Add error exception
     * @param e Exception
     */
    public void raiseError(Exception e)
    {
        raiseError(ExceptionUtils.getStackTrace(e));
    }

	/**
	 * Add a fatal message
	 * @param msg message
	 */
	public void raiseFatal(String msg)
	{
		// FATAL is the highest level and is set unconditionally.
		m_level = LEVEL_FATAL;
		if(m_fatalCode==null)
			m_fatalCode = new ArrayList<>();
		if(!m_fatalCode.contains(msg)) m_fatalCode.add(msg);
	}
	
    /**
     * Add fatal exception
     * @param e Exception
     */
    public void raiseFatal(Exception e)
    {
        raiseFatal(ExceptionUtils.getStackTrace(e));
    }
	
	/**
	 * Raise info list
	 * @param msgs messages
	 */
	public void raiseInfos(List<String> msgs)
	{
		if(m_level==OK) m_level = LEVEL_INFO;
		// List raises neither check duplicates nor copy. The first list passed becomes the stored
		// list, and later raises append into it, which changes the caller's list as well.
		if(m_infoCode==null)
			m_infoCode = msgs;
		else
			m_infoCode.addAll(msgs);
	}
	
	/**
	 * Raise warning list
	 * @param msgs messages
	 */
	public void raiseWarnings(List<String> msgs)
	{
		// On ne peut pas downgrader l'état de ERROR à WARN, mais on upgrade à partir de INFO si besoin
		if(m_level==OK || m_level==LEVEL_INFO) m_level = LEVEL_WARN;
		if(m_warnCode==null)
			m_warnCode = msgs;
		else
			m_warnCode.addAll(msgs);
	}
	
	/**
	 * Raise error list
	 * @param msgs messages
	 */
	public void raiseErrors(List<String> msgs)
	{
		// On ne peut pas downgrader l'état de FATAL à ERROR, mais on upgrade à partir de INFO, WARN ou OK si besoin
		if(m_level!=LEVEL_FATAL) m_level = LEVEL_ERROR;
		if(m_errorCode==null)
			m_errorCode = msgs;
		else
			m_errorCode.addAll(msgs);
	}

	/**
	 * Raise fatal list
	 * @param msgs messages
	 */
	public void raiseFatals(List<String> msgs)
	{
		m_level = LEVEL_FATAL;
		if(m_fatalCode==null)
			m_fatalCode = msgs;
		else
			m_fatalCode.addAll(msgs);
	}
	
	/**
	 * Is it ok
	 * @return true if ok
	 */
	public boolean isOk()
	{
		// INFO and WARNING still count as OK; only ERROR and FATAL fail.
		return !(m_level==LEVEL_ERROR || m_level==LEVEL_FATAL);
	}
	
	/**
	 * Get the status
	 * @return status
	 */
	public char getStatus()
	{
		return m_level;
	}
	
	/**
	 * Get list of infos
	 * @return list of infos
	 */
	public List<String> getInfos()
	{
		return m_infoCode;
	}

	/**
	 * Get list of warnings
	 * @return list of warnings
	 */
	public List<String> getWarnings()
	{
		return m_warnCode;
	}
	
	/**
	 * Get list of errors
	 * @return list of errors
	 */
	public List<String> getErrors()
	{
		return m_errorCode;
	}

	/**
	 * Get list of fatal messages
	 * @return list of fatal messages
	 */
	public List<String> getFatals()
	{
		return m_fatalCode;
	}
	
	/**
	 * Get info message
	 * @return first info message
	 */
	public String getInfo()
	{
		// Assumes a non-null list has at least one entry. Single raises guarantee that, but list
		// raises store whatever list they are given.
		return m_infoCode!=null ? m_infoCode.get(0) : null;
	}

	/**
	 * Get warning message
	 * @return first warning message
	 */
	public String getWarning()
	{
		return m_warnCode!=null ? m_warnCode.get(0) : null;
	}
	
	/**
	 * Get error message
	 * @return first fatal or error message
	 */
	public String getError()
	{
		// A fatal message takes precedence over an ordinary error.
		return m_fatalCode!=null ? m_fatalCode.get(0) : (m_errorCode!=null ? m_errorCode.get(0) : null);
	}

	/**
	 * Get fatal message
	 * @return first fatal message
	 */
	public String getFatal()
	{
		return m_fatalCode!=null ? m_fatalCode.get(0) : null;
	}
	
	/**
	 * Get all messages (if any)
	 * @return all messages (fatal, error, warning, info) or null if none
	 */
	public List<String> getAllMessages()
	{
		List<String> all = new ArrayList<>();
		if(m_fatalCode!=null) all.addAll(m_fatalCode);
		if(m_errorCode!=null) all.addAll(m_errorCode);
		if(m_warnCode!=null) all.addAll(m_warnCode);
		if(m_infoCode!=null) all.addAll(m_infoCode);
		// Ordered by severity, most severe first. Returns null rather than an empty list when
		// nothing was raised.
		return all.isEmpty() ? null : all;
	}
	
	/**
	 * Get all errors (if any)
	 * @return all messages messages (fatal + errors)
	 */
	public String getFullErrors()
	{
		// Errors come before fatals, all joined with ';'. Errors [a, b] and fatals [f] give
		// "a;b;f"; nothing raised gives an empty string.
		StringBuilder message = new StringBuilder();
		if(m_errorCode!=null)
			for(int i=0; i<m_errorCode.size(); i++)
				message.append(((i==0?"":";")+m_errorCode.get(i)));

		if(m_fatalCode!=null)
			for(int i=0; i<m_fatalCode.size(); i++)
				message.append((message.length()==0?"":";")+m_fatalCode.get(i));
		
		return message.toString();
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'erreur
	 * @param msg message
	 * @return message formaté
	 */
	public static String formatSimpleText(String msg)
	{
		return formatEvent(msg, null, TEXT, null);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'erreur
	 * @param msg message
	 * @return message formaté
	 */
	public static String formatSimpleInfo(String msg)
	{
		return formatEvent(msg, null, INFO, null);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'info
	 * @param code code message
	 * @param msg complément de log (optionnel)
	 * @param input champ saisie concerné (optionnel)
	 * @return message formaté
	 */
	public static String formatInfo(String code, String msg, String input)
	{
		return formatEvent(code, msg, INFO, input);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'alerte
	 * @param msg message
	 * @return messgae formaté
	 */
	public static String formatSimpleWarning(String msg)
	{
		return formatEvent(msg, null, WARN, null);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'alerte
	 * @param code code message
	 * @param msg complément de log (optionnel)
	 * @param input champ saisie concerné (optionnel)
	 * @return message formaté
	 */
	public static String formatWarning(String code, String msg, String input)
	{
		return formatEvent(code, msg, WARN, input);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'erreur
	 * @param msg message
	 * @return message formaté
	 */
	public static String formatSimpleError(String msg)
	{
		return formatEvent(msg, null, ERROR, null);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'erreur
	 * @param code code message
	 * @param msg complément de log (optionnel)
	 * @param input champ saisie concerné (optionnel)
	 * @return message formaté
	 */
	public static String formatError(String code, String msg, String input)
	{
		return formatEvent(code, msg, ERROR, input);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'exception
	 * @param msg message
	 * @return message formaté
	 */
	public static String formatSimpleFatal(String msg)
	{
		return formatEvent(msg, null, FATAL, null);
	}
	
	/**
	 * <B>Formatage du message (à utiliser absolument)</B><BR/>
	 * Cette méthode met en forme les messages d'exception
	 * @param code code message
	 * @param msg complément de log (optionnel)
	 * @param input champ saisie concerné (optionnel)
	 * @return message formaté
	 */
	public static String formatFatal(String code, String msg, String input)
	{
		return formatEvent(code, msg, FATAL, input);
	}
	
	/**
	 * Formatage du message
	 * @param code code message
	 * @param msg complément de log (optionnel)
	 * @param level niveau de gravité
	 * @param input champ saisie concerné (optionnel)
	 * @return message formaté
	 */
	public static String formatEvent(String code, String msg, String level, String input)
	{
		return formatEventWithParams(code, msg, level, input, null);
	}

	/**
	 * Formatage du message avec des paramètres supplémentaires
	 * @param code code message
	 * @param msg complément de log (optionnel)
	 * @param level niveau de gravité
	 * @param input champ saisie concerné (optionnel)
	 * @param params paramètres supplémentaires (optionnel)
	 * @return message formaté
	 */
	public static String formatEventWithParams(String code, String msg, String level, String input,
			HashMap<String, String> params)
	{
		String paramsText = "";
		// Parameters are appended in HashMap iteration order, not insertion order.
		if(params != null && !params.isEmpty()) {
			Collection<String> keys = params.keySet();
			for(String key : keys) {
				paramsText += "#"+key+":"+params.get(key);
			}
		}
		// The layout is code[:msg][#level][#input][#key:value...]. Code ERR_X, msg detail, level
		// ERROR, input fld and params {k=v} give "ERR_X:detail#ERROR#fld#k:v". Absent parts leave
		// no placeholder, so later parts move to lower positions.
		return (code!=null ? code : "") + (msg!=null ? ":" + msg : "") + (level!=null ? "#" + level : "") + (input!=null ? "#" + input : "") + paramsText;
	}

	/**
	 * Récupère les paramètres supplémentaires dans un message formaté
	 * @param msg message formaté
	 * @return paramètres supplémentaires (null si absent du message)
	 */
	public static HashMap<String, String> getParams(String msg) {
		if(msg != null) {
			String[] parts = msg.split("#");

			// pas de params
			if(parts.length <= 3)
				return null;

			HashMap<String, String> params = new HashMap<>();
			// Parameters are read from the fourth '#'-separated part on, after code[:msg], level
			// and input. In "ERR_X:detail#ERROR#fld#k:v" that is "k:v". A message without an input
			// part, or with '#' inside code or msg, moves parameters out of this range.
			for(int i = 3; i < parts.length; i++) {
				int sep = parts[i].indexOf((int)':');
				// Parts without ':' are skipped, and the value keeps everything after the first
				// ':'.
				if(sep != -1) {
					params.put(parts[i].substring(0, sep), parts[i].substring(sep+1));
				}
			}

			// Returns null, not an empty map, when no part held a key:value pair.
			return params.size() > 0 ? params : null;
		}
		else
			return null;
	}

	/**
	 * Lit le code du message
	 * @param msg message
	 * @return code
	 */
	public static String getCode(String msg)
	{
		if(msg==null) return null;
		// A TEXT message keeps everything before its last '#', colons included, because its text
		// sits in the code slot: "hello#TEXT" gives "hello".
		if(msg.endsWith("#"+TEXT))
			return msg.substring(0,msg.lastIndexOf('#'));
		int i = msg.indexOf('#');
		// Cuts at the first '#' and then at the first ':', but a separator with nothing after it
		// is kept. "ERR_X:detail#ERROR#fld" gives "ERR_X", while "ERR_X:" stays "ERR_X:".
		if(i>=0 && msg.length()>i+1) msg = msg.substring(0,i);
		i = msg.indexOf(':');
		if(i>=0 && msg.length()>i+1) msg = msg.substring(0,i);
		return msg;
	}

	/**
	 * Recupere le log associe au message
	 * @param obj objet origine de l'erreur
	 * @param msg message
	 * @return message additionnel
	 */
	@Deprecated
	public static String getAdditionalMessage(ObjectDB obj, String msg)
	{
		return getAdditionalMessage(msg);
	}

	/**
	 * Recupere le log associe au message
	 * @param msg message
	 * @return message additionnel
	 */
	public static String getAdditionalMessage(String msg)
	{
		if(msg==null) return null;
		int i = msg.indexOf('#');
		if(i>=0 && msg.length()>i+1) msg = msg.substring(0,i);
		i = msg.indexOf(':');
		// Returns the text after the first ':' of the part before '#': "ERR_X:detail#ERROR#fld"
		// gives "detail". Null when there is no ':' or nothing follows it.
		if(i>=0 && msg.length()>i+1) return msg.substring(i+1);
		return null;
	}

	/**
	 * Lit le niveau d'erreur
	 * @param msg message
	 * @return niveau
	 */
	public static char getLevel(String msg)
	{
		// Markers are searched anywhere in the string, in this order. TEXT therefore wins over
		// ERROR, and a "#ERROR" inside the msg text wins over the real level. Null, or no marker
		// at all, counts as an error.
		if(msg==null) return LEVEL_ERROR;
		if(msg.indexOf("#"+TEXT)>-1) return LEVEL_TEXT;
		if(msg.indexOf("#"+ERROR)>-1) return LEVEL_ERROR;
		if(msg.indexOf("#"+WARN)>-1) return LEVEL_WARN;
		if(msg.indexOf("#"+INFO)>-1) return LEVEL_INFO;
		if(msg.indexOf("#"+FATAL)>-1) return LEVEL_FATAL;
		return LEVEL_ERROR;
	}
	
	/**
	 * Différencie une simple info/warning d'une erreur
	 * @param msg message
	 * @return true si c'est une erreur
	 */
	public static boolean isError(String msg)
	{
		// An empty or null message is not an error here, although getLevel treats null as one.
		if(Tool.isEmpty(msg)) return false;
		char level = getLevel(msg);
		return level==LEVEL_ERROR || level==LEVEL_FATAL;
	}
	
	/** 
	 * Différencie une info/warning d'une alerte
	 * @param msg message
	 * @return true si ce n'est pas une info
	 */
	public static boolean isWarning(String msg)
	{
		if(Tool.isEmpty(msg)) return false;
		char level = getLevel(msg);
		return level==LEVEL_WARN;
	}
	
	/**
	 * Récupère la liste des erreurs
	 * @param msg liste des messages mixant info, warning et erreur
	 * @return liste des erreurs
	 */
	public static List<String> getErrors(List<String> msg)
	{
		List<String> err = new ArrayList<>();
		for(int i=0; msg!=null && i<msg.size(); i++)
		{
			String r = msg.get(i);
			if(isError(r)) err.add(r);
		}
		// Returns null instead of an empty list when no error is found.
		return !err.isEmpty() ? err : null;
	}
	
	/**
	 * Convertit un niveau d'erreur en chaine
	 * @param level level de log
	 * @return niveau
	 */
	public static String getLevel(char level)
	{
		if(level==LEVEL_TEXT) return TEXT;
		if(level==LEVEL_ERROR) return ERROR;
		if(level==LEVEL_WARN) return WARN;
		if(level==LEVEL_INFO) return INFO;
		if(level==LEVEL_FATAL) return FATAL;
		// Any other char, OK included, maps to an empty string.
		return "";
	}
	
	/**
	 * Récupère le champ à partir du nom donné
	 * @param obj objet associé à l'erreur
	 * @param msg idmessage
	 * @return input associé au champ (null si pas géré et si vide)
	 */
	@Deprecated
	public final static ObjectField getInput(ObjectDB obj, String msg)
	{
		AppLog.deprecation(Message.class, "getInput", "getField", false);
		return getField(obj, msg);
	}

	/**
	 * Récupère le champ à partir du nom donné
	 * @param obj objet associé à l'erreur
	 * @param msg idmessage
	 * @return champ associé (null si pas géré et si vide)
	 */
	public static ObjectField getField(ObjectDB obj, String msg)
	{
		if(msg==null || obj==null) return null;
		// Format typique dans une erreur = 'OBJECT_FILED_VALIDATION_MESSAGE#TEXT#NAME_TO_SEARCH'
		int deb = StringUtils.ordinalIndexOf(msg,"#",2);
		int fin = StringUtils.ordinalIndexOf(msg,"#",3);
		// Fewer than two '#', or nothing after the second, yields null. The name sits between the
		// second and third '#', which is the input part, or runs to the end when there is no
		// third: "ERR_X:detail#ERROR#fld#k:v" gives "fld".
		if(deb<0) return null;
		if(deb>=msg.length()-1) return null;
		return obj.getField(fin>0 ? msg.substring(deb+1,fin) : msg.substring(deb+1), false);
	}	

	
	/**
	 * Set an optional result log
	 * @param log results log
	 */
	public void setResultLog(String log)
	{
		// Goes through put, so a null log is ignored and any earlier log stays in place.
		put("LOG", log);
	}
	
	/**
	 * Get an optional result log (if any) as a string
	 * Attempt to get an existing log data, if any.
	 * Else get the messages as the result, if any.
	 * @return the resulting log
	 */
	public String getResultLog()
	{
		// The cast requires that whatever was stored under LOG is a String, although put is public
		// and accepts any value.
		String log = (String)get("LOG");
		// Without a stored log, all messages are joined in severity order, each followed by a
		// newline.
		if(Tool.isEmpty(log))
		{
			// Reformate les messages
			log = "";
			List<String> msg = getAllMessages();
			for(int i=0; msg!=null && i<msg.size(); i++)
				log += (msg.get(i)+"\n");
		}
		return log==null ? "" : log;
	}

	/**
	 * Set the log of the adapter applied before an import
	 * @param log adapter log
	 */
	public void setAdapterLog(String log)
	{
		put("ADAPTER_LOG", log);
	}

	/**
	 * Get the log of the adapter applied before an import
	 * @return the adapter log, empty if no adapter was applied
	 */
	public String getAdapterLog()
	{
		String log = (String)get("ADAPTER_LOG");
		return log==null ? "" : log;
	}
	
	/**
	 * Set an optional FlowXML result
	 * @param xml FlowXML object
	 */
	public void setResultXML(FlowXML xml)
	{
		put("XML", xml);
	}
	
	/**
	 * Get an optional result as a FlowXML object
	 * @return the resulting FlowXML object
	 */
	public FlowXML getResultXML()
	{
		return (FlowXML)get("XML");
	}
	
	/**
	 * Set an optional ZIP result
	 * @param zip ZIP file
	 */
	public void setResultZIP(File zip)
	{
		put("ZIP", zip);
	}
	
	/**
	 * Get an optional result as a ZIP File object
	 * @return the resulting ZIP File object
	 */
	public File getResultZIP()
	{
		return (File)get("ZIP");
	}
	
	/**
	 * Set an optional file result
	 * @param path result file path
	 */
	public void setResultFile(String path)
	{
		put("FILE", path);
	}
	
	/**
	 * Get an optional result as a file path
	 * @return the resulting file path
	 */
	public String getResultFile()
	{
		return (String)get("FILE");
	}
	
	/**
	 * Set an optional result data (if any data is expected)
	 * @param data the resulting data string
	 */
	public void setResultData(String data)
	{
		put("RESULT", data);
	}
	
	/**
	 * Get an optional result as a data string
	 * @return the resulting data string
	 */
	public String getResultData()
	{
		return (String)get("RESULT");
	}
	
	/**
	 * Add a message
	 * @param msgs messages object to concat to
	 * @param msg message to add
	 * @return message list (created if none to add an message to)
	 */
	public static List<String> concat(List<String> msgs, String msg)
	{
		// Returns null only when there is no list and nothing to add. An empty msg is never added.
		if(msgs==null && Tool.isEmpty(msg))
			return null;
		if(msgs==null)
			msgs = new ArrayList<>();
		if(!Tool.isEmpty(msg))
			msgs.add(msg);
		return msgs;
	}
	
	/**
	 * Concat messages object
	 * @param msgs1 first object
	 * @param msgs2 second object
	 * @return concatenated messages or one of the objects if not both of them are defined or concatenated arrays if both are defined
	 */
	public static List<String> concat(List<String> msgs1, List<String> msgs2)
	{
		if(msgs1 == null && msgs2 == null)
			return null;
		// msgs1 is changed in place and returned; a new list is made only when msgs1 is null.
		List<String> msgs = msgs1 == null ? new ArrayList<>() : msgs1;
		if(msgs2 != null)
			msgs.addAll(msgs2);
		return msgs;
	}

	/**
	 * Get error message human readable display label
	 * @param grant Grant instance
	 * @param msg message
	 * @return human readable display
	 */
	public static String getDisplay(Grant grant, String msg)
	{
		String display = grant.T(getCode(msg));
		// Passing null selects the deprecated overload, which gives the same result as
		// getAdditionalMessage(msg).
		String additional = getAdditionalMessage(null, msg);
		if(!Tool.isEmpty(additional))
			display += (": "+additional);
		return display;				
	}
	
	/**
	 * Get message label
	 * @param grant Grant instance
	 * @param msg message
	 * @return label
	 */
	public static String getLabel(Grant grant, String msg)
	{
		return getDisplay(grant, msg);
	}

	/**
	 * Get the supervision transaction Id, if any
	 * @return The supervision transaction Id, or null if none
	 */
	public String getSupervisionId()
	{
		return (String)get("xsp_id");
	}

	/**
	 * Render as JSON
	 * @param g Grant instance
	 * @param msg message
	 * @param obj associated object
	 * @return JSON string
	 */
	public String toJSON(Grant g, String msg, ObjectDB obj)
	{
		return JSONTool.messageToJson(g, msg, obj);
	}
	
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("Status: " + (isOk() ? "OK" : ("KO (" + getError() + ")")));
		String log = getResultLog();
		if(!Tool.isEmpty(log))
			str.append("\nLog: " + log.length() + " bytes");
		String data = getResultData();
		if(!Tool.isEmpty(data))
			str.append("\nData: " + data.length() + " bytes");
		FlowXML resultXML = getResultXML();
		String xml = resultXML!=null ? resultXML.toString() : null;
		if(!Tool.isEmpty(xml))
			str.append("\nXML data: " + xml.length() + " bytes");
		File zip = getResultZIP();
		if(zip!=null)
			str.append("\nZIP file: " + zip.getAbsolutePath() + " " + Math.ceil((double)zip.length()/1024.0) + "Kb");
		return str.toString();
	}
}
