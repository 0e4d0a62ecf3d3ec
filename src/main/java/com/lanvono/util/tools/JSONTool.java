package com.lanvono.util.tools;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Resource;
import com.lanvono.util.Tool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Data;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.objects.System.User;
import com.lanvono.util.Action;
import com.lanvono.util.Agenda;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Datamap;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.EnumItem;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.FieldArea;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.Globals;
import com.lanvono.util.Link;
import com.lanvono.util.LinkDatamap;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectCtxHelp;
import com.lanvono.util.ObjectData;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.ObjectFieldSearch;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.Preference;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Shortcut;
import com.lanvono.util.SocialPost;
import com.lanvono.util.TreeView;
import com.lanvono.util.UndoRedoPool;
import com.lanvono.util.View;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.TagXML;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ObjectView;
import com.lanvono.webapp.ProcessForm;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * JSON building helpers for arrays, declarations, responses, errors and
 * message or resource conversion.
 */
public class JSONTool {
	/**
	 * Replacement for dots in field names
	 */
	@Deprecated
	public static final String JSON_DOT_REPLACEMENT = "__";

	/**
	 * Empty JSON object representation
	 */
	public static final String EMPTY_JSON_OBJECT = "{}";

	/**
	 * Empty JSON array representation
	 */
	public static final String EMPTY_JSON_ARRAY = "[]";
	
	/**
	 * Fatal error level
	 */
	public static final int ERRLEVEL_FATAL = 1;
	
	/**
	 * Error level
	 */
	public static final int ERRLEVEL_ERROR = 2;
	
	/**
	 * Warning level
	 */
	public static final int ERRLEVEL_WARNING = 3;
	
	/**
	 * Build a JSON array from an object array
	 * @param contents Objects
	 * @return JSON notation
	 */
	public static String jsonArray(Object[] contents) {
		// Elements are appended with toString() and are not quoted or escaped, so each one must
		// already be JSON notation. A null element is written as null, and a null array throws.
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < contents.length; i++) {
			if (i > 0) sb.append(",");
			// Strings in the array come out bare: "a" and "b" give [a,b], not ["a","b"]. Use
			// jsonStringArray for quoted output.
			sb.append(contents[i]);
		}
		return sb.append("]").toString();
	}
	
	/**
	 * Build a JSON array from an double array
	 * @param vals Values
	 * @return JSON notation
	 */
	public static String jsonArray(double[] vals) {
		StringBuilder tmp = new StringBuilder("[");
		for (int i = 0; i < vals.length; i++) {
			if (i > 0) tmp.append(",");
			tmp.append(vals[i]);
		}
		return tmp.append("]").toString();
	}
	
	/**
	 * Build a JSON array from an Double array (can be null)
	 * @param vals Values
	 * @return JSON notation
	 */
	public static String jsonArray(Double[] vals) {
		StringBuilder tmp = new StringBuilder("[");
		for (int i = 0; i < vals.length; i++) {
			if (i > 0) tmp.append(",");
			// A null element becomes JSON null, and any other value is written as its primitive
			// double.
			tmp.append(vals[i] != null ? vals[i].doubleValue() : "null");
		}
		return tmp.append("]").toString();
	}
	
	/**
	 * Build a JSON array from a list
	 * @param contents Objects
	 * @return JSON notation
	 */
	public static String jsonArray(List<?> contents) {
		// Like the array version, elements are inserted raw, with null elements written as null. A
		// null list throws.
		StringBuilder tmp = new StringBuilder("[");
		for (int i=0; i<contents.size(); i++) {
			if (i > 0) tmp.append(",");
			tmp.append(contents.get(i));
		}
		return tmp.append("]").toString();
	}
	/**
	 * Convert a Java string into a JSON string
	 * (escaping any double quotes and backslashes)
	 * @param str Input string
	 * @return JSON notation
	 */
	public static String jsonString(Object str) {
		// Backslashes must be doubled first, or the backslashes added before quotes would be
		// doubled again. For example, a"b\c becomes a\"b\\c. Carriage returns are dropped, line
		// feeds become \n and tabs become \t. A null input gives an empty string, not null, and no
		// surrounding quotes are added.
		return str == null ? "" : str.toString()
									.replaceAll("[\\\\]", "\\\\\\\\")
									.replaceAll("\"", "\\\\\"")
									.replaceAll("[\r]", "")
									.replaceAll("[\n]", "\\\\n")
									// Escape tabulations
									.replaceAll("[\t]", "\\\\t");
	}
	
	/**
	 * Convert a Java array of string into a JSON array of strings
	 * @param strs Input
	 * @return JSON notation
	 */
	public static String jsonStringArray(Object[] strs) {
		// A null array gives [] rather than throwing. Null elements become null, and all others
		// are quoted and escaped, so { "x", null } gives ["x",null].
		StringBuilder tmp = new StringBuilder("[");
		for (int i = 0; strs != null && i < strs.length; i++) {
			if (i > 0) tmp.append(",");
			Object str = strs[i];
			if (str == null)
				tmp.append("null");
			else
				tmp.append("\"").append(jsonString(str)).append("\"");
		}
		return tmp.append("]").toString();
	}

	/**
	 * Convert a Java list of objects in a JSON array of strings
	 * @param contents Input
	 * @return JSON notation
	 */
	public static String jsonStringArray(List<?> contents) {
		// Unlike the array overload, a null list throws here.
		return jsonStringArray(contents.toArray());
	}

	/**
	 * Convert a field value into a JSON property assignment
	 * @param f Field
	 * @return JSON notation
	 */
	public static String jsonDeclaration(ObjectField f) {
		return jsonDeclaration(f, f.getValue());
	}
	
	/**
	 * Convert a field with value into a JSON property assignment
	 * @param f Field
	 * @param value Value
	 * @return JSON notation
	 */
	public static String jsonDeclaration(ObjectField f, Object value) {
		if (value == null)
			value = "null"; 
		// Dots in the field input name become "__", so "a.b" is written as "a__b". The value is
		// inserted as is and must already be JSON notation, with null written as null.
		return "\"" + f.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT) + "\":" + value.toString();
	}

	/**
	 * Convert a property name/object pair into a JSON property assignment
	 * @param name String
	 * @param content Object
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, Object content) {
		if (content == null)
			content = "null"; 
		// Neither the name nor the content is escaped, so the content must be JSON notation. A
		// null content becomes the JSON null literal.
		return "\"" + name + "\":" + content.toString();
	}
	
	/**
	 * Convert a property name/boolean pair into a JSON property assignment
	 * @param name String
	 * @param content Boolean
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, boolean content) {
		return "\"" + name + "\":" + content;
	}
	
	/**
	 * Convert a property name/boolean pair into a JSON property assignment (null is false)
	 * @param name String
	 * @param content Boolean
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, Boolean content) {
		// A null Boolean is written as false rather than null.
		if (content == null) {
			content = Boolean.FALSE;
		}
		return jsonDeclaration(name, content.booleanValue());
	}
	
	/**
	 * Convert a property name/integer pair into a JSON property assignment
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, int content) {
		return "\"" + name + "\":" + content;
	}
	
	/**
	 * Convert a property name/integer pair into a JSON property assignment (null is 0)
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, Integer content) {
		// A null Integer is written as 0 rather than null, and the Long, Float and Double
		// overloads below do the same.
		if (content == null) {
			content = Integer.valueOf(0);
		}
		return jsonDeclaration(name, content.intValue());
	}

	/**
	 * Convert a property name/long pair into a JSON property assignment
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, long content) {
		return "\"" + name + "\":" + content;
	}

	/**
	 * Convert a property name/long pair into a JSON property assignment (null is 0)
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, Long content) {
		if (content == null) {
			content = Long.valueOf(0L);
		}
		return jsonDeclaration(name, content.longValue());
	}

	/**
	 * Convert a property name/float pair into a JSON property assignment
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, float content) {
		return "\"" + name + "\":" + content;
	}

	/**
	 * Convert a property name/float pair into a JSON property assignment (null is 0)
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, Float content) {
		if (content == null) {
			content = Float.valueOf(0.0F);
		}
		return jsonDeclaration(name, content.floatValue());
	}

	/**
	 * Convert a property name/double pair into a JSON property assignment
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, double content) {
		return "\"" + name + "\":" + content;
	}
	
	/**
	 * Convert a property name/double pair into a JSON property assignment (null is 0)
	 * @param name String
	 * @param content Content
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, Double content) {
		if (content == null) {
			content = Double.valueOf(0.0);
		}
		return jsonDeclaration(name, content.doubleValue());
	}

	/**
	 * Convert a property name/string pair into a JSON property assignment enclosed between braces
	 * @param name String
	 * @param content JSON notation of the value
	 * @return JSON notation
	 */
	public static String jsonEnclosedDeclaration(String name, String content) {
		// The content is inserted raw, so it must already be JSON notation. The result is a
		// complete object, such as {"n":[1,2]}.
		return "{\"" + name + "\":" + content +  "}";
	}

	/**
	 * Convert a property name/object array pair into a JSON property assignment
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, String[] contents) {
		// The strings go through jsonArray, so they are inserted unquoted. This suits strings that
		// already hold JSON values.
		return jsonDeclaration(name, jsonArray(contents));
	}
	
	/**
	 * Convert a property name/object array pair into a JSON property assignment
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, int[] contents) {
		// Each number is converted to text and inserted unquoted, so {1,2} gives "n":[1,2].
		String[] c = new String[contents.length];
		for (int i = 0; i < c.length; i++) c[i] = Integer.toString(contents[i]);
		return jsonDeclaration(name, jsonArray(c));
	}
	
	/**
	 * Convert a property name/object array pair into a JSON property assignment
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, long[] contents) {
		String[] c = new String[contents.length];
		for (int i = 0; i < c.length; i++) c[i] = Long.toString(contents[i]);
		return jsonDeclaration(name, jsonArray(c));
	}
	
	/**
	 * Convert a property name/object array pair into a JSON property assignment
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, float[] contents) {
		String[] c = new String[contents.length];
		for (int i = 0; i < c.length; i++) c[i] = Float.toString(contents[i]);
		return jsonDeclaration(name, jsonArray(c));
	}
	
	/**
	 * Convert a property name/object array pair into a JSON property assignment
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, double[] contents) {
		return jsonDeclaration(name, jsonArray(contents));
	}

	/**
	 * Convert a property name/object array pair into a JSON property assignment enclosed between braces
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonEnclosedDeclaration(String name, String[] contents) {
		return jsonEnclosedDeclaration(name, jsonArray(contents));
	}
	
	/**
	 * Convert a property name/object list pair into a JSON property assignment
	 * @param name String
	 * @param contents list
	 * @return JSON notation
	 */
	public static String jsonDeclaration(String name, List<?> contents) {
		return jsonDeclaration(name, jsonArray(contents));
	}

	/**
	 * Convert a property name/object list pair into a JSON property assignment enclosed between braces
	 * @param name String
	 * @param contents list
	 * @return JSON notation
	 */
	public static String jsonEnclosedDeclaration(String name, List<?> contents) {
		return jsonEnclosedDeclaration(name, jsonArray(contents));
	}

	/**
	 * Convert a property name/string pair into a JSON string property assignment
	 * @param name String
	 * @param content Object
	 * @return JSON notation
	 */
	public static String jsonStringDeclaration(String name, Object content) {
		// A null content gives "" rather than null, because jsonString turns null into an empty
		// string.
		return jsonDeclaration(name, "\"" + jsonString(content) + "\"");
	}

	/**
	 * Convert a property name/string pair into a JSON string property assignment enclosed between braces
	 * @param name String
	 * @param content String
	 * @return JSON notation
	 */
	public static String jsonEnclosedStringDeclaration(String name, String content) {
		return jsonEnclosedDeclaration(name, "\"" + jsonString(content) + "\"");
	}

	/**
	 * Convert a property name/string array pair into a JSON string property assignment
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonStringDeclaration(String name, String[] contents) {
		return jsonDeclaration(name, jsonStringArray(contents));
	}

	/**
	 * Convert a property name/string array pair into a JSON string property assignment enclosed between braces
	 * @param name String
	 * @param contents array
	 * @return JSON notation
	 */
	public static String jsonEnclosedStringDeclaration(String name, String[] contents) {
		return jsonEnclosedDeclaration(name, jsonStringArray(contents));
	}
	
	/**
	 * Convert a property name/string list pair into a JSON string property assignment
	 * @param name String
	 * @param contents list
	 * @return JSON notation
	 */
	public static String jsonStringDeclaration(String name, List<?> contents) {
		return jsonDeclaration(name, jsonStringArray(contents));
	}

	/**
	 * Convert a property name/string list pair into a JSON string property assignment enclosed between braces
	 * @param name String
	 * @param contents list
	 * @return JSON notation
	 */
	public static String jsonEnclosedStringDeclaration(String name, List<?> contents) {
		return jsonEnclosedDeclaration(name, jsonStringArray(contents));
	}

	/**
	 * Convert a type and a response into a JSON response object
	 * @param type Response type
	 * @param response Response
	 * @return JSON notation
	 */
	public static String jsonResponse(String type, String response) {
		return jsonResponse(type, response, null);
	}
	
	/**
	 * Convert a type and response and message into a JSON response object
	 * @param type Response type
	 * @param response Response
	 * @param msg Message
	 * @return JSON response
	 */
	public static String jsonResponse(String type, String response, String msg) {
		// The type is always present and quoted. The response is inserted raw and must be JSON
		// notation, while msg is quoted. A null response or msg leaves out that property entirely.
		return "{" +
			jsonStringDeclaration("type", type) +
			(response != null ?
				("," + jsonDeclaration("response", response)) : "") +
			(msg != null ? ("," + jsonStringDeclaration("msg", msg)) : "") +
		"}";
	}

	/**
	 * Convert a type and response into a JSON response object
	 * @param type Response type
	 * @param response Response
	 * @return JSON object
	 */
	public static JSONObject getResponse(String type, Object response) {
		return getResponse(type, response, null);
	}
	
	/**
	 * Convert a type and response into a JSON response object
	 * @param type Response type
	 * @param response Response
	 * @param msg Message
	 * @return JSON object
	 */
	public static JSONObject getResponse(String type, Object response, String msg) {
		// A null response or msg adds no key. With org.json, putting a null value removes the key,
		// so a null type also leaves no type key.
		JSONObject res = new JSONObject().put("type", type);
		if (response != null) res.put("response", response);
		if (msg != null) res.put("msg", msg);
		return res;
	}

	/**
	 * Convert an information message into a JSON information response
	 * @param message Message
	 * @return JSON response
	 */
	public static String info(String message) {
		// This gives {"type":"info","response":{"message":"..."}}, and a null message becomes "".
		return jsonResponse("info", jsonEnclosedStringDeclaration("message", message));
	}
	
	/**
	 * Convert an information message into a JSON information response object
	 * @param message Message
	 * @return JSON object
	 */
	public static JSONObject getInfo(String message) {
		return getResponse("info", new JSONObject().put("message", message));
	}
	
	/**
	 * Convert a warning message into a JSON warning response
	 * @param message Message
	 * @return JSON notation
	 */
	public static String warning(String message) {
		return jsonResponse("warning", jsonEnclosedStringDeclaration("message", message));
	}
	
	/**
	 * Convert a warning message into a JSON warning response object
	 * @param message Message
	 * @return JSON object
	 */
	public static JSONObject getWarning(String message) {
		return getResponse("warning", new JSONObject().put("message", message));
	}
	
	/**
	 * Convert a warning messages array into a JSON warning response
	 * @param messages Messages
	 * @return JSON notation
	 */
	public static String warnings(String[] messages) {
		// Messages are quoted one by one. A null array gives "messages":[], and null entries are
		// written as null.
		return jsonResponse("warning", jsonEnclosedStringDeclaration("messages", messages));
	}
	
	/**
	 * Convert a warning messages array into a JSON warning response object
	 * @param messages Messages
	 * @return JSON object
	 */
	public static JSONObject getWarnings(String[] messages) {
		// The message text is stored under a "message" key inside the response object.
		return getResponse("warning", new JSONObject().put("messages", new JSONArray(messages)));
	}
	
	/**
	 * Convert a message into a JSON error response
	 * @param message Message
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @return JSON notation
	 */
	public static String error(String message, int level) {
		return error(0, message, level, null);
	}
	
	/**
	 * Convert a message into a JSON error response
	 * @param message Message
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata associated to the message
	 * @return JSON notation
	 */
	public static String error(String message, int level, String metadata) {
		return error(0, message, level, metadata);
	}

	/**
	 * Convert a status and message into a JSON error response
	 * @param status Status
	 * @param message Message
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata (JSON notation) associated to the message
	 * @return JSON notation
	 */
	public static String error(int status, String message, int level, String metadata) {
		// The status is written only when it is above 0, so 0 means "no status". A message
		// starting with "{" is taken as a JSON object and inserted raw, and any other message is
		// quoted, with null giving "". The metadata must already be JSON notation.
		return jsonResponse("error", "{" +
			(status > 0 ? (jsonDeclaration("status", status) + ",") : "") +
			(message != null && message.startsWith("{") ? jsonDeclaration("message", message) : jsonStringDeclaration("message", message)) + "," +
			jsonDeclaration("level", level) +
			(metadata != null ? ("," + jsonDeclaration("meta", metadata)) : "") +
		"}");
	}

	/**
	 * Convert an error message into a JSON error response object
	 * @param message Message
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @return JSON object
	 */
	public static JSONObject getError(Object message, int level) {
		return getError(0, message, level, null);
	}
	
	/**
	 * Convert an error message into a JSON error response object
	 * @param message Message
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata associated to the message
	 * @return JSON object
	 */
	public static JSONObject getError(Object message, int level, Object metadata) {
		return getError(0, message, level, metadata);
	}

	/**
	 * Convert a status and an error message into a JSON error response object
	 * @param status Status
	 * @param message Message
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata associated to the message
	 * @return JSON object
	 */
	public static JSONObject getError(int status, Object message, int level, Object metadata) {
		// With org.json, a null message leaves no "message" key. The status is added only when it
		// is above 0, and null metadata is left out.
		JSONObject err = new JSONObject().put("message", message).put("level", level);
		if (status > 0) err.put("status", status);
		if (metadata != null) err.put("meta", metadata);
		return getResponse("error", err);
	}
	
	/**
	 * Convert an error messages array into a JSON error response
	 * @param messages Messages
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @return JSON notation
	 */
	public static String errors(String[] messages, int level) {
		return errors(0, messages, level, null);
	}
	
	/**
	 * Convert an error messages array into a JSON error response
	 * @param messages Messages
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata associated to messages
	 * @return JSON notation
	 */
	public static String errors(String[] messages, int level, String metadata) {
		return errors(0, messages, level, metadata);
	}

	/**
	 * Convert a status and errors messages array into a JSON error response
	 * @param status Status
	 * @param messages Messages
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata (JSON notation) associated to messages
	 * @return JSON notation
	 */
	public static String errors(int status, String[] messages, int level, String metadata) {
		// Each message starting with "{" is inserted raw as a JSON object, and every other message
		// is quoted. Every entry is non-empty, so testing the builder length is enough to place
		// the commas. A null array throws.
		StringBuilder msgs = new StringBuilder();
		for (String message : messages)
			msgs.append(((msgs.length() == 0) ? "" : ",") + (message != null && message.startsWith("{") ? message : ("\"" + jsonString(message) + "\"")));
		return jsonResponse("error", "{" +
			(status > 0 ? (jsonDeclaration("status", status) + ",") : "") +
			jsonDeclaration("messages", "[" + msgs.toString() + "]") + "," +
			jsonDeclaration("level", level) +
			(metadata != null ? ("," + jsonDeclaration("meta", metadata)) : "") +
		"}");
	}

	/**
	 * Convert an error messages array into a JSON error response object
	 * @param messages Messages
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @return JSON object
	 */
	public static JSONObject getErrors(Object[] messages, int level) {
		return getErrors(0, messages, level, null);
	}

	/**
	 * Convert an error messages array into a JSON error response object
	 * @param messages Messages
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata associated to messages
	 * @return JSON object
	 */
	public static JSONObject getErrors(Object[] messages, int level, Object metadata) {
		return getErrors(0, messages, level, metadata);
	}

	/**
	 * Convert a status and errors messages array into a JSON error response object
	 * @param status Status
	 * @param messages Messages
	 * @param level Error level, ERRLEVEL_FATAL, ERRLEVEL_ERROR or ERRLEVEL_WARNING
	 * @param metadata Metadata associated to messages
	 * @return JSON object
	 */
	public static JSONObject getErrors(int status, Object[] messages, int level, Object metadata) {
		// The messages array is built by JSONArray, so the values are stored as objects rather
		// than as pre-rendered notation.
		JSONObject err = new JSONObject().put("messages", new JSONArray(messages)).put("level", level);
		if (status > 0) err.put("status", status);
		if (metadata != null) err.put("meta", metadata);
		return getResponse("error", err);
	}

	/**
	 * Convert a message with its parameters and an object to a JSON notation
	 * @param g Grant
	 * @param msg Message as concatenation of code$parameters$additional message
	 * @param obj Object (may be null)
	 * @return JSON notation
	 */
	public static String messageToJson(Grant g, String msg, ObjectDB obj) {
		// The code, additional text, level, field and parameters are all parsed out of the single
		// code$parameters$additional message string.
		String code = Message.getCode(msg);
		String text = Message.getAdditionalMessage(msg);
		// The level is converted to text and written as a quoted string, not as a number.
		String level = String.valueOf(Message.getLevel(msg));
		// The field is resolved only when an object is given, so a null obj never adds a "field"
		// property.
		ObjectField field = (obj != null) ? Message.getField(obj, msg) : null;
		HashMap<String, String> params = Message.getParams(msg);
		
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("code", code));
		json.append(",").append(jsonStringDeclaration("level", level));
		json.append(",").append(jsonStringDeclaration("text", text));
		// The label is the translated code, with ": text" added only when the additional text is
		// not empty.
		json.append(",").append(jsonStringDeclaration("label", g.T(code) + (Tool.isEmpty(text) ? "" : (": " + text))));
		
		if (field != null)
			json.append(",").append(jsonStringDeclaration("field", field.getFullInput().replaceAll("\\.", JSONTool.JSON_DOT_REPLACEMENT)));
		
		if (params != null) {
			StringBuilder pObj = new StringBuilder();
			int i = 0;
			// The counter makes only the first entry open the brace. Entries follow HashMap
			// iteration order, so the order of the parameters is not fixed.
			for (Map.Entry<String, String> p : params.entrySet()) {
				pObj.append(i++ == 0 ? "{" : ",");
				pObj.append(jsonStringDeclaration(p.getKey(), p.getValue()));
			}
			pObj.append("}");
			// pObj is already JSON notation, so it is inserted raw.
			json.append(",").append(jsonDeclaration("params", pObj));
		}
		
		json.append("}");
		
		return json.toString();
	}

	/**
	 * Convert a resource into JSON
	 * @param r Resource
	 * @return JSON notation or null
	 */
	public static String resourceToJson(Resource r) {
		// A null resource gives null rather than an empty object.
		if (r == null) return null;
		return "{" + 
				jsonStringDeclaration("id", r.getId()) + "," +
				jsonStringDeclaration("code", r.getCode()) + "," +
				jsonStringDeclaration("type", r.getType()) + 
		"}";
	}
	
	/**
	 * Convert a list of resources into JSON
	 * @param resources List of resources
	 * @return JSON array or null
	 */
	public static String resourcesToJson(List<Resource> resources) {
		// A null or empty list gives null instead of []. Null resources in the list become null
		// entries in the array.
		if (Tool.isEmpty(resources)) return null;
		List<Object> res = new ArrayList<Object>();
		for (Resource r : resources) res.add(resourceToJson(r));
		return Tool.isEmpty(res) ? null : jsonArray(res);
	}

	/**
	 * Output object field meta data to JSON
	 * @param g Grant
	 * @param field Field
	 * @return JSON meta data
	 * @see JSONTool#objectFieldMetaDataToJson(Grant, ObjectField, ObjectDB, int, String[], String)
	 */
	public static String objectFieldMetaDataToJson(Grant g, ObjectField field) {
		// This delegates to the six-argument overload with a null object, 0, and null for the last
		// two arguments.
		return objectFieldMetaDataToJson(g, field, null, ObjectCore.CONTEXT_NONE, null, null);
	}

	/**
	 * Builds one JSON object describing a field for the client. Most optional blocks are skipped
	 * when obj is null, so keys vary with obj, context, row and edit.
	 */
	public static String objectFieldMetaDataToJson(Grant g, ObjectField field, ObjectDB obj, int context, String[] row, String edit) {
		StringBuilder json = new StringBuilder();
		// List-like contexts (or inline edition)
		boolean ctxList = context==ObjectCore.CONTEXT_LIST || context==ObjectCore.CONTEXT_PANELLIST || edit!=null;

		json.append("{").append(jsonStringDeclaration("id", field.getId())) // CAUTION **OBJECT FIELD** id!
			.append(",").append(jsonStringDeclaration("name", field.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT)))
			.append(",").append(jsonStringDeclaration("label", field.getDisplay()))
			.append(",").append(jsonStringDeclaration("help", field.getHelp()))
			.append(",").append(jsonStringDeclaration("obfId", field.getObjectFieldId()));

		// Every key after "id" is appended with a leading comma, which relies on "id" always being
		// written first.
		if (ctxList && field.getShortDisplay()!=null)
			json.append(",").append(jsonStringDeclaration("shortlabel", field.getShortDisplay()));

		// refId needs TYPE_ID and a non-empty referenced object name; it then also gates the
		// linkDataMap block further down.
		boolean refId = field.getType()==ObjectField.TYPE_ID && !Tool.isEmpty(field.getRefObjectName());
		json.append(",").append(jsonDeclaration("refId", refId));
		json.append(",").append(jsonDeclaration("ref", field.isReferenced())); // If referenced
		if (refId || field.isReferenced()) {
			json.append(",").append(jsonStringDeclaration("refObject", field.getRefObjectName()));
			json.append(",").append(jsonStringDeclaration("refLabel", field.getRefObjectDisplay()));
			// refRowId is only sent when it differs from "row_id", so the client can assume
			// "row_id" when the key is absent.
			if (!"row_id".equals(field.getRefRowId()))
				json.append(",").append(jsonStringDeclaration("refRowId", field.getRefRowId()));
		}
		if (obj != null && field.isReferenced()) {
			json.append(",").append(jsonStringDeclaration("refName", field.getName()));
			ObjectField pf = field.getParentField();
			// refField uses the same dot-to-"__" rewrite as "name" (e.g. "a.b" becomes "a__b"), so
			// the client can match it against field names.
			if (pf != null)
				json.append(",").append(jsonStringDeclaration("refField", pf.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT)));
		}
		int type = field.getType();
		ObjectField fk = field.getRootField();
		// followLink needs obj, CONTEXT_UPDATE or a list-like context, a type outside the excluded set,
		// and either a root field or a foreign key.
		if (obj != null && (context == ObjectCore.CONTEXT_UPDATE || ctxList) && type!=ObjectField.TYPE_EMAIL && type!=ObjectField.TYPE_URL && type!=ObjectField.TYPE_DOC && type!=ObjectField.TYPE_IMAGE && type!=ObjectField.TYPE_OBJECT && type!=ObjectField.TYPE_EXTFILE && (fk != null || field.isForeignKey())) {

			ObjectField pf = field.getParentField();
			// The link target is resolved from the parent field's value, falling back to the field
			// itself when there is no parent.
			if (pf==null) pf = field;
			if (!pf.isEmpty()) {
				ObjectDB target = g.getAjaxObject(field.getRefObjectName());
				String[] t = target.getTargetObject(pf.getValue(), null);
				// The target is read as object, instance and row id. It is emitted only when
				// exactly three parts come back and the object is accessible.
				if (t!=null && t.length==3 && g.accessObject(t[0])) {
					json.append(",")
					.append("\"followLink\":")
					.append("{")
					.append(jsonStringDeclaration("object", t[0]))
					.append(",").append(jsonStringDeclaration("inst", t[1]))
					.append(",").append(jsonStringDeclaration("rowId", t[2]))
					.append(",").append(jsonDeclaration("enabled", obj.canFollowLinks() && obj.canFollowLink(field)));
					json.append("}");
				}
			}
		}
		if (obj != null && field.isForeignKey() && (context == ObjectCore.CONTEXT_CREATE || context == ObjectCore.CONTEXT_UPDATE) ) {
			ObjectDB target = g.getAjaxObject(field.getRefObjectName());
			// Creation targets are resolved with the default row id, and that same id is sent as
			// rowId.
			String[] t = target.getTargetObject(ObjectField.DEFAULT_ROW_ID, null);
			if (t!=null && t.length==3 && g.accessCreate(t[0])) {
				json.append(",\"createLink\":");
				json.append("{").append(jsonStringDeclaration("object", t[0]));
				json.append(",").append(jsonStringDeclaration("inst", t[1]));
				json.append(",").append(jsonStringDeclaration("rowId", ObjectField.DEFAULT_ROW_ID));
				json.append(",").append(jsonDeclaration("enabled", obj.canCreateOnLinks() && obj.canCreateOnLink(field)));
				json.append("}");
			}
		}
		if (field.getType()==ObjectField.TYPE_OBJECT) {
			List<String> list = field.getMetaObjectList();
			// An empty meta object list falls back to every object known to the grant. If that is
			// also empty, the key is omitted.
			if (Tool.isEmpty(list))
				list = g.getObjects();
			if (!Tool.isEmpty(list)) {
				json.append(",\"refMetaObjects\":[");
				for (int i=0; i<list.size(); i++) {
					if (i>0) json.append(",");
					String o = list.get(i);
					json.append("{");
					json.append(jsonStringDeclaration("name", o));
					json.append(",").append(jsonStringDeclaration("label", g.getObjectLabel(o)));
					json.append("}");
				}
				json.append("]");
			}
		}
		if (refId) {
			List<LinkDatamap> ldms = field.getLinkDataMap();
			// A null list omits linkDataMap, while an empty list still yields "linkDataMap":[].
			if (ldms != null) {
				json.append(",\"linkDataMap\":[");
				for (int i=0; i<ldms.size(); i++) {
					if (i>0) json.append(",");
					json.append( ldms.get(i).toJSON() );
				}
				json.append("]");
			}
		}
		json.append(",").append(jsonDeclaration("key", field.isFunctId()));
		json.append(",").append(jsonDeclaration("required", field.isRequired()));
		json.append(",").append(jsonDeclaration("searchable", field.getSearch()));
		json.append(",").append(jsonDeclaration("searchReq", field.getSearchRequired()));
		json.append(",").append(jsonDeclaration("updatable", obj != null ? obj.isFieldUpdatable(field, ctxList, true) : field.isUpdatable()));

		if (context == ObjectCore.CONTEXT_NONE) {
			json.append(",").append(jsonDeclaration("updatableDefault", field.getUpdatableDefault()));
			json.append(",").append(jsonDeclaration("visibleDefault", field.getVisibilityDefault()));
			json.append(",").append(jsonDeclaration("requiredDefault", field.getRequiredDefault()));
			json.append(",").append(jsonStringDeclaration("column", field.getColumn()));
		}
		if (context == ObjectCore.CONTEXT_UPDATEALL) {
			json.append(",").append(jsonDeclaration("updateAll", obj.canUpdateAll(field)));
		}
		int vis = field.getVisibility();
		// Visibility is forced to VIS_HIDDEN when the field, or its root field, is hidden in the current
		// list or form context. VIS_FORBIDDEN and VIS_HIDDEN are left unchanged.
		if (vis!= ObjectField.VIS_FORBIDDEN && vis!= ObjectField.VIS_HIDDEN && obj!=null && ((ctxList ? !field.isVisibleOnList() : !field.isVisibleOnForm()) || (fk!=null && (ctxList ? !fk.isVisibleOnList() : !fk.isVisibleOnForm()))))
			// check is visible on link (fk)
			vis = ObjectField.VIS_HIDDEN;
		json.append(",").append(jsonDeclaration("visible", vis));
		if (!Tool.isEmpty(field.getRendering()) )
			json.append(",").append(jsonStringDeclaration("rendering", field.getRendering()));
		json.append(",").append(jsonDeclaration("extended", field.isMore()));
		json.append(",").append(jsonDeclaration("extList", field.isListMore()));
		json.append(",").append(jsonDeclaration("type", type));
		json.append(",").append(jsonDeclaration("length", field.getSize()));
		json.append(",").append(jsonDeclaration("precision", field.getFloatPrecision()));
		ObjectField.Metrics m = field.getMetrics();
		if (m != null && (m.listWidth>0 || m.listHeight>0 || m.formWidth>0 || m.formHeight>0)) {
			json.append(",\"metrics\":");
			json.append("{").append(jsonDeclaration("formWidth", m.formWidth));
			json.append(",").append(jsonDeclaration("formHeight", m.formHeight));
			json.append(",").append(jsonDeclaration("listWidth", m.listWidth));
			json.append(",").append(jsonDeclaration("listHeight", m.listHeight));
			json.append("}");
		}
		json.append(",").append(jsonDeclaration("order", field.getOrderInObject()));
		json.append(",").append(jsonDeclaration("searchOrder", field.getOrder()));
		// Fields without an area report area 1.
		json.append(",").append(jsonDeclaration("area", field.getFieldArea() != null ? field.getFieldArea().getPosition() : 1));
		String def = field.getDefault();
		if (!Tool.isEmpty(def)) {
			// The value is quoted here explicitly, with jsonString escaping its content.
			json.append(",").append(jsonDeclaration("defaultValue", "\""+jsonString(def)+"\""));
		}
		String calcExpr = field.getCalcExpr();
		if (!Tool.isEmpty(calcExpr)) {
			json.append(",").append(jsonDeclaration("calcExpr", "\""+jsonString(calcExpr)+"\""));
		}
		if (g.isCompletionEnable() && field.canAutoComplete()) {
			json.append(",").append(jsonDeclaration("completion", true));
		}
		if (field.isRightToLeft()) {
			json.append(",").append(jsonDeclaration("rightToLeft", true));
		}
		if (!Tool.isEmpty(field.getPlaceholder())) {
			json.append(",").append(jsonStringDeclaration("placeholder", field.getPlaceholder()));
		}
		if (!Tool.isEmpty(field.getRegExp())) {
			json.append(",").append(jsonStringDeclaration("regexp", field.getRegExp()));
			json.append(",").append(jsonStringDeclaration("regexpmsg", field.getRegExpMsg()));
		}
		if ((obj == null || obj.isIndexable()) && field.isIndexable()) {
			json.append(",").append(jsonDeclaration("indexable", true));
		}
		if (obj != null && obj.canGroupByFields() && field.canGroupBy()) {
			json.append(",").append(jsonDeclaration("canGroupBy", true));
		}
		// Negative values leave the datamap key out.
		if(field.getDataMap() >= 0) {
			json.append(",").append(jsonDeclaration("datamap", field.getDataMap()));
		}

		// CASE_NONE is the only case value that leaves the key out.
		if(field.getCase() != ObjectField.CASE_NONE) {
			json.append(",").append(jsonStringDeclaration("case", field.getCase()));
		}

		if(field.getListOperator() != ObjectField.LIST_NONE) {
			json.append(",").append(jsonStringDeclaration("listOperator", field.getListOperator()));
		}

		if (row != null) {
			String style = obj.getStyle(field, row);
			if (!Tool.isEmpty(style))
				json.append(",").append(jsonStringDeclaration("style", style));

			String image = obj.getImage(field, row);
			if (!Tool.isEmpty(image))
				json.append(",").append(jsonStringDeclaration("icon", image));
		}
		if (type == ObjectField.TYPE_ENUM || type == ObjectField.TYPE_ENUM_MULTI) {
			ObjectFieldList list = field.getList();
			// The list is initialised for the object only when obj is present and no row is given.
			if (obj != null && row == null) {
				list.initList(obj, obj.isNew());
			}
			json.append(",").append(jsonStringDeclaration("listOfValuesName", list.getName()));
			if(!Tool.isEmpty(list.getDefaultLabel())){
				json.append(",").append(jsonStringDeclaration("listDefaultLabel", list.getDefaultLabel()));
			}
			boolean statusField = obj != null && obj.getStatusField() == field;
			// A status field in the listed contexts gets getItems() with every item enabled. A
			// status field in any other context gets getAllItems() with each item's own enabled
			// flag.
			boolean statusUpdate = statusField && (context == ObjectCore.CONTEXT_CREATE || context == ObjectCore.CONTEXT_UPDATE || context == ObjectCore.CONTEXT_UPDATEALL || context == ObjectCore.CONTEXT_COPY || context == ObjectCore.CONTEXT_DELETE);
			List<EnumItem> items;
			if(statusField){
				items = statusUpdate ? list.getItems() : list.getAllItems();
			}else{
				items = list.getItems();
			}
			// An empty item list leaves out the listOfValues key.
			if (!items.isEmpty()) {
				json.append(",\"listOfValues\":[");
				for (int i = 0; i < items.size(); i++) {
					EnumItem item = items.get(i);
					String code = item.getCode();
					if (i > 0)
						json.append(",");
					// index is the item's position in the emitted list, not in the underlying
					// list.
					json.append("{").append(jsonStringDeclaration("code", code)).append(",").append(jsonDeclaration("index", i)).append(",").append(jsonStringDeclaration("value", item.getValue()));
					json.append(",").append(jsonDeclaration("enabled", statusUpdate ? true : item.isEnabled()));
					if(item.getTransition() != null)
						json.append(",").append(jsonStringDeclaration("transition", item.getTransition().getName()));
					json.append("}");
				}
				json.append("]");
			}
			Iterator<String> e = list.getLinkedFields();
			if (e != null) {
				json.append(",\"linkedFields\":[");
				boolean first = true;
				while (e.hasNext()) {
					if (!first)
						json.append(",");
					first = false;
					// Each linked field entry is read as "object:field".
					String[] p = e.next().split(":");
					json.append("{").append(jsonStringDeclaration("object", p[0]));
					json.append(",").append(jsonStringDeclaration("field", p[1]));
					json.append("}");
				}
				json.append("]");
			}
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Initialize web service
	 * @param obj
	 * @param context
	 * @param params
	 * @param apply apply the context to the object (otherwise only set it on the object)
	 */
	public static ObjectContextWeb initWebService(ObjectDB obj, int context, String[] params, boolean apply, String edit) {
		ObjectContextWeb ctx = new ObjectContextWeb();
		// With apply, the context is applied to obj using edit. Otherwise it is only attached to
		// obj.
		ctx.initWebService(obj, context, params);
		if (apply)
			ctx.apply(obj, edit);
		else
			obj.setContext(ctx);
		return ctx;
	}

	/**
	 * Returns a bare "undoredo":{...} member for embedding, or null when obj is not undoable or
	 * there is no pool. If neither undo nor redo is possible, the result is "undoredo":{}.
	 */
	public static String jsonUndoRedo(ObjectDB obj) {
		// UNDO/REDO
		if (obj.isUndoable(null)) {
			UndoRedoPool urp = UndoRedoPool.getPool(obj.getGrant(), false);
			if (urp != null) {
				String ur = "";
				if(urp.canUndo()) ur += jsonStringDeclaration("u", urp.getUndoLabel());
				// The comma is added only when an undo entry precedes the redo entry.
				if(urp.canRedo()) ur += (ur.length()>0 ? "," : "") + jsonStringDeclaration("r", urp.getRedoLabel());
				return "\"undoredo\":{" + ur + "}";
			}
		}
		return null;
	}

	// Object metadata to JSON string
	@SuppressWarnings("deprecation")
	public static String objectMetaDataToJson(ObjectDB obj, int context, String[] params, String[] row, boolean init, boolean visibleOnly, String edit)
	{
		// Every property after "id" is appended with a leading comma, so "id" must stay the first
		// property written. CONTEXT_NONE sets the "all" flag, which turns on every gated section
		// below.
		StringBuilder json = new StringBuilder();
		
		// Initialization runs before the grant and flags are read, so everything below sees the
		// initialized object.
		if (init) initWebService(obj, context, params, true, edit);

		Grant g = obj.getGrant();
		String lang = g.getLang();
		boolean isResponsive = g.isResponsive();
		boolean all = context==ObjectCore.CONTEXT_NONE;
		boolean list = context==ObjectCore.CONTEXT_LIST || context==ObjectCore.CONTEXT_PANELLIST || context==ObjectCore.CONTEXT_CROSSTAB || context==ObjectCore.CONTEXT_AGENDA || context==ObjectCore.CONTEXT_PLACEMAP;
		boolean update = context==ObjectCore.CONTEXT_UPDATE || context==ObjectCore.CONTEXT_UPDATEALL;
		boolean creation = context==ObjectCore.CONTEXT_CREATE || context==ObjectCore.CONTEXT_COPY;
		boolean search = context==ObjectCore.CONTEXT_SEARCH;
		
		// A row whose first cell is empty is dropped here. A null row makes the per-row checks
		// below (copy, update, delete, open) fall back to object-level rights only.
		if (!Tool.isEmpty(row) && Tool.isEmpty(row[0])) {
			// Treat an empty row ID as no row
			row = null;
		}

		json.append("{")
			.append(jsonStringDeclaration("id", obj.getId()))
			.append(",")
			.append(jsonStringDeclaration("name", obj.getName()))
			.append(",")
			.append(jsonStringDeclaration("instance", obj.getInstanceName()))
			.append(",")
			.append(jsonStringDeclaration("label", obj.getDisplay()))
			.append(",")
			.append(jsonStringDeclaration("plurallabel", obj.getPluralDisplay()));
		
		// Undo/redo state is written only in CONTEXT_UPDATE, CONTEXT_CREATE and CONTEXT_DELETE, and only when jsonUndoRedo
		// returns something.
		if(context == ObjectCore.CONTEXT_UPDATE || context == ObjectCore.CONTEXT_CREATE || context == ObjectCore.CONTEXT_DELETE) {
			String ur = jsonUndoRedo(obj);
			if(ur != null) json.append(",").append(ur);
		}

		if (row != null) {
			ObjectCore.initLists(obj, obj.isNew());
			json.append(",").append(jsonStringDeclaration("userKey", obj.getUserKeyLabel(row)));
			
			String[] t = obj.getTargetObject(row[0], row);
			// The target is written only for a three-element result whose object the grant can
			// access; any other shape is ignored.
			if (t!=null && t.length==3 && obj.getGrant().accessObject(t[0])) {
				json.append(",\"target\":");
				json.append("{")
					.append(jsonStringDeclaration("object", t[0]))
					.append(",")
					.append(jsonStringDeclaration("inst", t[1]))
					.append(",")
					.append(jsonStringDeclaration("rowId", t[2]))
					.append("}");
			}
		}
		
		if(!Tool.isEmpty(obj.getCopyId())) json.append(",").append(jsonStringDeclaration("copyId", obj.getCopyId()));
		
		String icon = obj.getIconCode();
		json.append(",").append(jsonStringDeclaration("icon", (Tool.isEmpty(icon)?"object":icon)));
		json.append(",").append(jsonStringDeclaration("rowidfield", obj.getRowIdField().getName()));
		if(obj.getStatusField()!=null) json.append(",").append(jsonStringDeclaration("statusfield", obj.getStatusField().getName()));
		
		// Context help
		String ctxHelp = ObjectCtxHelp.getContext(obj, context);
		json.append(",").append(jsonStringDeclaration("help", ctxHelp!=null?obj.getCtxHelp(ctxHelp):""));
		// Long help
		if (!Tool.isEmpty(obj.getHelp())) json.append(",").append(jsonDeclaration("longhelp", true));

		// Object booleans
		boolean createEnabled = !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.isCreateEnable();
		// With no row, these flags reflect object-level rights only; with a row, the row-level
		// check must also pass.
		boolean copyEnabled = !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.canCopy() && (row==null || obj.isCopyEnable(row));
		boolean updateEnabled = !obj.isReadOnly() && g.accessUpdate(obj.getName()) && (row==null || obj.isUpdateEnable(row));
		boolean deleteEnabled = !obj.isReadOnly() && g.accessDelete(obj.getName()) && (row==null || obj.isDeleteEnable(row));

		json.append(",").append(jsonDeclaration("readonly", obj.isReadOnly()));
		json.append(",").append(jsonDeclaration("open", row==null || obj.isOpenEnable(row)));
		json.append(",").append(jsonDeclaration("create", createEnabled));
		json.append(",").append(jsonDeclaration("copy", copyEnabled));
		json.append(",").append(jsonDeclaration("update", updateEnabled));
		json.append(",").append(jsonDeclaration("del", deleteEnabled));
		json.append(",").append(jsonDeclaration("export", obj.canExport()));
		json.append(",").append(jsonDeclaration("print", obj.canPrint()));

		if (all || list || creation) { // List specific properties
			json.append(",").append(jsonDeclaration("accessNewForm", obj.canListAccessNewForm()));
			json.append(",").append(jsonDeclaration("accessNewLoop", obj.canListAccessNewLoop()));
			json.append(",").append(jsonDeclaration("selectRows", obj.canSelectRow()));
			json.append(",").append(jsonDeclaration("useForm", obj.useForm()));
		}
		
		if (all || list || search) { // Search/list specific properties
			if (obj.isIndexable()) json.append(",").append(jsonDeclaration("indexable", true));
			if (obj.canGroupByFields()) json.append(",").append(jsonDeclaration("canGroupBy", true));
		}

		// Fields
		boolean comma = false;
		boolean aceEditor = false;
		boolean tinyMce = false;
		boolean select2 = false;
		json.append(",\"fields\":[");

		// Editor flags are set from every field, including forbidden or hidden ones, because this
		// check comes before the visibility filter. A field sets at most one flag because of the
		// else-if chain.
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField field = obj.getField(i);
			if (field.getType()==ObjectField.TYPE_HTML) tinyMce = true; // Use tinymce if HTML field
			else if (field.getType()==ObjectField.TYPE_LONG_STRING && field.getRenderingMode()!=null) aceEditor = true; // Use ace editor if code
			else if ((field.getType()==ObjectField.TYPE_ENUM || field.getType()==ObjectField.TYPE_ENUM_MULTI) && "PB".equals(field.getRendering())) select2 = true; // Use select2 if dropdown button

			// Forbidden fields are never emitted; with visibleOnly, fields not visible for JSON
			// are also left out.
			if (!field.isForbidden() && (!visibleOnly || obj.isFieldVisibleJSON(field))) {
				if (comma) json.append(",");
				else comma = true;
				json.append(objectFieldMetaDataToJson(g, field, obj, context, row, edit));
			}
		}
		json.append("]");
		
		if (all || creation || update || list) {
			if (aceEditor) json.append(",\"useAce\":1");
			if (tinyMce) json.append(",\"useTinymce\":1");
			if (select2) json.append(",\"useSelect2\":1");

			// Fieldareas
			json.append(",\"areas\":[");
			int n = 0;
			for (int i=0; i<obj.getFieldAreas().size(); i++) {
				FieldArea area = obj.getFieldAreas().get(i);
				// Areas with a position of zero or less are skipped. n counts only the areas
				// actually written, so commas fall only between them.
				if (area.getPosition()<=0) continue;
				if (n++ > 0) json.append(",");
				json.append("{")
					.append(jsonStringDeclaration("id", area.getId()))
					.append(",")
					.append(jsonStringDeclaration("label", area.getDisplay()))
					.append(",")
					.append(jsonStringDeclaration("name", area.getName()))
					.append(",")
					.append(jsonStringDeclaration("icon", area.getIcon()))
					.append(",")
					.append(jsonDeclaration("area", area.getPosition()))
					.append(",")
					.append(jsonDeclaration("title", area.isTitleVisible()))
					.append(",")
					.append(jsonDeclaration("visible", area.isVisible()))
					.append(",")
					.append(jsonDeclaration("nofield", !obj.isAreaVisible(area, true, list)))
					;
				if (!Tool.isEmpty(area.getTemplate())) json.append(",").append(jsonStringDeclaration("template", area.getTemplate()));
				if (!Tool.isEmpty(area.getUITemplate())) json.append(",").append(jsonStringDeclaration("uiTemplate", area.getUITemplate()));
				// The field comma flag is reused, so it must be reset before each area's inner
				// field list.
				comma = false;
				json.append(",\"fields\":[");
				for (int j=0; j<area.getNbFields(); j++) {
					ObjectField f = area.getField(j, !list);
					if (!visibleOnly || obj.isFieldVisibleJSON(f)) {
						if (comma) json.append(",");
						else comma = true;
						// replaceAll takes a regex, hence the escaped dot; "a.b" becomes "a__b".
						// Line 368 does the same with the literal replace.
						json.append("\"").append(jsonString(f.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT))).append("\"");
					}
				}
				json.append("]");
				json.append("}");
			}
			json.append("]");	
		
			// Headlines
			List<ObjectContext.FormMessage> msg = obj.getContext().getHeadlines();
			if (!Tool.isEmpty(msg)) {
				json.append(",\"msg\":[");
				// n is reset here so the first headline gets no leading comma.
				n = 0;
				for (ObjectContext.FormMessage fm : msg) {
					if (n++ > 0) json.append(",");
					json.append(fm.toJSON(g));
				}
				json.append("]");
			}

			// Constraint resources
			if(obj.getData().def.m_constraint != null)
				obj.getData().def.m_constraint.generateResource(obj);
		}
		
		// Resources
		List<Resource> rsc = new ArrayList<Resource>();
		// Parent object resource
		List<String> h = obj.getInheritedObjects();
		// Resources of inherited objects are added before the object's own, so parent resources
		// come first in the list.
		if (h != null) {
			for (String parent : h) {
				ObjectDB p = obj.getGrant().getMainObject(parent);
				List<Resource> r = p.getResources(false);
				if (r != null) rsc.addAll(r);
			}
		}
		// Object resources
		List<Resource> r = obj.getResources(false);
		if (r != null) rsc.addAll(r);
		String res = resourcesToJson(rsc); // To JSON
		// The key is written only when the serialized list is non-empty.
		if (!Tool.isEmpty(res)) json.append(",").append(jsonDeclaration("resources", res));
		
		if (all || list || update) {

			// Social object properties
			if (obj.isSocial()) {
				json.append(",\"social\":");
				json.append("{")
					.append(jsonDeclaration("inline", obj.isSocialInline()))
					.append(",")
					.append(jsonDeclaration("popup", obj.isSocialPopup()))
					.append(",")
					.append(jsonDeclaration("share", obj.isSocialShare()))
					.append("}");
			}

			// Object actions
			comma = false;
			json.append(",\"actions\":[");
			List<Action> actions = g.getActions(obj.getName());
			// A null action list yields an empty "actions" array rather than an error.
			for (int i=0; actions!=null && i<actions.size(); i++) {
				Action action = actions.get(i);
				if (action == null) continue;
				// Actions for which actionToJson returns null are skipped; the comma flag advances
				// only when something is written.
				String a = actionToJson(obj, action, row, createEnabled, context);
				if (a != null) {
					if (comma) json.append(",");
					else comma = true;
					json.append(a);
				}
			}
			// In responsive mode, extra pseudo-actions are appended to the same array and share
			// the comma flag.
			if(isResponsive) {
				if (g.accessObject("ObjectInternal") && !"ObjectInternal".equals(obj.getName())) {
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "define")).append(",")
					.append(jsonStringDeclaration("url", HTMLTool.getFormURL("ObjectInternal", "the_ajax_ObjectInternal", obj.getId(), null))).append(",")
					.append(jsonStringDeclaration("label", g.T("DEFINE"))).append(",")
					.append(jsonStringDeclaration("icon", "define")).append(",")
					.append(jsonDeclaration("custom", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("listVisible", true)).append(",")
					.append(jsonDeclaration("formVisible", true)).append(",")
					.append(jsonDeclaration("showLabel", false))
					.append("}");
				}
				
				if("ObjectInternal".equals(obj.getName()) && g.accessCreate("Template") && g.accessCreate("ObjectFieldArea")) {
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "editTemplate")).append(",")
					.append(jsonStringDeclaration("url", "javascript:")).append(",")
					.append(jsonStringDeclaration("label", g.T("EDIT_TEMPLATE"))).append(",")
					.append(jsonStringDeclaration("icon", "edit")).append(",")
					.append(jsonDeclaration("custom", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("formVisible", true)).append(",")
					.append(jsonDeclaration("showLabel", true))
					.append("}");
				}
				
				if("View".equals(obj.getName()) && g.accessUpdate("View") && g.accessCreate("ViewItem")) {
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "editTemplateView")).append(",")
					.append(jsonStringDeclaration("url", "javascript:")).append(",")
					.append(jsonStringDeclaration("label", g.T("EDIT_TEMPLATE"))).append(",")
					.append(jsonStringDeclaration("icon", "edit")).append(",")
					.append(jsonDeclaration("custom", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("formVisible", true)).append(",")
					.append(jsonDeclaration("showLabel", true))
					.append("}");
				}
				
				if (update) {
					List<TreeView> tvs = g.getTreeViewsOfObject(obj.getName());
					if (tvs!=null) {
						for (TreeView tv : tvs) {
							if(comma) json.append(",");
							else comma = true;
							
							json.append("{")
							.append(jsonStringDeclaration("name", "treeview_"+tv.getName())).append(",")
							.append(jsonStringDeclaration("label", tv.getDisplay())).append(",")
							.append(jsonStringDeclaration("icon", "explorer")).append(",")
							.append(jsonDeclaration("enabled", true)).append(",")
							.append(jsonDeclaration("formVisible", true)).append(",")
							.append(jsonDeclaration("showLabel", true))
							.append("}");
						}
					}
				}
				
				if(context == ObjectCore.CONTEXT_LIST || context == ObjectCore.CONTEXT_UPDATE) {
					// CONTEXT_UPDATE falls in "update", so it gets a form link; CONTEXT_LIST gets a list
					// link. The link is URL-encoded as the deeplink parameter of the main URL and
					// prefixed with the server URL.
					String link = (update ? HTMLTool.getFormURL(obj, "nav=new") : HTMLTool.getListURL(obj, "nav=new")); 
					String url = g.getServerURL() + HTMLTool.getMainURL("mobile=true&deeplink=" + HTTPTool.encode(link));
					
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "copydlink")).append(",")
					.append(jsonStringDeclaration("url", url)).append(",")
					.append(jsonStringDeclaration("label", g.T("COPY_DLINK"))).append(",")
					.append(jsonStringDeclaration("icon", "icon_link")).append(",")
					.append(jsonDeclaration("plus", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("showLabel", true)).append(",")
					.append(jsonDeclaration(context == ObjectCore.CONTEXT_UPDATE ? "formVisible" : "listVisible", true))
					.append("}");
				}
			}

			json.append("]");

			// Print templates
			json.append(",\"printtemplates\":[");
			if (obj.getPrintTemplates()!=null) {
				int n = 0;
				for (Map.Entry<String,PrintTemplate> e : obj.getPrintTemplates().entrySet()) {
					if (n++ > 0) json.append(",");
					json.append(JSONTool.printTemplateToJson(obj, row, e.getValue()));
				}
			}
			json.append("]");
			
			// Miniature
			if (!Tool.isEmpty(obj.getUIMiniature())) json.append(",").append(jsonStringDeclaration("uiSummary", obj.getUIMiniature()));
			
			// Group by
			List<ObjectField> gby = obj.getGroupByFields();
			// A null group-by list omits the key; an empty one writes an empty array.
			if (gby != null) {
				json.append(",\"groupBy\":[");

				for (int i=0; i<gby.size(); i++) {
					if (i>0) json.append(",");
					json.append("\"").append(jsonString(gby.get(i).getFullInput().replace(".", JSON_DOT_REPLACEMENT))).append("\"");
				}

				json.append("]");
			}
		}

		if (all || creation || update) {
			// Template
			String tpl = obj.getUITemplate();
			// Only one of "template" or "uiTemplate" is written; a non-empty UI template takes
			// precedence.
			if (Tool.isEmpty(tpl)) {
				json.append(",").append(jsonStringDeclaration("template", obj.getTemplate()));
			} else {
				json.append(",").append(jsonStringDeclaration("uiTemplate", tpl));
			}
			
			// UI options
			boolean b = !obj.isReadOnlyFields();
			json.append(",").append(jsonDeclaration("canSave", obj.canSave() && b));
			json.append(",").append(jsonDeclaration("canSaveClose", obj.canSaveAndClose() && b));
			json.append(",").append(jsonDeclaration("canClose", obj.canClose()));
			
			if (creation) {
				json.append(",").append(jsonDeclaration("canSaveNew", obj.canSaveAndNew() && b));
				json.append(",").append(jsonDeclaration("canSaveCopy", obj.canSaveAndCopy() && b));
			}

			// State transitions
			ObjectField state = obj.getStatusField();
			// Transitions need both a status field and a row. The list needs at least two items
			// because the first one is skipped.
			if (state != null && row != null) {
				List<EnumItem> items = state.getList().getItems();
				if (items != null && items.size() > 1) {
					// Transitions are collected in a separate buffer, so the key is omitted when
					// no item carries a transition.
					StringBuilder t = new StringBuilder();
					
					for (int i=1; i<items.size(); i++) { // Skip the first item
						EnumItem item = items.get(i);
						FieldStateTransition tran = item.getTransition();
						if (tran != null) {
							if (t.length()>0) t.append(",");
							t.append("{").append(jsonStringDeclaration("transition", tran.getName()));
							t.append(",").append(jsonStringDeclaration("toState", item.getCode()));
							
							Action action = tran.getAction();
							if (action != null) {
								t.append(",").append(jsonStringDeclaration("name", action.getName()));
								t.append(",").append(jsonStringDeclaration("label", action.getDisplay(g.getLang())));
								t.append(",").append(jsonDeclaration("showLabel", action.showLabel()));

								// A transition action is enabled only if it is globally enabled
								// and also enabled for this row.
								boolean enabled = action.isEnabled() && obj.isActionEnable(row, action.getName());
								t.append(",").append(jsonDeclaration("enabled", enabled));

								String img = action.getImage();
								if (!Tool.isEmpty(img)) t.append(",").append(jsonStringDeclaration("icon", img));

								String help = action.getHelp(lang);

								if (!Tool.isEmpty(help)) t.append(",").append(jsonStringDeclaration("help", help));

								actionConfirm(action, obj, t);
							}

							t.append("}");
						}
					}

					if(t.length() > 0)
						json.append(",\"transitions\":[").append(t).append("]");
				}
			}
			
			// Views
			json.append(",\"views\":[");
			// The index counts every view, hidden ones included, so it matches the position in the
			// "views" array. Example: with views [A hidden, B, C] and default link C, defaultView
			// is 2. If the default link is A, it falls back to 1, the first visible view. If no
			// view is visible, the key is omitted.
			int defaultView = -1;
			int firstVisible = -1;
			for (int i=0; i<obj.getViews().size(); i++) {
				View view = obj.getViews().get(i);

				if(i > 0) json.append(",");
				
				// Determine the first view which is visible and declared by default in the object metadata (<defaultlink>)
				boolean visible = (context == ObjectCore.CONTEXT_UPDATE ? obj.canReference(view.getTarget(), view.getReference()) : true);
				if(visible) {
					if(defaultView < 0 && view.getName().equals(obj.getDefaultLink()))
						defaultView = i;
					if(firstVisible < 0)
						firstVisible = i;
				}

				json.append(JSONTool.viewMetadataToJson(g, view, obj, false));
			}
			json.append("]");

			if (defaultView < 0) defaultView = firstVisible;			
			if(defaultView >= 0) json.append(",").append(jsonDeclaration("defaultView", defaultView));
			
			// Links
			json.append(",\"links\":[");
			for (int i=0; i<obj.getLinks().size(); i++) {
				Link link = obj.getLinks().get(i);
			
				if(i > 0) json.append(",");
				
				// The same CONTEXT_UPDATE-only visibility rule applies to links.
				boolean visible = (context == ObjectCore.CONTEXT_UPDATE ? obj.canReference(link.getObjectName(), link.getFieldName()) : true);
				
				json.append("{").append(jsonStringDeclaration("object", link.getObjectName()));
				json.append(",").append(jsonStringDeclaration("field", link.getFieldName()));
				json.append(",").append(jsonDeclaration("order", link.getOrder()));
				json.append(",").append(jsonDeclaration("visible", visible));
				json.append(",").append(jsonDeclaration("minOccurs", link.getMinOccurs()));
				json.append(",").append(jsonDeclaration("maxOccurs", link.getMaxOccurs()));
				json.append(",").append(jsonDeclaration("cascadeCopy", link.isCascadeCopy()));
				json.append(",").append(jsonDeclaration("associate", link.isAssociable()));
				json.append(",").append(jsonStringDeclaration("label", link.getDisplay()));
				json.append(",").append(jsonStringDeclaration("plurallabel", link.getPluralDisplay()));
				// The rendering is written only when it differs from RENDER_LIST.
				if(link.getRendering() != Link.RENDER_LIST)
					json.append(",").append(jsonStringDeclaration("rendering", link.getRendering()));
				String childObject = link.getChildObject();
				if (childObject != null) json.append(",").append(jsonStringDeclaration("child", childObject));
				String childField = link.getChildField();
				if (childField != null) json.append(",").append(jsonStringDeclaration("childfk", childField));
				// This reuses the icon variable from the object header; its earlier value is no
				// longer needed here.
				icon = link.getIcon();
				if (!Tool.isEmpty(icon)) json.append(",").append(jsonStringDeclaration("icon", icon));					
				json.append("}");
			}
			json.append("]");
		}
		
		if (all || list) {
			// Crosstabs list
			json.append(",\"crosstabs\":[");
			// n is shared by the crosstab, place map and agenda lists and reset before each.
			int n = 0;
			if (obj.getCrosstabs()!=null) {
				for (Map.Entry<String, Crosstab> e : obj.getCrosstabs().entrySet()) {
					Crosstab ct = e.getValue();
					// A crosstab is listed only if it is enabled for the object and visible.
					if (obj.isCrosstabEnable(ct.getName()) && ct.isVisible()) {
						if (n++ > 0) json.append(",");
						json.append(ct.toJSONDefinition());
					}
				}
			}
			json.append("]");
			
			// Place maps list
			json.append(",\"placemaps\":[");
			if (obj.getPlaceMaps()!=null) {
				n = 0;
				for (Map.Entry<String,PlaceMap> e : obj.getPlaceMaps().entrySet()) {
					PlaceMap map = e.getValue();
					if (n++ > 0) json.append(",");
					json.append(map.toJSON(obj));
				}
			}
			json.append("]");

			// Agendas list
			json.append(",\"agendas\":[");
			if (obj.getAgendas()!=null) {
				n = 0;
				for (Map.Entry<String,Agenda> e : obj.getAgendas().entrySet()) {
					Agenda a = e.getValue();
					if (n++ > 0) json.append(",");
					json.append(a.toJSON(obj));
				}
			}
			json.append("]");
		}
		
		if (all || creation || update) {
			// Data maps
			List<List<Datamap>> dms = obj.getDataMap();
			if (!Tool.isEmpty(dms)) {
				int n = 0;
				json.append(",\"datamaps\":[");
				for (List<Datamap> dm : dms) {
					if (Tool.isEmpty(dm)) continue;
					// The first entry of each group supplies the group's name and object pair.
					// Groups that are empty, or that use an object the grant cannot access, are
					// skipped.
					Datamap first = dm.get(0);
					if (!g.accessObject(first.getObjectA()) || !g.accessObject(first.getObjectB())) continue; // Access not allowed to one of the datamap objects
					if (n > 0) json.append(",");
					json.append("{").append(jsonStringDeclaration("name", first.getName()));
					json.append(",").append(jsonStringDeclaration("objectA", first.getObjectA()));
					json.append(",").append(jsonStringDeclaration("objectB", first.getObjectB()));
					json.append(",\"maps\":[");
					for (int i=0; i<dm.size(); i++) {
						if (i > 0) json.append(",");
						Datamap d = dm.get(i);
						json.append("{").append(jsonStringDeclaration("inputA", d.getInputA()));
						json.append(",").append(jsonStringDeclaration("inputB", d.getInputB()));
						json.append(",").append(jsonStringDeclaration("type", d.getType()));
						json.append("}");
					}
					json.append("]}");
					// n advances only after a group is written, so skipped groups leave no stray
					// comma.
					n++;
				}
				json.append("]");
			}
		}

		// Predefined searches are written only in CONTEXT_SEARCH, and only when the object allows them.
		if (search && obj.isPredefSearch()) {
			// Predefined searches
			json.append(",\"predefSearch\":[");
			List<PredefinedSearch> ps = g.getPredefinedSearch(obj.getName());
			for (int i=0; ps!=null && i<ps.size(); i++) {
				if (i > 0) json.append(",");
				json.append(ps.get(i).toJSON(obj));
			}
			json.append("]");
		}


		// This closes the root object opened at the start.
		return json.append("}").toString();
	}

	/**
	 * Convert record to metadata JSON string
	 * @param obj Object
	 * @param context context
	 * @param searchParams Search parameters
	 * @param row Row
	 * @param visibleOnly Visible fields only
	 * @param edit Edit mode
	 * @return JSON (subset) string
	 */
	public static String rowMetaDataToJson(ObjectDB obj, int context, String[] searchParams, String[] row, boolean visibleOnly, String edit) {
		StringBuilder json = new StringBuilder();
		Grant g = obj.getGrant();


		// Init the web service context, except for CONTEXT_REFSELECT and CONTEXT_DATAMAPSELECT
		if(context!=ObjectCore.CONTEXT_REFSELECT && context!=ObjectCore.CONTEXT_DATAMAPSELECT)
		{
			initWebService(obj, context, searchParams, true, null);
		}

		// Lists are initialized before fields are serialized below.
		ObjectCore.initLists(obj, obj.isNew());

		// Generic static flags
		json.append("{").append(jsonStringDeclaration("userKey", obj.getUserKeyLabel(row)));
		json.append(",").append(jsonDeclaration("readonly", obj.isReadOnly()));
		json.append(",").append(jsonDeclaration("useForm", obj.useForm()));
		json.append(",").append(jsonDeclaration("open", obj.isOpenEnable(row)));
		// With no row, update, copy and delete depend only on read-only state, grants and (for
		// copy) canCopy.
		json.append(",").append(jsonDeclaration("update", !obj.isReadOnly() && g.accessUpdate(obj.getName()) && (row==null || obj.isUpdateEnable(row))));
		json.append(",").append(jsonDeclaration("copy", !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.canCopy() && (row==null|| obj.isCopyEnable(row))));
		json.append(",").append(jsonDeclaration("del", !obj.isReadOnly() && g.accessDelete(obj.getName()) && (row==null || obj.isDeleteEnable(row))));
		
		// Target
		if (row != null) {
			String[] t = obj.getTargetObject(row[0], row);
			// A target is only emitted when it has object, instance and row id and the user can
			// access that object.
			if (t != null && t.length == 3 && obj.getGrant().accessObject(t[0])) {
				json.append(",\"target\":");
				json.append("{")
					.append(jsonStringDeclaration("object", t[0]))
					.append(",").append(jsonStringDeclaration("inst", t[1]))
					.append(",").append(jsonStringDeclaration("rowId", t[2]))
					.append("}");
			}
		}
		
		boolean comma = false;
		// Fields
		json.append(",\"fields\":[");
		
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField field = obj.getField(i);
			// Forbidden fields are always skipped; visibleOnly further restricts to fields visible
			// in JSON.
			if(!field.isForbidden() && (!visibleOnly || obj.isFieldVisibleJSON(field))){
				if (comma)
					json.append(",");
				else
					comma = true;
				json.append(objectFieldMetaDataToJson(g, field, obj, context, row, edit));
			}
						
		}
		json.append("]");

		comma = false;
		// Actions
		json.append(",\"actions\":[");
		List<Action> actions = g.getActions(obj.getName());
		for (int i=0; actions!=null && i<actions.size(); i++) {
			Action action = actions.get(i);
			if(action!=null)
			{
				String a = actionToJson(obj, action, row, false, context);
				if (a != null) {
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append(a);
				}
			}
		}
		json.append("]");

		// Templates
		if (obj.getPrintTemplates() != null) {
			json.append(",\"printtemplates\":[");
			int n = 0;
			for (Map.Entry<String,PrintTemplate> e : obj.getPrintTemplates().entrySet()) {
				// A comma is written before every template except the first.
				if (n++ > 0) json.append(",");
				json.append(printTemplateToJson(obj, row, e.getValue()));
			}
			json.append("]");
		}

		return json.append("}").toString();
	}


	/**
	 * Convert print template metadata to JSON string
	 * @param obj Object
	 * @param row Row data
	 * @param prt Template
	 * @return JSON string
	 */
	public static String printTemplateToJson(ObjectDB obj, String[] row, PrintTemplate prt) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("name", prt.getName()));
		json.append(",").append(jsonStringDeclaration("label", prt.getDisplay()));
		json.append(",").append(jsonStringDeclaration("mime", prt.getMIMEType()));
		json.append(",").append(jsonStringDeclaration("type", prt.getType()));
		json.append(",").append(jsonStringDeclaration("usage", prt.getUsage()));
		json.append(",").append(jsonDeclaration("enabled", obj.isPrintTemplateEnable(row, prt.getName())));
		return json.append("}").toString();
	}

	/**
	 * Convert action metadata to JSON string
	 * @param obj Object
	 * @param action Action
	 * @param row Row data
	 * @param create Is create mode
	 * @param context Context
	 * @return JSON string or null to ignore this action
	 */
	public static String actionToJson(ObjectDB obj, Action action, String[] row, boolean create, int context) {
		String name = action.getName();
		// A null result tells callers to skip this action.
		if (name == null) {
			return null;
		}

		// Filter out built-in actions
		if (!action.isCustom()) {
			// With a row, filter out actions which apply to the whole list
			if (row != null) {
				// With a row, built-in actions that work on the whole list are dropped.
				if (
					name.equals("listedit") ||
					name.equals("addlist") ||
					name.equals("delall") ||
					name.equals("updall")||
					name.startsWith("printlist_") ||
					name.startsWith("mailing_") ||
					name.startsWith("merge")) {
					return null;
				}
			}
			// Without a row, filter out copy and delete which apply to a single row
			else if (name.equals("copy") || name.equals("delete")) {
				return null;
			}
		}
		else{
			// CONTEXT_LIST and CONTEXT_PANELLIST are both treated as list contexts for custom action visibility.
			boolean ctxList=(context == ObjectCore.CONTEXT_LIST || context == ObjectCore.CONTEXT_PANELLIST);
			// In list context, filter out custom actions not visible in list when no row is specified
			if (ctxList && !action.isListVisible() && row == null) {
				return null;
			}
			// In list context, filter out custom actions not visible in list item when a row is specified
			if (ctxList && !action.isListItemVisible() && row != null) {
				return null;
			}
			// In form context, filter out custom actions not visible in form when a row is specified
			if (context == ObjectCore.CONTEXT_UPDATE && !action.isFormVisible() && row != null) {
				return null;
			}
		}
		// Only accepts associate action related to the right parent object (if any)
		if (name.startsWith("associate")) {
			// Associate actions are only kept in CONTEXT_PANELLIST and only when a parent object is set.
			if (context != ObjectCore.CONTEXT_PANELLIST) {
				return null;
			}
			ObjectDB parentObject = obj.getParentObject();
			if (parentObject == null) {
				return null;
			}
			// Associate action names are split on '-' as associate-parent-fk, e.g. "associate-A-b"
			// gives parent "A" and fk "b"; with no parent part the name check below fails and the
			// action is dropped.
			String[] s = name.split("[-]");
			String parent = s.length > 1 ? s[1] : null;
			String fk = s.length > 2 ? s[2] : null;
			if (!parentObject.getName().equals(parent)) {
				return null;
			}
			Link link = parentObject.getLink(obj.getName(), fk);
			if (link == null || !link.isAssociable()) {
				return null;
			}
		}

		StringBuilder json = new StringBuilder();
		Grant g = obj.getGrant();
		
		json.append("{").append(jsonStringDeclaration("id", action.getId()));
		json.append(",").append(jsonStringDeclaration("name", name));
		json.append(",").append(jsonDeclaration("custom", action.isCustom()));
		if (action.isTransition())
			json.append(",").append(jsonDeclaration("transition", true));
		if (action.isServerSide()) {
			json.append(",").append(jsonDeclaration("backend", true));
		} else if (!Tool.isEmpty(action.getURL())) {
			// The URL is prepared first so the params below are decoded from the final URL.
			String url = prepareActionURL(obj, row, action);
			json.append(",").append(jsonStringDeclaration("url", url));
			String target = prepareActionTarget(action);
			if (target!=null)
				json.append(",").append(jsonStringDeclaration("target", target));
			// added params needed by the url
			json.append(",\"params\":{");
			boolean first=true;
			Map<String, String> map = Tool.decodeUrlParams(url, Globals.getPlatformEncoding());
			for (Map.Entry<String, String> p : map.entrySet()) {
				if (!first)
					json.append(",");
				first=false;
				json.append(jsonStringDeclaration(p.getKey(), p.getValue()));
			}
			json.append("}");
		}
		String label = null;
		// Built-in actions below only AND further conditions onto this value, so they can disable
		// an action but never enable one the action or object has disabled.
		boolean enabled = action.isEnabled() && obj.isActionEnable(row,name);
		boolean plus = action.isPlus(), listVisible = action.isListVisible(), listItemVisible = action.isListItemVisible(), formVisible = action.isFormVisible();
		if (!action.isCustom()) {
			ObjectData.Def def = obj.getData().def;
			if ("reload".equals(name)) {
				// Button codes on the definition: ACTION_PLUS puts the button in the plus menu, ACTION_HIDDEN hides
				// it, and any other code shows it outside the plus menu.
				plus = def.m_btn_reload==Action.ACTION_PLUS;
				formVisible = listVisible = def.m_btn_reload!=Action.ACTION_HIDDEN;
			} else if ("prefs".equals(name)) {
				plus = def.m_btn_prefs==Action.ACTION_PLUS;
				formVisible = listVisible = def.m_btn_prefs!=Action.ACTION_HIDDEN;
			} else if ("delete".equals(name)) {
				enabled = enabled && row!=null && !obj.isReadOnly() && g.accessDelete(obj.getName()) && obj.isDeleteEnable(row);
				plus = def.m_btn_del==Action.ACTION_PLUS;
				formVisible = def.m_btn_del!=Action.ACTION_HIDDEN;
			} else if ("copy".equals(name)) {
				enabled = enabled && obj.useForm() && row!=null && !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.canCopy() && obj.isCopyEnable(row);
				plus = def.m_btn_copy==Action.ACTION_PLUS;
				formVisible = def.m_btn_copy!=Action.ACTION_HIDDEN;
			} else if ("export".equals(name)) {
				enabled = enabled && obj.canExport();
				plus = def.m_btn_export==Action.ACTION_PLUS;
				formVisible = listVisible = def.m_btn_export!=Action.ACTION_HIDDEN;
			} else if ("listedit".equals(name)) {
				enabled = enabled && !obj.isReadOnly() && g.accessUpdate(obj.getName()) && obj.isListEditable();
				plus = def.m_btn_listedit==Action.ACTION_PLUS;
				listVisible = def.m_btn_listedit!=Action.ACTION_HIDDEN;
			} else if ("addlist".equals(name)) {
				enabled = enabled && create && obj.canListAccessNewLine();
				plus = def.m_btn_listadd==Action.ACTION_PLUS;
				listVisible = def.m_btn_listadd!=Action.ACTION_HIDDEN;
			} else if ("delall".equals(name)) {
				enabled = enabled && !obj.isReadOnly() && g.accessDelete(obj.getName()) && obj.canDeleteAll();
				plus = def.m_btn_delall==Action.ACTION_PLUS;
				listVisible = def.m_btn_delall!=Action.ACTION_HIDDEN;
			} else if ("updall".equals(name)) {
				enabled = enabled && !obj.isReadOnly() && g.accessUpdate(obj.getName()) && obj.canUpdateAll();
				plus = def.m_btn_updall==Action.ACTION_PLUS;
				listVisible = def.m_btn_updall!=Action.ACTION_HIDDEN;
			} else if (name.startsWith("print_")) {
				// The prefix length is stripped to get the template name: 6 for "print_", 10 for
				// "printlist_", 8 for "mailing_", 9 for "placemap_", 7 for "agenda_".
				String pt = name.substring(6);
				enabled = enabled && obj.canPrint() && row!=null && obj.isPrintTemplateEnable(row, pt);
				label = obj.getPrintTemplate(pt).getDisplay();
			} else if (name.startsWith("printlist_")) {
				String pt = name.substring(10);
				enabled = enabled && obj.canPrint() && row==null && obj.isPrintTemplateEnable(null, pt);
				label = obj.getPrintTemplate(pt).getDisplay();
			} else if (name.startsWith("mailing_")) {
				String pt = name.substring(8);
				enabled = enabled && obj.canPrint() && row==null && obj.isPrintTemplateEnable(null, pt);
				label = obj.getPrintTemplate(pt).getDisplay();
			} else if (name.startsWith("placemap_")) {
				enabled = enabled && obj.getPlaceMap(name.substring(9)).isEnabled();
			} else if (name.startsWith("agenda_")) {
				enabled = enabled && obj.getAgenda(name.substring(7)).isEnabled();
			} else if (name.startsWith("merge")) {
				enabled = enabled && !obj.isReadOnly() && g.accessUpdate(obj.getName()) && obj.isMergeable();
				plus = def.m_btn_merge==Action.ACTION_PLUS;
				listVisible = def.m_btn_merge!=Action.ACTION_HIDDEN;
			}
		}
		json.append(",").append(jsonDeclaration("plus", plus));
		json.append(",").append(jsonDeclaration("enabled", enabled));
		// countRows is only emitted together with listVisible.
		if (listVisible) {
			json.append(",").append(jsonDeclaration("listVisible", true));
			json.append(",").append(jsonDeclaration("countRows", action.countRows()));
		}
		if (listItemVisible)
			json.append(",").append(jsonDeclaration("listItemVisible", true));
		if (formVisible)
			json.append(",").append(jsonDeclaration("formVisible", true));
		// A label taken from a print template overrides the action's own display label.
		json.append(",").append(jsonStringDeclaration("label", label==null ? action.getDisplay(g.getLang()) : label));
		json.append(",").append(jsonDeclaration("showLabel", action.showLabel()));
		String img = action.getImage();
		if(!Tool.isEmpty(img))
			json.append(",").append(jsonStringDeclaration("icon",img));
		
		String help = action.getHelp(g.getLang());
		if(!Tool.isEmpty(help))
			json.append(",").append(jsonStringDeclaration("help",help));
		// Add confirm information if needed
		actionConfirm(action, obj, json);
		return json.append("}").toString();
	}
	/**
	 * Appends confirm flag, expression, fields and UI to an action JSON object that is still open.
	 */
	private static void actionConfirm(Action action, ObjectDB obj, StringBuilder json) {
		Grant g = obj.getGrant();
		json.append(",").append(jsonDeclaration("confirm", action.isConfirm()));
		String confirmExpr = action.getConfirmExpr();
		if (!Tool.isEmpty(confirmExpr)) {
			try {
				String js = obj.prepareExpression(confirmExpr, null, false, true);
				json.append(",").append(jsonStringDeclaration("confirmExpr", js));
			} catch (ScriptException e) {
				// A failing confirm expression is logged and its key omitted, so the action is
				// still emitted.
				AppLog.error(JSONTool.class, "actionConfirm", "Error preparing expr: "+confirmExpr, e, null);
			}
		}
		List<String> fields = action.getConfirmFields();
		if (!Tool.isEmpty(fields)) {
			json.append(",\"fields\":[");
			CoreCache cc = CoreCache.getInstance();
			boolean comma = false;
			for (String f: fields) {
				// Confirm fields are looked up by name in the core cache, not on the object;
				// unknown names are skipped.
				ObjectField field = cc.getField(f, g.getLang());
				if(field !=null)
				{
					if (comma)
						json.append(",");
					else
						comma = true;
					//if list field, load list
					if(field.getType() == ObjectField.TYPE_ENUM || field.getType() == ObjectField.TYPE_ENUM_MULTI)
						field.loadList(obj, field.getListName(), g);
					// Confirm fields are serialized without object, context, row or edit mode.
					json.append(objectFieldMetaDataToJson(g, field, null, ObjectCore.CONTEXT_NONE, null, null));
				}
			}
			json.append("]");
		}
		String confirmUI = action.getConfirmUI();
		if (!Tool.isEmpty(confirmUI))
			json.append(",").append(jsonStringDeclaration("confirmUI", confirmUI));
	}
	public static String prepareActionURL(ObjectDB obj, String[] row, Action action){
		// row_id is only added when a row is given; row[0] is the row id.
		String param="object="+obj.getName()+"&inst="+obj.getInstanceName()+(row!=null ? "&row_id="+row[0] : "");
		String url = action.extractURL(obj, param);
		return obj.prepareActionURL(url, row);
	}
	public static String prepareActionTarget(Action action){
		String target = action.extractTarget();
		// An empty or "_work" target gives null, so no target key is emitted.
		return Tool.isEmpty(target) || "_work".equals(target) ? null : target;
	}
	/**
	 * Convert filters to JSON string
	 * @param obj Object
	 * @param reset Reset filters
	 * @param limited Limited set of filters (or all of them)
	 * @return JSON string
	 */
	public static String filtersToJson(ObjectDB obj, boolean reset, boolean limited) {
		// Resetting happens before filters are read, so the output reflects the reset values.
		if (reset)
			obj.resetFilters();

		StringBuilder json = new StringBuilder();
		json.append("{");

		boolean comma = false;

		// Filters from fields
		for (ObjectField field : obj.getFields()) {
			if(!obj.isFieldForbidden(field) && field.getFullInput()!=null){
				// Dotted full input names become key-safe, e.g. "a.b" becomes "a__b"; the same
				// mapping is used for group keys and totals.
				String name = field.getFullInput().replace(".",JSON_DOT_REPLACEMENT);
				if (!limited || field.isFiltered()) {
					if (field.getType() == ObjectField.TYPE_ENUM || field.getType() == ObjectField.TYPE_ENUM_MULTI) { // Multi-list
						if (comma)
							json.append(",");
						else
							comma = true;
						String[] a = field.getMultiFilter();
						// "%" stands for no filter and is sent as an empty string; several values
						// are sent as an array.
						if (a.length == 1)
							json.append(jsonStringDeclaration(name, a[0].equals("%") ? "" : a[0]));
						else
							json.append(jsonStringDeclaration(name, a));
					}
					else if (field.getType() == ObjectField.TYPE_DATE || field.getType()==ObjectField.TYPE_DATETIME) {
						String dt = field.getFilter();
						if (!Tool.isEmpty(dt)) {
							if (comma)
								json.append(",");
							else
								comma = true;
							json.append(jsonStringDeclaration(name, "%".equals(dt) ? "" : dt));
						}
						String dmin = field.getFilterDateMin();
						// Date bounds are only emitted when set and not the "%" wildcard.
						if (!Tool.isEmpty(dmin) && !"%".equals(dmin)) {
							if (comma)
								json.append(",");
							else
								comma = true;
							json.append(jsonStringDeclaration("dmin__" + name, dmin));
						}
						String dmax = field.getFilterDateMax();
						if (!Tool.isEmpty(dmax) && !"%".equals(dmax)) {
							if (comma)
								json.append(",");
							else
								comma = true;
							json.append(jsonStringDeclaration("dmax__" + name, dmax));
						}
					} else {
						if (comma)
							json.append(",");
						else
							comma = true;
						String f = field.getFilter();
						json.append(jsonStringDeclaration(name, "%".equals(f) ? "" : f));
					}
				}
				// With limited false, order and group entries are emitted for every non-forbidden
				// field with a full input.
				if (!limited || field.isOrdered()) {
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append(jsonDeclaration("order__" + name, field.getOrder()));
				}
				if (!limited || field.isGrouped()) {
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append(jsonDeclaration("group__" + name, field.getGroupByOrder()));
				}
			}
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Get JSON field value
	 * @param field Field
	 * @return JSON string
	 */
	public static String fieldValue(ObjectField field) {
		return fieldValue(field, field.getValue());
	}

	/**
	 * Get JSON field value
	 * @param field Field
	 * @param value Value
	 * @return JSON string
	 */
	public static String fieldValue(ObjectField field, String value) {
		// An empty value always yields JSON null, whatever the field type, before any
		// type-specific rendering.
		if (Tool.isEmpty(value))
			return "null";
		
		int t = field.getType();

		// Boolean
		if (t == ObjectField.TYPE_BOOLEAN)
			return Tool.isTrue(value) ? "true" : "false";

		// Integer case
		if (t == ObjectField.TYPE_INT)
			return Tool.isEmpty(value) ? "0" : value;
			
		// Decimal case
		if (t == ObjectField.TYPE_FLOAT)
			return Tool.isEmpty(value) ? "0" : value;

		// Numeric value returned as a quoted string
		if (t == ObjectField.TYPE_BIGDECIMAL)
			return "\"" + (Tool.isEmpty(value) ? "0" : value) + "\"";

		// Multi-list case
		if(t == ObjectField.TYPE_ENUM_MULTI){
			try{
				// A multi-list value is split on ';', e.g. "A;B" gives ["A","B"]; if that fails it
				// falls through to a quoted string.
				return new JSONArray(value.split(";")).toString();
			}catch(Exception e){}
		}
		
		// JSON field rendering case
		if(t == ObjectField.TYPE_LONG_STRING && "JSON".equals(field.getRendering()))
			try {
				//simple object stored as json
				return new JSONObject(value).toString();
			} catch (Exception eo) {
				try{
					//simple array stored as json
					return new JSONArray(value).toString();
				}catch (Exception e) {}
			}

		// Replace ';' separators by ','
		if(t == 25)
			value=value.replace(";", ",");
		// Other cases
		return "\"" + jsonString(value) + "\"";
	}

	// Object fields function ids
	public static String functIdToJson(ObjectDB obj) {
		// Same as fieldsToJson on all fields but with only function ids.
		return fieldsToJson(obj, null, null, true, false);
	}

	// Object fields
	public static String fieldsToJson(ObjectDB obj) {
		return fieldsToJson(obj, null, null, false, false);
	}

	// Object fields subset
	public static String fieldsToJson(ObjectDB obj, Parameters.InlineParam inlines, String[] fields, boolean onlyFunctIds, boolean timestamps) {
		return obj.toJSON(inlines, obj.getFields(fields), onlyFunctIds, timestamps, "");
	}

	// List
	public static String listToJson(ObjectDB obj, List<String[]> list, Parameters.InlineParam inlines, int context, String[] params, boolean metadata, boolean timestamp, boolean visibleOnly, String edit) {
		// Without metadata the list is serialized by the object directly.
		if (!metadata)
			return obj.toJSON(list, inlines, timestamp, visibleOnly);

		StringBuilder json = new StringBuilder("[");
		for (int i=0; list!=null && i<list.size(); i++) {
			String[] row = list.get(i);
			// The pre/post select hooks run around loading each row, and the row is re-read
			// afterwards so meta and data both reflect any values the hooks changed; the object's
			// current values are overwritten for every row.
			obj.preSelect(row[0], false);
			obj.setValues(row, true);
			obj.postSelect(row[0], false);
			row = obj.getValues();
			String meta = rowMetaDataToJson(obj, context, params, row, visibleOnly, edit);
			String data = obj.toJSON(row, inlines, timestamp, visibleOnly);
			if (i>0) json.append(",");
			json.append("{").append(jsonDeclaration("meta", meta));
			json.append(",").append(jsonDeclaration("data", data));
			json.append("}");
		}
		return json.append("]").toString();
	}

	// Group by
	public static String groupByToJson(ObjectDB obj, List<String[]> list) {
		List<ObjectField> gby = obj.getGroupByFields();
		List<ObjectField> ope = obj.getListOperationFields();

		StringBuilder json = new StringBuilder("[");
		for (int i=0; list!=null && i<list.size(); i++) {
			String[] row = list.get(i);
			// Values are set on the object so field values and display values below come from this
			// row.
			obj.setValues(row);

			String key = "", label = "";
			if (gby != null) {
				for (int j=0; j<gby.size(); j++) {
					// Keys are joined with "," and labels with " > ", e.g. two group fields with
					// display values A and B give label "A > B".
					if (j>0) { key += ","; label += " > "; }
					String field = gby.get(j).getFullInput();
					key += jsonStringDeclaration(field.replace(".", JSON_DOT_REPLACEMENT), obj.getFieldValue(field));
					label += obj.getFieldDisplayValue(field);
				}
			}

			String totals = "";
			if (ope != null) {
				for (int j=0; j<ope.size(); j++) {
					if (j > 0) totals += ",";
					String field = ope.get(j).getFullInput();
					totals += jsonStringDeclaration(field.replace(".", JSON_DOT_REPLACEMENT), obj.getFieldValue(field));
				}
			}

			// The last column of each group-by row holds the group count.
			String count = row[row.length-1];

			if (i > 0) json.append(",");
			json.append("{").append(jsonDeclaration("count", count));
			// A group with no label text is shown as "-".
			json.append(",").append(jsonStringDeclaration("label", label.length()>0 ? label : "-"));
			json.append(",").append(jsonDeclaration("key", "{" + key + "}"));
			if (totals.length() > 0)
				json.append(",").append(jsonDeclaration("totals", "{" + totals + "}"));
			json.append("}");
		}
		return json.append("]").toString();
	}

	// Metadata
	public static String metadata(ObjectDB obj, int context, String[] params, String[] row) {
		// Defaults: not embedded, init true, all fields, no edit mode.
		return metadata(obj, context, params, row, false, true, false, null);
	}
	public static String metadata(ObjectDB obj, int context, String[] params, String[] row, boolean embedded, boolean init, boolean visibleOnly, String edit) {
		String json = objectMetaDataToJson(obj, context, params, row, init, visibleOnly, edit);
		// Embedded output is returned bare; otherwise it is wrapped as the "objectMetaData"
		// response.
		return embedded ? json.toString() : jsonResponse("objectMetaData", json.toString());
	}

	// Filters
	public static String filters(ObjectDB obj, boolean reset) {
		// CONTEXT_NONE and the full, not limited, set of filters.
		return filters(obj, ObjectCore.CONTEXT_NONE, reset, false);
	}

	/**
	 * Get object filters in JSON format
	 * @param obj object instance
	 * @param context web service context
	 * @param reset reset flag
	 * @return filters in JSON format
	 */
	public static String filters(ObjectDB obj, int context, boolean reset) {
		return filters(obj, context, reset, false);
	}

	/**
	 * Get object filters in JSON format
	 * @param obj object instance
	 * @param context web service context
	 * @param reset reset flag
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return filters in JSON format
	 */
	public static String filters(ObjectDB obj, int context, boolean reset, boolean embedded) {
		initWebService(obj, context, null, true, null);
		// filtersToJson is called with false as its third argument here, while list passes true.
		String json = filtersToJson(obj, reset, false);
		return embedded ? json : jsonResponse("filters", json);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId) throws GetException {
		return get(obj, rowId, false);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId, boolean embedded) throws GetException {
		return get(obj, rowId, ObjectCore.CONTEXT_NONE, true, null, null, embedded, false, null, false, null, null, null, 0);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param context web service context
	 * @param fields optional fields
	 * @param inlines inline parameters
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId, int context, String[] fields, Parameters.InlineParam inlines, boolean embedded) throws GetException {
		return get(obj, rowId, context, true, fields, inlines, embedded, false, null, false, null, null, null, 0);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param context web service context
	 * @param timestamps if <code>true</code> include timestamps
	 * @param fields optional fields
	 * @param inlines inline parameters
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @param metadata if <code>true</code> include meta data
	 * @param parent parent parameters
	 * @param social if <code>true</code> include social post count
	 * @param msgs optional messages
	 * @param tv optional tree view
	 * @param node tree view node
	 * @param tvDepth tree view depth
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId, int context, boolean timestamps, String[] fields, Parameters.InlineParam inlines, boolean embedded, boolean metadata, String[] parent, boolean social, List<String> msgs, TreeView tv, TreeView.TreeViewNode node, int tvDepth) throws GetException {
		ObjectFieldSearch[] oldFilters = null;
		ObjectContextWeb ctx;
		try {
			// Select without the current filters
			oldFilters = obj.getFilters();
			obj.resetFilters();
			ctx = initWebService(obj, context, parent, false, null);
			boolean copy = context == ObjectCore.CONTEXT_COPY;
			// A null rowId skips the select, and the JSON is built from the values already loaded
			// in obj. Only CONTEXT_COPY passes copy=true to select.
			if(rowId != null && !obj.select(rowId, copy))
				throw new GetException("Unable to get row ID " + rowId + " for object " + obj.getName());
		} catch(Exception e) {
			throw new GetException(e.getMessage());
		} finally {
			if(oldFilters != null)
				obj.setFilters(oldFilters);
		}
		// ctx is always assigned here, because any failure in the block above leaves through the
		// rethrow.
		try {
			ctx.apply(obj);
			// Metadata reads obj.getValues() before any populate, so for CONTEXT_CREATE it reflects the
			// unpopulated values.
			String md = metadata ? metadata(obj, context, null, obj.getValues(), true, false, false, null) : null;
			Long soc = social ? Long.valueOf(SocialTool.countPosts(obj.getGrant(), obj.getName(), rowId, null, false, false)) : null;
			if(context == ObjectCore.CONTEXT_CREATE)
				obj.populate(true);
			String json = tv == null ? fieldsToJson(obj, inlines, fields, false, timestamps) : tv.toJSON(obj, inlines, metadata, node, tvDepth);
			// The record is wrapped under "data" only when metadata or social is asked for. In
			// that case msgs is added when not null; otherwise msgs is ignored.
			if(metadata || social) {
				json = "{" + jsonDeclaration("data", json)
					+ (md != null ? "," + jsonDeclaration("meta", md) : "")
					+ (soc != null ? "," + jsonDeclaration("social", soc) : "")
					+ (msgs != null ? ",\"msgs\":" + jsonStringArray(msgs) : "") + "}";
			}
			return embedded ? json : jsonResponse("get", json);
		} catch(Exception e) {
			throw new GetException(e.getMessage());
		}
	}

	/**
	 * Get a document field in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param field document field name
	 * @return document in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String document(ObjectDB obj, String rowId, String field) throws GetException {
		return document(obj, rowId, field, false, false);
	}

	/**
	 * Get a document field in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param field document field name
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @param copy copy flag
	 * @return document in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String document(ObjectDB obj, String rowId, String field, boolean embedded, boolean copy) throws GetException {
		try {
			ObjectFieldSearch[] old = obj.getFilters();
			obj.resetFilters();
			if(rowId != null && !obj.select(rowId)) {
				obj.setFilters(old);
				throw new GetException("Unable to get row ID " + rowId + " for object " + obj.getName());
			}
			obj.setFilters(old);
			String json = jsonDocument(obj.getGrant(), obj.getFieldValue(field), true, true, copy);
			return embedded ? json : jsonResponse("document", json);
		} catch(Exception e) {
			throw new GetException(e.getMessage());
		}
	}

	/**
	 * Search records in JSON format
	 * @param obj object instance
	 * @param context web service context
	 * @param searchParams search parameters
	 * @param page page (negative for no pagination)
	 * @param inlines inline parameters
	 * @param embedded if <code>true</code> the JSON is not wrapped
	 * @param metadata if <code>true</code> include meta data
	 * @param historic if <code>true</code> include history records
	 * @param totals if <code>true</code> include list totals
	 * @param social if <code>true</code> include social post count
	 * @param timestamp if <code>true</code> include timestamps
	 * @param visibleOnly if <code>true</code> only visible fields
	 * @param edit edit parameter
	 * @param groupby if <code>true</code> search with group by fields
	 * @param partial if <code>true</code> the list state of the object is restored afterwards
	 * @return list in JSON format
	 */
	public static String list(ObjectDB obj, int context, String[] searchParams, int page, Parameters.InlineParam inlines, boolean embedded, boolean metadata, boolean historic, boolean totals, boolean social, boolean timestamp, boolean visibleOnly, String edit, boolean groupby, boolean partial) {
		obj.setListTree(false);
		// Current list state to restore on partial search
		int curPage = obj.getCurrentPage();
		int maxPage = obj.getMaxPage();
		int curPos = obj.getCurrentPos();
		List<String[]> curList = obj.getCurrentList();
		if(groupby && obj.getGroupByFields() == null)
			groupby = false;
		String md = metadata ? metadata(obj, context, null, null, true, false, visibleOnly, edit) : null;
		int size = obj.getListSize();
		// With page < 0 (no pagination) 0 is passed as the count limit; otherwise the list size is
		// passed.
		int max = page < 0 ? 0 : size;
		long count = groupby ? obj.getCountGroupBy(max) : obj.getCount(max);
		if(page >= 0) {
			// An out-of-range page is clamped. For example, page 7 with a max page of 3 becomes 3.
			if(page > obj.getMaxPage())
				page = obj.getMaxPage();
			obj.setCurrentPage(page);
		}
		List<String[]> res;
		String json;
		if(groupby) {
			res = obj.searchGroupBy(page >= 0, size);
			json = groupByToJson(obj, res);
		} else {
			res = obj.search(page >= 0, size);
			json = listToJson(obj, res, inlines, context, searchParams, metadata, timestamp, visibleOnly, edit);
		}
		// History and social counts are computed after the search, so they follow the rows of the
		// page just fetched.
		String hist = historic ? historic(obj, 0) : null;
		String tot = totals ? listTotals(obj) : null;
		// A plain embedded search returns the bare list, with no count or paging keys.
		if(embedded && md == null && hist == null && tot == null && !groupby)
			return json;
		List<String> ids = obj.getSelectedIds();
		String selectedIds = ids != null ? jsonStringArray(ids) : null;
		String soc = social ? socialCount(obj) : null;
		// The count is never reported below the number of rows actually returned.
		String result = "{" + jsonDeclaration("count", Math.max(count, res.size()))
			+ (page >= 0 ? "," + jsonDeclaration("maxpage", obj.getMaxPage()) + "," + jsonDeclaration("page", obj.getCurrentPage()) + "," + jsonDeclaration("pagesize", size) : "")
			+ "," + jsonDeclaration("list", json)
			+ (md != null ? "," + jsonDeclaration("meta", md) : "")
			+ (md != null ? "," + jsonDeclaration("filters", filtersToJson(obj, false, true)) : "")
			+ (hist != null ? "," + jsonDeclaration("hist", hist) : "")
			+ (soc != null ? "," + jsonDeclaration("social", soc) : "")
			+ (tot != null ? "," + jsonDeclaration("totals", tot) : "")
			+ "," + jsonDeclaration("selectedIds", selectedIds) + "}";
		// The restore runs after result is built, because historic and socialCount read the
		// current list of the search.
		if(partial) {
			obj.setCurrentPage(curPage);
			obj.setMaxPage(maxPage);
			obj.setCurrentPos(curPos);
			obj.setCurrentList(curList);
		}
		return result;
	}

	/**
	 * Count records in JSON format
	 * @param obj object instance
	 * @return count in JSON format
	 */
	public static String count(ObjectDB obj) {
		long count = obj.getCount();
		int size = obj.getListSize();
		// The paging keys are only added when the list size is positive, and the page is always 0
		// here.
		return "{" + jsonDeclaration("count", count)
			+ (size > 0 ? "," + jsonDeclaration("page", 0) + "," + jsonDeclaration("maxpage", obj.getMaxPage()) + "," + jsonDeclaration("pagesize", size) : "") + "}";
	}

	/**
	 * List totals in JSON format
	 * @param obj object instance
	 * @return totals in JSON format or <code>null</code> if no list operation fields
	 */
	public static String listTotals(ObjectDB obj) {
		if(!Tool.isEmpty(obj.getListOperationFields())) {
			StringBuilder json = new StringBuilder();
			json.append("{");
			// Set all operator values first so that evaluated operators can use them
			for(ObjectField f : obj.getListOperationFields()) {
				// Forbidden fields are skipped in both passes. If all of them are forbidden, the
				// result is "{}" rather than null.
				if(obj.isFieldForbidden(f))
					continue;
				String opeVal = f.getListOperatorValue();
				if(opeVal != null)
					f.setValue(opeVal);
			}
			boolean first = true;
			for(ObjectField f : obj.getListOperationFields()) {
				if(obj.isFieldForbidden(f))
					continue;
				String opeVal = f.getListOperatorValue();
				if(opeVal != null) {
					if(f.getListOperator() == ObjectField.LIST_CALC)
						opeVal = f.eval(obj, 0);
					f.setValue(opeVal);
					if(!first)
						json.append(",");
					json.append(f.toJSON(obj.getGrant(), null, false));
					first = false;
				}
			}
			json.append("}");
			return json.toString();
		}
		return null;
	}

	/**
	 * History records of the current list in JSON format
	 * @param obj object instance
	 * @param page history page
	 * @return history in JSON format or <code>null</code> if history object is not granted
	 */
	public static String historic(ObjectDB obj, int page) {
		// The history object name is the object name with "Historic" appended. Without access to
		// it, no history is returned.
		String name = obj.getName() + "Historic";
		if(!obj.getGrant().accessObject(name))
			return null;
		StringBuilder hist = new StringBuilder();
		StringBuilder actors = new StringBuilder();
		List<String> logins = new ArrayList<>();
		ObjectDB h = obj.getGrant().getTmpObject(name);
		String s;
		// The filter, page and search calls change the state of h, so the whole sequence runs
		// under its lock.
		synchronized(h) {
			hist.append("[");
			h.resetFilters();
			int idx = h.getFieldIndex("created_by_hist");
			Parameters.InlineParam inlines = new Parameters.InlineParam(false, true, true);
			// This produces one history array per current list row, in list order. Column 0 of
			// each row is used as its row ID. The same history page applies to every row.
			for(int i = 0; i < obj.getCurrentList().size(); i++) {
				h.setFieldFilter("row_ref_id", obj.getCurrentList().get(i)[0]);
				h.setCurrentPage(page);
				List<String[]> v = h.search(true);
				if(i > 0)
					hist.append(",");
				hist.append(listToJson(h, v, inlines, ObjectCore.CONTEXT_NONE, null, false, false, true, null));
				// When the history object has no created_by_hist field, actors stays an empty
				// object.
				if(idx >= 0) {
					for(int j = 0; j < v.size(); j++) {
						String login = v.get(j)[idx];
						// Each login is added once, so a user appears only once among the actors,
						// whatever the number of entries.
						if(!logins.contains(login))
							logins.add(login);
					}
				}
			}
			hist.append("]");
			actors.append("{");
			boolean comma = false;
			for(int i = 0; i < logins.size(); i++) {
				String login = logins.get(i);
				String user = jsonUser(obj.getGrant(), login, true, true);
				// Logins for which jsonUser gives nothing are left out. The comma flag keeps the
				// separators correct when some are skipped.
				if(!Tool.isEmpty(user)) {
					if(comma)
						actors.append(",");
					else
						comma = true;
					actors.append("\"" + jsonString(login) + "\":" + user);
				}
			}
			actors.append("}");
			s = "{" + jsonDeclaration("list", hist) + "," + jsonDeclaration("actors", actors) + "}";
		}
		return s;
	}

	/**
	 * Social post counts of the current list in JSON format
	 * @param obj object instance
	 * @return counts in JSON format or <code>null</code> if social posts are not granted
	 */
	public static String socialCount(ObjectDB obj) {
		Grant g = obj.getGrant();
		if(!g.accessObject("SocialPost"))
			return null;
		StringBuilder json = new StringBuilder();
		json.append("[");
		// The counts array is aligned with the current list order. Column 0 holds the row ID.
		for(int i = 0; i < obj.getCurrentList().size(); i++) {
			if(i > 0)
				json.append(",");
			String id = obj.getCurrentList().get(i)[0];
			json.append(SocialTool.countPosts(g, obj.getName(), id, null, false, false));
		}
		json.append("]");
		return json.toString();
	}

	/**
	 * Convert a process meta data to JSON format
	 * @param pcs process
	 * @return process meta data in JSON format
	 */
	public static String processMetaDataToJson(Processus pcs) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("id", pcs.getId()));
		json.append(",").append(jsonStringDeclaration("name", pcs.getName()));
		json.append(",").append(jsonStringDeclaration("label", pcs.getDisplay()));
		json.append(",").append(jsonDeclaration("screenflow", pcs.isScreenFlow()));
		// The process must have a begin activity, or this line throws.
		json.append(",").append(jsonStringDeclaration("begin", pcs.getBegin().getStep()));
		Grant g = pcs.getGrant();
		json.append(",").append(jsonDeclaration("read", pcs.isReadGranted(g)));
		json.append(",").append(jsonDeclaration("create", pcs.isNewGranted(g)));
		json.append(",").append(jsonDeclaration("cancel", pcs.isCancelGranted(g)));
		List<Activity> acy = pcs.getActivities();
		json.append(",\"steps\":{");
		// A null activity list gives an empty "steps" object. Steps are keyed by step, so two
		// activities with the same step would produce duplicate keys.
		for(int i = 0; acy != null && i < acy.size(); i++) {
			Activity a = acy.get(i);
			if(i > 0)
				json.append(",");
			json.append(jsonDeclaration(a.getStep(), activityMetaDataToJson(a)));
		}
		json.append("}");
		json.append("}");
		return json.toString();
	}

	/**
	 * Convert an activity meta data to JSON format
	 * @param a activity
	 * @return activity meta data in JSON format
	 */
	public static String activityMetaDataToJson(Activity a) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("id", a.getId()));
		json.append(",").append(jsonStringDeclaration("step", a.getStep()));
		json.append(",").append(jsonStringDeclaration("name", a.getName()));
		json.append(",").append(jsonStringDeclaration("label", a.getDisplay()));
		json.append(",").append(jsonStringDeclaration("type", a.getType()));
		json.append(",").append(jsonDeclaration("userDialog", a.isUserDialog()));
		if(a.getTemplate() != null)
			json.append(",").append(jsonStringDeclaration("template", a.getTemplate()));
		// The grant comes from the activity's process, and all access flags below use it.
		Grant g = a.getProcessus().getGrant();
		json.append(",").append(jsonDeclaration("read", a.isReadGranted(g)));
		json.append(",").append(jsonDeclaration("write", a.isWriteGranted(g)));
		json.append(",").append(jsonDeclaration("cancel", a.isCancelGranted(g)));
		if(!Tool.isEmpty(a.getHelp()))
			json.append(",").append(jsonStringDeclaration("help", a.getHelp()));
		if(!Tool.isEmpty(a.getMiniHelp()))
			json.append(",").append(jsonStringDeclaration("tip", a.getMiniHelp()));
		json.append(",").append(jsonStringDeclaration("reversible", a.getReversible()));
		// The duration and the deadline are only output for a positive duration. The deadline is
		// computed from the current time on each call.
		if(a.getDuration() > 0L) {
			json.append(",").append(jsonDeclaration("duration", a.getDuration()));
			json.append(",").append(jsonStringDeclaration("deadline", a.getDeadline(new Date())));
		}
		// Activity data by group
		json.append(",\"data\":{");
		boolean first = true;
		Map<String, List<Data>> data = a.data();
		for(Map.Entry<String, List<Data>> entry : data.entrySet()) {
			String group = entry.getKey();
			List<Data> list = entry.getValue();
			if(!first)
				json.append(",");
			first = false;
			json.append("\"" + jsonString(group) + "\":{");
			for(int i = 0; i < list.size(); i++) {
				if(i > 0)
					json.append(",");
				Data d = list.get(i);
				// Data entries are keyed by name within their group, so duplicate names in one
				// group give duplicate JSON keys.
				json.append("\"" + jsonString(d.getName()) + "\":{");
				json.append(jsonStringDeclaration("id", d.getId()));
				if(!Tool.isEmpty(d.getValue()))
					json.append(",").append(jsonStringDeclaration("value", d.getValue()));
				if(d.getField() != null)
					json.append(",").append(jsonDeclaration("field", objectFieldMetaDataToJson(g, d.getField())));
				json.append("}");
			}
			json.append("}");
		}
		json.append("}");
		List<Transition> trs = a.getProcessus().getNext(a.getStep());
		// The "transitions" key is left out when no transition follows this step.
		if(!Tool.isEmpty(trs)) {
			json.append(",\"transitions\":[");
			for(int i = 0; i < trs.size(); i++) {
				if(i > 0)
					json.append(",");
				json.append(transitionMetaDataToJson(g, trs.get(i)));
			}
			json.append("]");
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Convert a transition meta data to JSON format
	 * @param g Grant instance
	 * @param t transition
	 * @return transition meta data in JSON format
	 */
	public static String transitionMetaDataToJson(Grant g, Transition t) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("id", t.getId()));
		// Every transition is flagged as primary.
		json.append(",").append(jsonDeclaration("primary", true));
		if(!Tool.isEmpty(t.getName()))
			json.append(",").append(jsonStringDeclaration("name", t.getName()));
		json.append(",").append(jsonStringDeclaration("next", t.toActivity().getStep()));
		if(!Tool.isEmpty(t.getCondition()))
			json.append(",").append(jsonStringDeclaration("condition", t.getCondition()));
		// The label comes from the action in the grant's language, so a transition without an
		// action has no label.
		if(t.getAction() != null) {
			json.append(",").append(jsonStringDeclaration("action", t.getAction().getName()));
			json.append(",").append(jsonStringDeclaration("label", t.getAction().getDisplay(g.getLang())));
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Get a process meta data in JSON format
	 * @param pcs process
	 * @return process meta data in JSON format
	 */
	public static String processMetadata(Processus pcs) {
		return processMetadata(pcs, false);
	}

	/**
	 * Get a process meta data in JSON format
	 * @param pcs process
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return process meta data in JSON format
	 */
	public static String processMetadata(Processus pcs, boolean embedded) {
		String json = processMetaDataToJson(pcs);
		return embedded ? json : jsonResponse("processMetaData", json);
	}

	/**
	 * JSON-encode action plan (activity) data
	 * @param p Process
	 * @param f Activity file
	 * @param obj Activity object (if any)
	 * @param metadata Include data meta-data?
	 * @return JSON encoded data
	 */
	public static String activityDataToJson(Processus p, ActivityFile f, ObjectDB obj, boolean metadata) {
		StringBuilder json = new StringBuilder();
		// A missing activity file gives the JSON literal null, not an object.
		if (f==null)
			return "null";
		Activity a = f.getActivity();
		Grant g = p.getGrant();
		// The activity is editable only when the file is not read-only, the user may write the
		// activity, and its status is STATE_RUNNING.
		boolean readonly = f.isReadOnly() || !a.isWriteGranted(g) || f.getStatus()!=ActivityFile.STATE_RUNNING;

		json.append("{").append(JSONTool.jsonStringDeclaration("pid", p.getPID()));
		json.append(",").append(JSONTool.jsonStringDeclaration("aid", f.getAID()));
		json.append(",").append(JSONTool.jsonStringDeclaration("step", a.getStep()));
		json.append(",").append(JSONTool.jsonStringDeclaration("status", f.getStatus()));
		json.append(",").append(JSONTool.jsonDeclaration("readonly", readonly));

		String tpl = a.getUITemplate();
		if (!Tool.isEmpty(tpl))
			json.append(",").append(JSONTool.jsonStringDeclaration("template", tpl));

		// Scheduling and owner fields are only sent for multi-user processes.
		if (p.isMultiUsers()) {
			json.append(",").append(JSONTool.jsonStringDeclaration("start", f.getStartDate()));
			json.append(",").append(JSONTool.jsonStringDeclaration("end", f.getEndDate()));
			json.append(",").append(JSONTool.jsonStringDeclaration("waiting", f.getWaitingTime()));
			json.append(",").append(JSONTool.jsonStringDeclaration("planned", f.getPlanDate()));
			json.append(",").append(JSONTool.jsonStringDeclaration("deadline", f.getDeadline()));
			json.append(",").append(JSONTool.jsonStringDeclaration("ownerId", f.getOwnerId()));
		}

		// Buttons
		List<String> actions = new ArrayList<>();
		// Read-only activities get no edit buttons; the actions array may then be empty, or hold
		// only the close button for multi-user processes.
		if (!readonly) {
			if (a.isReversible())
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "back")+","+JSONTool.jsonStringDeclaration("label", g.T("BACK"))+","+JSONTool.jsonDeclaration("primary", true)+"}");
			// Screen flows label this button NEXT, other processes VALID.
			actions.add("{"+JSONTool.jsonStringDeclaration("action", "validate")+","+JSONTool.jsonStringDeclaration("label", g.T(p.isScreenFlow() ? "NEXT" : "VALID"))+","+JSONTool.jsonDeclaration("primary", true)+"}");
			// Each outgoing transition becomes its own action entry; a null list adds nothing.
			List<Transition> act = p.getNextActions(a.getStep(), true);
			for (int i=0; act!=null && i<act.size(); i++)
				actions.add(JSONTool.transitionMetaDataToJson(g, act.get(i)));
			if (p.isMultiUsers())
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "unlock")+","+JSONTool.jsonStringDeclaration("label", g.T("UNLOCK_ACTIVITY"))+"}");
			if (a.isCancelGranted(g))
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "cancel")+","+JSONTool.jsonStringDeclaration("label", g.T(p.isMultiUsers() ? "CANCEL_ACTIVITY" : "SKIP_ACTIVITY"))+"}");
			if (p.isCancelGranted(g))
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "abort")+","+JSONTool.jsonStringDeclaration("label", g.T("CANCEL_PROCESSUS"))+","+JSONTool.jsonDeclaration("confirm", true)+"}");
		}
		if (p.isMultiUsers())
			actions.add("{"+JSONTool.jsonStringDeclaration("action", "close")+","+JSONTool.jsonStringDeclaration("label", g.T("CLOSE"))+","+JSONTool.jsonDeclaration("primary", readonly)+"}");
		json.append(",\"actions\":[");
		for (int i=0; i<actions.size(); i++) {
			if (i>0)
				json.append(",");
			json.append(actions.get(i));
		}
		json.append("]");

		// Activity data UI meta data
		if (metadata)
			json.append(",").append(JSONTool.jsonDeclaration("metadata", activityMetaDataToJson(a)));

		// Object data
		if (obj != null) {
			// A row is only set for single-record types (TYPE_FORM_DEL, TYPE_FORM_NEW, TYPE_FORM_UPD); other types pass null row
			// values to the meta data.
			String[] row = null;
			json.append(",\"object\":{");
			switch(a.getType()) {
				case Activity.TYPE_MONO_SELECT:
				case Activity.TYPE_MULTI_SELECT:
					// Paging values stored in the activity's Page data files take precedence over
					// the object's own count, page and max page.
					DataFile df = f.getDataFile("Page", "Count", false);
					json.append("\"count\":").append(df != null ? df.getValue(0) : obj.getCount());
					df = f.getDataFile("Page", "Num", false);
					json.append(",\"page\":").append(df != null ? df.getValue(0) : obj.getCurrentPage());
					df = f.getDataFile("Page", "Max", false);
					json.append(",\"maxpage\":").append(df != null ? df.getValue(0) : obj.getMaxPage());
					json.append(",\"list\":").append(obj.toJSON(obj.getCurrentList(), new Parameters.InlineParam(false, true, true), false, true));
					break;
				case Activity.TYPE_FORM_DEL:
				case Activity.TYPE_FORM_NEW:
				case Activity.TYPE_FORM_UPD:
					json.append("\"item\":").append(obj.toJSON(new Parameters.InlineParam(false, true, true), null, false, true, ""));
					row = obj.getValues();
					break;
				case Activity.TYPE_SEARCH:
					json.append("\"filters\":").append(filtersToJson(obj, false, true));
					break;
				default: break;
			}
			// Meta data is always appended, even for types that add no list, item or filters.
			json.append(",\"meta\":").append(objectMetaDataToJson(obj, ObjectCore.CONTEXT_NONE, null, row, true, false, null));
			json.append("}");
		}

		// External activity
		if (a.getType() == Activity.TYPE_EXTERN) {
			// A non-empty external URL is preferred; otherwise the external content is embedded
			// instead.
			String url = f.getExternalURL();
			if (!Tool.isEmpty(url))
				json.append(",").append(JSONTool.jsonStringDeclaration("url", url));
			else {
				String content = ProcessForm.getExternalContent(p, f, null);
				json.append(",").append(JSONTool.jsonStringDeclaration("content", content));
			}
		}

		// Data fields individual meta data
		json.append(",\"data\":{");
		// Comma handling uses a flag because map entries have no index; an empty map gives an
		// empty data object.
		boolean first = true;
		Map<String, List<DataFile>> data = f.dataFiles();
		for (Map.Entry<String, List<DataFile>> entry : data.entrySet()) {
			String group = entry.getKey();
			List<DataFile> list = entry.getValue();
			if (!first) json.append(",");
			first = false;
			json.append("\""+JSONTool.jsonString(group)+"\":{");
			for (int i=0; i<list.size(); i++) {
				if (i>0) json.append(",");
				DataFile df = list.get(i);
				json.append("\""+JSONTool.jsonString(df.getName())+"\":{");
				json.append(JSONTool.jsonStringDeclaration("values", p.parseValues(f, df)));
				// The default value is only emitted when it is not empty.
				if (!Tool.isEmpty(df.getData().getValue()))
					json.append(",").append(JSONTool.jsonStringDeclaration("dflt", df.getData().getValue()));
				ObjectField field = df.getData().getField();
				// Field meta data is only emitted when requested and when the data is bound to an
				// object field.
				if (metadata && field!=null)
					json.append(",").append(JSONTool.jsonDeclaration("field", objectFieldMetaDataToJson(g, field)));
				json.append("}");
			}
			json.append("}");
		}
		json.append("}");

		json.append("}");
		return json.toString();
	}

	/**
	 * JSON-encode activity data
	 * @param pcs Process
	 * @param af Activity file
	 * @param object Object (optional)
	 * @return JSON encoded activity
	 */
	public static String activityData(Processus pcs, ActivityFile af, ObjectDB object) {
		return activityData(pcs, af, object, true, false);
	}

	/**
	 * JSON-encode activity data
	 * @param pcs Process
	 * @param af Activity file
	 * @param object Object (optional)
	 * @param metadata Include activity meta-data?
	 * @param embedded Is the JSON embedded in an other JSON structure?
	 * @return JSON encoded activity
	 */
	public static String activityData(Processus pcs, ActivityFile af, ObjectDB object, boolean metadata, boolean embedded) {
		String json = JSONTool.activityDataToJson(pcs, af, object, metadata);
		// Embedded callers get the bare object; otherwise it is wrapped in a response keyed
		// "activity".
		return embedded ? json : jsonResponse("activity", json);
	}

	/**
	 * JSON-encode indexed objects meta data
	 * @param g Grant
	 * @return JSON encoded indexed objects meta data
	 */
	public static String indexMetaDataToJson(Grant g) {
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"indexed\":[");
		List<String> objs = g.accessIndexedObjects();
		for (int i=0; i<objs.size(); i++) {
			if (i>0) json.append(",");
			ObjectDB o = g.getMainObject(objs.get(i));
			json.append("{\"name\":\"").append(o.getName()).append("\",\"label\":\"").append(JSONTool.jsonString(o.getDisplay())).append("\"}");
		}
		json.append("]");
		List<String> docs = DocTool.getIndexedDocObjects();
		// withDocs is only present when a document index list exists.
		if (docs!=null) {
			// A flag rather than the index decides the separator, because objects without access
			// are skipped.
			boolean first = true;
			json.append(",\"withDocs\":[");
			for (String obj : docs) {
				if (!g.accessObject(obj)) continue;
				if (!first) json.append(",");
				first = false;
				ObjectDB o = g.getMainObject(obj);
				json.append("{\"name\":\"").append(o.getName()).append("\",\"label\":\"").append(JSONTool.jsonString(o.getDisplay())).append("\"}");
			}
			json.append("]");
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * JSON-encoded session information
	 * @param g Grant
	 * @param session HTTP session
	 * @param embedded Is the JSON embedded in an other one?
	 * @return JSON encoded session information
	 */
	public static String jsonSessionInfo(Grant g, HttpSession session, boolean embedded) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("login", g.getLogin()));
		json.append(",").append(JSONTool.jsonStringDeclaration("id", session.getId()));
		// The interval is in seconds and integer division truncates, so 1800 gives 30 and 90 gives
		// 1.
		json.append(",").append(JSONTool.jsonDeclaration("timeout", session.getMaxInactiveInterval()/60));
		json.append(",").append(JSONTool.jsonStringDeclaration("created", Tool.toDatetime(new Date(session.getCreationTime()))));
		json.append(",").append(JSONTool.jsonStringDeclaration("lastaccess", Tool.toDatetime(new Date(session.getLastAccessedTime()))));
		// Max inactive interval is in seconds, access time in milliseconds
		json.append(",").append(JSONTool.jsonStringDeclaration("expires", Tool.toDatetime(new Date(session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000L))));
		json.append(",").append(JSONTool.jsonStringDeclaration("timezone", Tool.getTimeZone(false)));
		json.append(",").append(JSONTool.jsonDeclaration("licensed", LicenseTool.isLicensed()));
		String t = g.getAuthToken();
		// Token fields are only sent when the grant holds a non-empty token.
		if (!Tool.isEmpty(t))
			 json.append(",").append(JSONTool.jsonStringDeclaration("authtoken", t))
			 	 .append(",").append(JSONTool.jsonStringDeclaration("authtokenexpires", g.getAuthTokenExpiry()));
		json.append("}");
		return embedded ? json.toString() : jsonResponse("session", json.toString());
	}

	/**
	 * JSON-encoded application information
	 * @param g Grant
	 * @param embedded Is the JSON embedded in an other one?
	 * @return JSON application information as a string
	 */
	public static String jsonAppInfo(Grant g, boolean embedded) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("name", Globals.getApplicationName()));
		json.append(",").append(JSONTool.jsonStringDeclaration("title", g.getWindowTitle()));
		json.append(",").append(JSONTool.jsonStringDeclaration("server", Globals.getServerVendor()+" "+Globals.getServerVersion()));
		json.append(",").append(JSONTool.jsonStringDeclaration("version", g.getVersion()));
		// Version and patch level are joined with a dot, e.g. "5" and "2" give "5.2".
		json.append(",").append(JSONTool.jsonStringDeclaration("platformversion", Globals.getPlatformVersion()+"."+Globals.getPlatformPatchLevel()));
		json.append(",").append(JSONTool.jsonStringDeclaration("encoding", Globals.getPlatformEncoding()));
		json.append(",").append(JSONTool.jsonStringDeclaration("database", g.getDBInfo()));
		json.append("}");
		return embedded ? json.toString() : jsonResponse("info", json.toString());
	}

	/**
	 * JSON-encoded system information
	 * @param g Grant
	 * @param embedded Is the JSON embedded in an other one?
	 * @return JSON-encoded system information
	 */
	public static String jsonSysInfo(Grant g, boolean embedded) {
		StringBuilder json = new StringBuilder();

		SystemTool.SystemInfo info = SystemTool.getInfo();

		json.append("{").append(JSONTool.jsonDeclaration("cacheobject", info.cacheObject));
		json.append(",").append(JSONTool.jsonDeclaration("cacheobjectmax", info.cacheObjectMax));
		json.append(",").append(JSONTool.jsonDeclaration("cachegrant", info.cacheGrant));
		json.append(",").append(JSONTool.jsonDeclaration("cachegrantmax", info.cacheGrantMax));
		json.append(",").append(JSONTool.jsonDeclaration("heapsize", info.heapSize));
		json.append(",").append(JSONTool.jsonDeclaration("heapfreesize", info.heapFreeSize));
		json.append(",").append(JSONTool.jsonDeclaration("heapmaxsize", info.heapMaxSize));
		json.append(",").append(JSONTool.jsonDeclaration("dirdbdoc", info.dirDBDocSize));
		json.append(",").append(JSONTool.jsonDeclaration("dircache", 0)); // TODO: Implement
		json.append(",").append(JSONTool.jsonDeclaration("dirrecyclebin", info.dirBinSize));
		json.append(",").append(JSONTool.jsonDeclaration("diskfree", info.diskFree));
		json.append("}");
		return embedded ? json.toString() : jsonResponse("sysinfo", json.toString());
	}

	/**
	 * JSON-encoded view meta-data
	 * @param g Grant
	 * @param v View
	 * @param parent Parent object
	 * @param home Home page view?
	 * @return JSON-encoded view meta-data
	 */
	public static String viewMetadataToJson(Grant g, View v, ObjectDB parent, boolean home) {
		// Update access on ViewItem decides whether items expose their raw codes, search ids,
		// specs and crosstab definitions, or only the resolved value.
		boolean isAdmin = g.accessUpdate("ViewItem"); // Full access
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("id", v.getId()));
		json.append(",").append(JSONTool.jsonStringDeclaration("name", v.getName()));
		json.append(",").append(JSONTool.jsonStringDeclaration("label", v.getDisplay(g.getLang())));
		// With a parent, visibility depends on whether the parent can reference the view target,
		// not on the view's own flag.
		json.append(",").append(JSONTool.jsonDeclaration("visible", parent==null ? v.isVisible() : parent.canReference(v.getTarget(), v.getReference())));
		json.append(",").append(JSONTool.jsonDeclaration("order", v.getOrder()));
		json.append(",").append(JSONTool.jsonStringDeclaration("icon", v.getIcon()));
		json.append(",").append(JSONTool.jsonStringDeclaration("template", v.getTemplate()));
		if (!Tool.isEmpty(v.getUITemplate()))
			json.append(",").append(JSONTool.jsonStringDeclaration("uiTemplate", v.getUITemplate()));

		String help = v.getHelp(g.getLang());
		if (!Tool.isEmpty(help))
			json.append(",").append(JSONTool.jsonStringDeclaration("help", help));
		if (!Tool.isEmpty(v.getTarget()))
			json.append(",").append(JSONTool.jsonStringDeclaration("target", v.getTarget()));
		if (!Tool.isEmpty(v.getReference()))
			json.append(",").append(JSONTool.jsonStringDeclaration("reference", v.getReference()));

		// Only an external item whose URL is an [EXPR: expression clears this flag. Such a URL is
		// evaluated per request and may carry the parent row id.
		boolean cacheable = true;

		List<View.Item> list = v.getItems();
		if (list != null) {
			json.append(",\"items\":[");
			for (int i = 0; i < list.size(); i++) {
				View.Item item = list.get(i);
				String content = item.getContent();
				// Every branch must leave content as a ready JSON value (quoted string, object or
				// null), because it is later appended raw through jsonDeclaration.
				if (item.getType() == 'L') { // Connected login
					content = "\"" + jsonString(g.getLogin()) + "\"";
				} else if (item.getType() == 'D') { // Current date and time
					try {
						content = "\"" + Tool.getHumanReadableDatetime(new Date(), g.getLang()) + "\"";
					} catch (Exception e) {
						// A date formatting failure yields an empty string rather than failing the
						// whole view.
						content = "\"\"";
					}
				} else if (item.getType() == 'T') { // Current time
					try {
						content = "\"" + Tool.getTimeFormat().format(new Date()) + "\"";
					} catch (Exception e) {
						content = "\"\"";
					}
				} else if (item.getType() == 'C') { // Content is a code
					content = "{\"code\":\"" + jsonString(content) + "\",\"label\":\"" + jsonString(g.T(content)) + "\"}";
				} else if (item.getType() == 'I') { // Content is an image
					// This is a regex replacement, hence the escaped brackets; only the first
					// [root] is replaced.
					String url = content.replaceFirst("\\[root\\]", HTMLTool.getRoot());
					content = isAdmin ? "{\"code\":\"" + jsonString(content) + "\",\"src\":\"" + jsonString(url) + "\"}" : "\"" + jsonString(url) + "\"";
				} else if (item.getType() == 'E') { // External page URL
					try {
						String url = "";
						if (!Tool.isEmpty(content)) {
							if (HTMLTool.isJavascriptStatement(content))
								url = content;
							else if (content.startsWith("[EXPR:")) {
								cacheable = false;
								url = g.evalURLExpression(content);
								if (parent != null && url.indexOf("object=") < 0) // Pass the parent object when the URL names no object
									url = HTTPTool.append(url, "object=" + parent.getName() + "&row_id=" + parent.getRowId());
								// Expression URLs always get embedded=true, after the optional
								// parent object and row id.
								url = HTTPTool.append(url, "embedded=true");
							}
							// Unlike the image branch, this replaces every [root] occurrence, not
							// only the first.
							url = url.replace("[root]", HTMLTool.getRoot());
						}
						content = isAdmin ? "{" +
							"\"code\":\"" + jsonString(content) + "\"," +
							"\"url\":\"" + jsonString(url) + "\"" +
							(item.getParameter("extobject")!=null ? ",\"ext\":\""+jsonString(item.getParameter("extobject"))+"\"" : "") +
							"}" : "\"" + jsonString(url) + "\"";
					} catch (ScriptException e) {
						AppLog.error(JSONTool.class, "viewMetadataToJson", "URL expression evaluation error: " + content, e, g);
						content = "null";
					}
				} else if (item.getType() == 'S') { // Content is a search (arbitrary object with a predefined search)
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					PredefinedSearch.apply(o, item.getFilters(o));
					String obj = o.getName();
					String filters = item.getContent();
					// A scripted object is reported with an empty object name; the instance name
					// is still given.
					content = "{\"object\":\"" + jsonString("ScriptedObjectDB".equals(obj) ? "" : obj) + "\",\"inst\":\"" + jsonString(o.getInstanceName())
						  + "\""
						  + (isAdmin ? ",\"search\":\"" + jsonString(item.getParams().get("searchId")) + "\",\"name\":\"" + jsonString(item.getParams().get("searchName"))
						  + "\",\"spec\":\"" + jsonString(item.getSearchSpec()) + "\"" : "")
						  + ",\"filters\":" + (Tool.isEmpty(filters) ? EMPTY_JSON_OBJECT : filters) + "}";
				} else if (item.getType() == 'P' && parent != null) { // Parent object name and field name
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					// Content is read as "object;field", so "Obj;fld" yields object "Obj" and
					// field "fld"; a missing part is emitted as JSON null.
					String[] src = content.split(";");
					String object = src.length > 0 ? src[0] : null;
					String field = src.length > 1 ? src[1] : null;
					content = "{\"object\":" + (object == null ? "null" : ("\"" + object + "\"")) + (o != null ? ",\"inst\":\"" + o.getInstanceName() + "\"" : "") + ",\"field\":" + (field == null ? "null" : ("\"" + field + "\"")) + "}";
				} else if (item.getType() == 'X') { // Crosstab
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					// Crosstab content is read as "name;object", the reverse of the 'P' order;
					// missing parts are emitted as JSON null.
					String[] src = content.split(";");
					String name = src.length > 0 ? src[0] : null;
					String object = src.length > 1 ? src[1] : null;
					// The crosstab definition is only looked up for admins and when the item
					// object could be resolved.
					Crosstab ct = (o ==null || !isAdmin) ? null : o.getCrosstab(name);
					String options = "";
					Map<String, String> p = item.getParams();
					if (p!=null && p.size()>0)
						for (Map.Entry<String, String> e : p.entrySet()) {
							// Item parameters become an "options" object, which is omitted when
							// there are none.
							if (options.length()>0) options+=",";
							options+=jsonStringDeclaration(e.getKey(), e.getValue());
						}
					content = "{\"object\":" + (object == null ? "null" : ("\"" + object + "\"")) + (o!=null ? ",\"inst\":\"" + o.getInstanceName() + "\"" : "") + ",\"name\":" + (name == null ? "null" : ("\"" + name + "\"")) +
						(options.length()>0?",\"options\":{"+options+"}":"") +
						(isAdmin ? ",\"crosstab\":\"" + jsonString(Crosstab.getCrosstabId(name)) + "\""+
									","+"\"spec\":\"" + jsonString(item.getSearchSpec()) + "\"" +
									(ct!=null?",\"meta\":"+ct.toJSONDefinition() : "")
									: "") +
						"}";
				} else if (item.getType() == 'Z') { // Print
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					// Print content is read as "name;object", the same order as crosstab items.
					String[] src = content.split(";");
					String name = src.length > 0 ? src[0] : null;
					String object = src.length > 1 ? src[1] : null;
					content = "{\"object\":" + (object == null ? "null" : ("\"" + object + "\"")) + (o != null ? ",\"inst\":\"" + o.getInstanceName() + "\"" : "") + ",\"name\":" + (name == null ? "null" : ("\"" + name + "\"")) +
						(isAdmin ? ",\"print\":\"" + jsonString(PrintTemplate.getPrintTemplateId(name, g.getLang())) + "\"" : "") +
						"}";
				} else // String content
					content = "\"" + jsonString(content) + "\"";
				if (i > 0)
					json.append(",");
				json.append("{").append(JSONTool.jsonDeclaration("pos", item.getPosition()));
				json.append(",").append(JSONTool.jsonStringDeclaration("type", item.getType()));
				json.append(",").append(JSONTool.jsonDeclaration("title", item.isTitleVisible()));
				json.append(",").append(JSONTool.jsonStringDeclaration("label", item.getDisplay(g.getLang())));
				json.append(",").append(JSONTool.jsonDeclaration("content", content));
				json.append("}");
			}
			json.append("]");
		}
		
		// Always emitted, even when the view has no items.
		json.append(",").append(JSONTool.jsonDeclaration("cacheable", cacheable));
		
		json.append("}");
		return json.toString();
	}

	/**
	 * Get/Login JSON response
	 * @param g Grant
	 * @param inlinePicture Inline profile picture in JSON response (base64 encoded)
	 * @param web Web
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonGrant(Grant g, boolean inlinePicture, boolean web, boolean embedded) {
		// Builds the grant JSON by hand. Every value goes through jsonDeclaration or
		// jsonStringDeclaration, and each later field is prefixed with a comma, so userid must
		// stay the first key.
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonDeclaration("userid", g.getUserUniqueId()));
		String s = g.getSessionId();
		// The session ID is only present when non-empty, so clients must treat "sessionid" as
		// optional.
		if (!Tool.isEmpty(s))
			json.append(",").append(jsonStringDeclaration("sessionid", s));
		String t = g.getAuthToken();
		// The token expiry is written only with the token itself, so the two keys are either both
		// present or both absent.
		if (!Tool.isEmpty(t)) {
			json.append(",").append(jsonStringDeclaration("authtoken", t));
			json.append(",").append(jsonStringDeclaration("authtokenexpiry", Tool.toDatetime(g.getAuthTokenExpiry())));
		}

		json.append(",").append(jsonStringDeclaration("login", g.getLogin()));
		json.append(",").append(jsonStringDeclaration("lang", g.getLang()));
		json.append(",").append(jsonStringDeclaration("langiso", g.getLang_ISO_639_1()));
		json.append(",").append(jsonStringDeclaration("dateformat", g.getDateFormat()));
		json.append(",").append(jsonStringDeclaration("timezone", Tool.getTimeZone(false)));
		json.append(",").append(jsonDeclaration("minrows", g.getMinRows()));
		json.append(",").append(jsonDeclaration("maxrows", g.getMaxRows()));
		json.append(",").append(jsonStringDeclaration("email", g.getEmail()));
		json.append(",").append(jsonStringDeclaration("firstname", g.getFirstName()));
		json.append(",").append(jsonStringDeclaration("lastname", g.getLastName()));
		View home = g.getHome();
		if (home != null) {
			json.append(",").append(jsonStringDeclaration("home", home.getName()));
			// Only a flag is sent here, telling whether the home view has styles, not the styles
			// themselves.
			json.append(",").append(jsonDeclaration("styles", home.getStyles() != null));
			String theme = home.getTheme();
			if (!Tool.isEmpty(theme))
				json.append("," + jsonStringDeclaration("theme", theme));
			String set = home.getIconSet();
			if (!Tool.isEmpty(set))
				json.append("," + jsonStringDeclaration("iconset", set));
			String font = home.getFont();
			if (!Tool.isEmpty(font))
				json.append("," + jsonStringDeclaration("font", font));
		}
		// Theme, icon set, font and disposition are all optional keys, omitted rather than sent
		// empty.
		if (g.getDisposition() != null)
			json.append("," + jsonStringDeclaration("disposition", g.getDisposition()));
		DocumentDB picture = g.getPicture();
		// With inlinePicture true, the picture document is embedded base64 encoded instead of
		// referenced.
		if (picture != null)
			json.append(",").append(jsonDeclaration("picture", jsonDocument(g, picture, inlinePicture, false, false)));
		json.append(",").append(jsonDeclaration("htmleditor", g.isHtmlEditorEnable()));
		// Splitting an empty responsibility list yields a one-element array holding an empty
		// string, not an empty array.
		json.append(",").append(jsonStringDeclaration("responsibilities", g.getRespList().split(",")));
		// The texts, system parameters, menu, apps, shortcuts, rights and libs below are only sent
		// to the web UI.
		if (web) {
			json.append(",").append(jsonDeclaration("texts", getTexts(g)));
			// getSysParams is called with embedded true, so this is the bare parameter object
			// without the response wrapper.
			json.append(",").append(jsonDeclaration("sysparams", getSysParams(g, true).toString()));
			json.append(",").append(jsonDeclaration("menu", jsonMenu(g, true)));
			json.append(",").append(jsonDeclaration("apps", jsonApps(g)));
			json.append(",").append(jsonDeclaration("shortcuts", jsonShortcuts(g)));
			// Password change is offered only when the ChangePassword object is accessible and the
			// auth method is 0 or 1.
			boolean pwd = g.accessObject("ChangePassword")
						&& (g.getAuthMethod() == 0 || g.getAuthMethod() == 1);
			json.append(",").append(jsonDeclaration("changePwd", pwd));
			// CRUD rights on objects
			List<String> o = g.getObjects();
			json.append(",\"objects\":{");
			// Each object maps to its granted rights, e.g. {"c":1,"d":1} for create and delete
			// without update. An object with no create, update or delete right maps to {}.
			for (int i = 0; i < o.size(); i++) {
				if (i > 0)
					json.append(",");
				String obj = o.get(i);
				String crud = "";
				if (g.accessCreate(obj))
					crud += "\"c\":1";
				if (g.accessUpdate(obj))
					crud += (crud.length() > 0 ? "," : "") + "\"u\":1";
				if (g.accessDelete(obj))
					crud += (crud.length() > 0 ? "," : "") + "\"d\":1";
				json.append("\"" + jsonString(obj) + "\":{" + crud + "}");
			}
			json.append("}");
			// Optional libs
			json.append(", \"libs\": {").append(jsonDeclaration("poi", Globals.poiLibAvailable()));
			json.append(",").append(jsonDeclaration("docx4j", Globals.docx4jLibAvailable()));
			json.append(",").append(jsonDeclaration("jgit", Globals.jgitLibAvailable()));
			json.append("}");
			json.append(",").append(jsonDeclaration("monitoring", SystemTool.useClientMonitoring()));
		}
		json.append("}");
		// With embedded set, the raw object is returned so callers can nest it in a larger
		// response.
		return embedded ? json.toString() : jsonResponse("grant", json.toString());
	}

	/**
	 * Get applications JSON array
	 * @param g Grant
	 * @return JSON string
	 */
	public static String jsonApps(Grant g) {
		List<String> homes = g.getHomePages();
		// With no home pages, the JSON literal null is returned. If home pages exist but none
		// resolves to a view, the result is [] instead.
		if (Tool.isEmpty(homes))
			return "null";
		boolean first = true;
		StringBuilder json = new StringBuilder("[");
		for (String home : homes) {
			View view = g.getView(home);
			if (view == null) continue;
			if (!first) json.append(",");
			first = false;
			String scope = view.getScope();
			// A scope starting with http is used as an absolute URL. Otherwise the URL is the UI
			// root with a scope parameter naming the home.
			String url = scope != null && scope.startsWith("http") ? scope : HTTPTool.append(HTMLTool.getUIRoot(), "scope=" + home);
			json.append("{").append(jsonStringDeclaration("home", home))
				.append(",").append(jsonStringDeclaration("label", view.getDisplay(g.getLang())))
				.append(",").append(jsonStringDeclaration("url", url));
			String icon = view.getIcon();
			// An explicit icon wins, then the view logo, and "cloudapp" is used only when neither
			// is set.
			if (Tool.isEmpty(icon)) {
				String logo = view.getLogo(false);
				if (!Tool.isEmpty(logo))
					json.append(",").append(jsonStringDeclaration("logo", logo));
				else
					json.append(",").append(jsonStringDeclaration("icon", "cloudapp")); // Default
			} else
				json.append(",").append(jsonStringDeclaration("icon", icon));
			String help = view.getHelp(g.getLang());
			if (!Tool.isEmpty(help))
				json.append(",").append(jsonStringDeclaration("help", help));
			json.append("}");
		}
		return json.append("]").toString();
	}

	/**
	 * Get shortcuts JSON array
	 * @param g Grant
	 * @return JSON string
	 */
	public static String jsonShortcuts(Grant g) {
		List<Shortcut> list = g.getShortcuts();
		// This also returns the literal null for no shortcuts, but [] when every shortcut is
		// hidden or has no URL.
		if (Tool.isEmpty(list))
			return "null";
		boolean first = true;
		StringBuilder json = new StringBuilder("[");
		for (Shortcut sc : list) {
			if (!sc.isVisible()) continue;
			String url = sc.getURL(g);
			if (Tool.isEmpty(url)) continue;
			if (!first) json.append(",");
			first = false;
			json.append("{").append(jsonStringDeclaration("name", sc.getName()))
				.append(",").append(jsonStringDeclaration("label", sc.getDisplay(g.getLang())))
				.append(",").append(jsonStringDeclaration("url", url))
				.append(",").append(jsonStringDeclaration("target", sc.getTarget()));
			String icon = sc.getIcon();
			if (!Tool.isEmpty(icon))
				json.append(",").append(jsonStringDeclaration("icon", icon));
			String keys = sc.getKeys();
			if (!Tool.isEmpty(keys))
				json.append(",").append(jsonStringDeclaration("keys", keys));
			json.append("}");
		}
		return json.append("]").toString();
	}

	/**
	 * Get User JSON response
	 * @param g Grant
	 * @param login User login ID
	 * @param inlinePicture Inline profile picture in JSON response (base64 encoded)
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonUser(Grant g, String login, boolean inlinePicture, boolean embedded) {
		StringBuilder json = new StringBuilder();
		if (Tool.isEmpty(login))
			return null;
		String userId = User.getUserId(login);
		if (Tool.isEmpty(userId))
			return null;
		// Full CRUD on User is granted temporarily so the lookup works whatever the caller's
		// rights. The previous rights are restored in the finally block.
		boolean[] crud = g.changeAccess("User", true, true, true, true);
		try {
			User usr = (User) g.getTmpObject("User");
			// The temporary User instance is shared per grant, so filters are reset and the select
			// plus reads are done under its lock.
			synchronized (usr) {
				usr.resetFilters();
				if (usr.select(userId)) {
					json.append("{").append(jsonStringDeclaration("login", usr.getFieldValue("usr_login")));
					json.append(",").append(jsonStringDeclaration("lang", usr.getFieldValue("usr_lang")));
					json.append(",").append(jsonStringDeclaration("email", usr.getFieldValue("usr_email")));
					json.append(",").append(jsonStringDeclaration("firstname", usr.getFieldValue("usr_first_name")));
					json.append(",").append(jsonStringDeclaration("lastname", usr.getFieldValue("usr_last_name")));
					ObjectField p = usr.getField("usr_image_id");
					if (!p.isEmpty())
						json.append(",").append(jsonDeclaration("picture", (jsonDocument(g, p.getDocument(), inlinePicture, false, false))));
					json.append("}");
				}
			}
		} finally {
			g.changeAccess("User", crud);
		}
		// Nothing was appended when the user row was not found, which gives null like an unknown
		// login.
		if (json.length() == 0)
			return null;
		return embedded ? json.toString() : jsonResponse("user", json.toString());
	}

	/**
	 * Get List of values
	 * @param g Grant
	 * @param name LOV name
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonListOfValue(Grant g, String name, boolean embedded) {
		ListOfValues l = g.getListOfValues(name);
		// Codes and values are parallel lists, so values must be at least as long as codes.
		List<String> c = l.getCodes(name);
		List<String> v = l.getValues(name);
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < c.size(); i++) {
			if (i > 0)
				json.append(",");
			json.append("{").append(jsonStringDeclaration("code", c.get(i)));
			json.append(",").append(jsonStringDeclaration("value", v.get(i)));
			json.append("}");
		}
		json.append("]");
		return embedded ? json.toString() : jsonResponse("listofvalues", json.toString());
	}

	/**
	 * Format EnumItem list to json Array format
	 * @param items EnumItem list
	 * @return formatted json
	 */
	public static String lovToJson(List<EnumItem> items) {
		// A null list gives null, while an empty list gives "[]".
		if(items == null) return null;

		StringBuilder json = new StringBuilder();

		for(int i = 0; i < items.size(); i++) {
			EnumItem item = items.get(i);
			if(i > 0) {
				json.append(",");
			}
			json.append("{")
				.append(jsonStringDeclaration("code", item.getCode()));
			json.append(",").append(jsonStringDeclaration("value", item.getValue()));
			json.append(",").append(jsonDeclaration("enabled", item.isEnabled()));
			json.append("}");
		}

		return "[" +json+ "]";
	}

	/**
	 * Get system parameters JSON response
	 * @param g Grant
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	@Deprecated
	public static String jsonGetSysParams(Grant g, boolean embedded) {
		return getSysParams(g, embedded).toString();
	}

	/**
	 * Get system parameters JSON response
	 * @param g Grant
	 * @param embedded Embed only data
	 * @return JSON object
	 */
	public static JSONObject getSysParams(Grant g, boolean embedded) {
		CoreCache cc = CoreCache.getInstance();
		Map<String, Serializable> sysparams = g.getParameters();
		JSONObject json = new JSONObject();
		String histParam = Navigator.getHistoryName(g);
		for (Map.Entry<String, Serializable> entry : sysparams.entrySet()) {
			String key = entry.getKey();
			Object o = entry.getValue();
			// Of all HISTORY parameters, only the one for the current navigator is kept, and it is
			// renamed to plain HISTORY.
			if (key.startsWith("HISTORY")) {
				if (!key.equals(histParam)) continue;
				key = "HISTORY"; // Expose the current history parameter under its generic name
			}
			// Non-string values are skipped. Private parameters are kept out unless no core cache
			// exists.
			if (o == null || !(o instanceof String)) continue;
			if (cc == null || !cc.isSysParamPrivate(key))
				json.put(key, o);
		}
		return embedded ? json : getResponse("sysparams", json);
	}

	/**
	 * Get one system parameter JSON response
	 * @param g Grant
	 * @param name Parameter name
	 * @return JSON string
	 */
	@Deprecated
	public static String jsonGetSysParam(Grant g, String name) {
		return getSysParam(g, name).toString();
	}

	/**
	 * Get one system parameter JSON response
	 * @param g Grant
	 * @param name Parameter name
	 * @return JSON object
	 */
	public static JSONObject getSysParam(Grant g, String name) {
		CoreCache cc = CoreCache.getInstance();
		if (cc != null && cc.isSysParamPrivate(name))
			return getError("Restricted access on system parameter " + name, ERRLEVEL_ERROR);
		String value = g.getParameter(name);
		return getResponse("sysparam", new JSONObject().put("name", name).put("value", value));
	}

	/**
	 * Set a system parameter JSON response
	 * @param g Grant
	 * @param name Parameter name
	 * @param value Parameter value
	 * @param save Save the system parameter for the user
	 * @return JSON string of the system parameter
	 */
	public static String jsonSetSysParam(Grant g, String name, String value, boolean save) {
		if (CoreCache.getInstance().isSysParamPrivate(name))
			return error("Restricted access on SysParam " + name, ERRLEVEL_ERROR);

		// The generic HISTORY name is mapped back to the navigator-specific parameter before
		// storing.
		if ("HISTORY".equals(name))
			name = Navigator.getHistoryName(g);
			
		// With save set, the value is stored as a user system parameter. Otherwise it only changes
		// the grant, and an empty value removes it.
		if (save)
			g.setUserSystemParam(g.getLogin(), name, value, false);
		else if (Tool.isEmpty(value))
			g.removeParameter(name);
		else
			g.setParameter(name, value);

		return name != null && name.startsWith("HISTORY") ? getSysParam(g, "").toString() : getSysParam(g, name).toString();
	}

	/**
	 * Get a single text in the current language as a JSON response
	 * @param g Grant
	 * @param code Text code
	 * @return JSON string
	 */
	public static String jsonText(Grant g, String code) {
		return jsonResponse("text", "{" + jsonStringDeclaration("code", code) + "," + jsonStringDeclaration("value", g.T(code)) + "}");
	}

	/**
	 * Get a Texts JSON array in the current language
	 * @param g Grant
	 * @param regex Optional regex to select codes
	 * @return JSON string
	 */
	public static String jsonTextsArray(Grant g, String regex) {
		StringBuilder json = new StringBuilder();
		int n = 0;
		json.append("[");
		for (String code : g.getText().keySet()) {
			// The regex must match the whole code, because String.matches is used.
			if (regex != null && !code.matches(regex)) continue;
			// The comma is written before every entry except the first, as counted by n.
			json.append((n++ == 0 ? "" : ",") +
				"{" + jsonStringDeclaration("code", code) + "," + jsonStringDeclaration("value", g.T(code)) + "}");
		}
		json.append("]");
		return json.toString();
	}

	/**
	 * Get all texts in the current language as a JSON response
	 * @param g Grant
	 * @return JSON string
	 */
	public static String jsonTexts(Grant g) {
		return jsonResponse("texts", jsonTextsArray(g, null));
	}

	/**
	 * Get all texts in the current language
	 * @param g Grant
	 * @return JSON string
	 */
	public static String getTexts(Grant g) {
		return getTexts(g, null);
	}

	/**
	 * Get all texts in the current language
	 * @param g Grant
	 * @param regex Optional regex to select codes
	 * @return JSON string
	 */
	public static String getTexts(Grant g, String regex) {
		JSONObject texts = new JSONObject();
		for (Map.Entry<String, String> e : g.getText().entrySet()) {
			String code = e.getKey();
			if (regex != null && !code.matches(regex)) continue;
			texts.put(code, e.getValue());
		}
		return texts.toString();
	}


	/**
	 * Get accessible menu
	 * @param g Grant
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonMenu(Grant g, boolean embedded) {
		StringBuilder json = new StringBuilder();

		json.append("[");

		List<List<MenuItem>> map = g.getMap();
		for(int i = 0; i < map.size(); i++) {
			List<MenuItem> items = map.get(i);
			// The first item of each group supplies the domain name, label, icon and home page.
			// Because j also starts at 0, that item is listed again under items.
			MenuItem domain = items.get(0);

			if(i > 0){
				json.append(",");
			}
			json.append("{").append(jsonStringDeclaration("name", domain.getDomain()));
			json.append(",").append(jsonStringDeclaration("label", domain.getDomainDisplay()));
			String icon = domain.getDomainIcon();
			json.append(",").append(jsonStringDeclaration("icon", Tool.isEmpty(icon) ? "folder" : icon)); // Default
			json.append(",").append(jsonDeclaration("hasHome", domain.hasHomePage()));
			if(domain.getHomePageName() != null){
				json.append(",").append(jsonStringDeclaration("homePage", domain.getHomePageName()));
			}

			// The comma is tracked separately from j because items rejected by
			// ScriptedGrantHooks.isMenuEnable are skipped.
			boolean comma = false;
			boolean hasExtend = false;
			json.append(",\"items\":[");
			for(int j = 0; j < items.size(); j++) {
				MenuItem item = items.get(j);
				String name = item.getObjectName();
				if(!ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), name)) continue;
				
				if (comma) {
					json.append(",");
				} else {
					comma = true;
				}
				
				if(item.isObject()) {
					List<EnumItem> states = item.getAccessibleStates();
					// An object with accessible states is typed "statusobject" and gets its
					// states, tray and dashboard flags.
					json.append("{").append(jsonStringDeclaration("type", Tool.isEmpty(states) ? "object" : "statusobject"));
					json.append(",").append(jsonStringDeclaration("name", name ));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if(item.isExtended()){
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					if(!item.noSearchForm()){
						json.append(",").append(jsonDeclaration("search", true));
					}
					if (item.hasHistoric()) {
						json.append(",").append(jsonDeclaration("historic", true));
					}
					if(!Tool.isEmpty(states)) {
						// The main object is fetched only for status objects, where its tray and
						// dashboard settings are read.
						ObjectDB o = g.getMainObject(name);

						json.append(",\"states\":[");
						for(int k = 0; k < states.size(); k++) {
							if(k > 0){
								json.append(",");
							}
							EnumItem s = states.get(k);
							json.append("{").append(jsonStringDeclaration("value", s.getCode()));
							json.append(",").append(jsonStringDeclaration("label", s.getValue()));
							json.append("}");
						}
						json.append("]");
						if (o.hasMenuTray()) {
							json.append(",").append(jsonDeclaration("tray", true));
						}
						// Side effect: showing a dashboard adds BPMDashboard access to the grant
						// if it was missing.
						if (o.hasMenuDashboard() && item.hasHistoric()) {
							if (!g. accessObject("BPMDashboard")){
								g.addAccessObject("BPMDashboard");
							}
							json.append(",").append(jsonDeclaration("dashboard", true));
						}
					}
					json.append("}");
				}else if (item.isProcess()) {
					Processus p = g.getProcessus(item.getObjectName(), null);

					json.append("{").append(jsonStringDeclaration("type", "process"));
					json.append(",").append(jsonStringDeclaration("name", name));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if(item.isExtended()){
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					json.append(",").append(jsonDeclaration("create", p.isNewGranted(g)));
					json.append(",\"activities\":[");
					List<Activity> v = p.getActivities();

					boolean first = true;
					for(int k = 0; k < v.size(); k++) {
						Activity a = v.get(k);
						// Only readable user-dialog activities are listed as entry points.
						// TYPE_BEGIN and TYPE_END are excluded.
						if(!a.isReadGranted(g) || !a.isUserDialog() || a.getType()==Activity.TYPE_BEGIN || a.getType()==Activity.TYPE_END) continue; // Reduction of entry points to useful ones
						if(!first){
							json.append(",");
						}
						first = false;
						json.append("{").append(jsonStringDeclaration("step", a.getStep()));
						json.append(",").append(jsonStringDeclaration("label", a.getDisplay()));
						json.append("}");
					}
					json.append("]");
					json.append("}");
				} else if (item.isWorkflow()) {
					json.append("{").append(jsonStringDeclaration("type", "workflow"));
					json.append(",").append(jsonStringDeclaration("name", name ));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if (item.isExtended()) {
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					json.append("}");
				} else if(item.isExtern()) {
					json.append("{").append(jsonStringDeclaration("type", "external"));
					json.append(",").append(jsonStringDeclaration("name", name));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if(item.isExtended()){
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					String url = item.getURL(g);
					// The stored URL is split into an href and a target for the client.
					json.append(",").append(jsonStringDeclaration("url", HTMLTool.extractHref(url)));
					json.append(",").append(jsonStringDeclaration("target", HTMLTool.extractTarget(url)));
					json.append("}");
				}
			}

			json.append("]");

			// The domain-level extended key is emitted only when at least one item was marked ext.
			if(hasExtend) json.append(",").append(jsonDeclaration("extended", false));

			json.append("}");
		}
		json.append("]");

		return embedded ? json.toString() : jsonResponse("menu", json.toString());
	}

	/**
	 * Build a JSON data configuration object from object configuration
	 * @param obj Object
	 * @return JSON string
	 */
	public static String jsonPreferences(ObjectDB obj) {
		Grant g = obj.getGrant();
		StringBuilder json = new StringBuilder();
		json.append("{\"list\":[");
		Preference p = g.getPreferenceList(obj.getName());
		List<String> fields = p != null ? p.getVisible() : null;
		// Fields
		boolean first = true;
		// The loop starts at index 1, so the field area at index 0 is never written to the list
		// section.
		for (int i = 1; i < obj.getFieldAreas().size(); i++) {
			FieldArea fa = obj.getFieldAreas().get(i);
			if (obj.isAreaVisible(fa, true, true)) {
				if (!first) json.append(",");
				first = false;
				json.append("{").append(JSONTool.jsonStringDeclaration("area", fa.getName())).append(",")
								.append(JSONTool.jsonStringDeclaration("label", fa.getDisplay())).append(",\"fields\":[");
				boolean comma = false;
				for (int j = 0; j < fa.getFields().size(); j++) {
					ObjectField f = fa.getField(j, false);
					ObjectField r = obj.getRootField(f);
					boolean uk = f.isFunctId() && (!f.isReferenced() || r.isFunctId());
					boolean rq = f.isRequired() && !f.isReferenced();
					if (obj.isFieldVisible(f, true, true)) {
						String input = f.getFullInput();
						// Without a stored list preference, every field that is not list-more-only
						// starts visible. With a preference, only fields whose full input matches
						// a stored entry (after trimming) are visible.
						boolean found = Tool.isEmpty(fields) && !f.isListMore(); // Default behaviour: show all non list only fields
						for (int k = 0; !found && fields != null && k < fields.size(); k++) found = input.equals(fields.get(k).trim());
						if (comma) json.append(","); else comma = true;
						// Dots in the field input are written as "__", and savePreferences turns
						// "__" back into dots. For example, "a.b" is sent as "a__b" and stored
						// again as "a.b".
						json.append("{").append(JSONTool.jsonStringDeclaration("name", input.replace(".", JSON_DOT_REPLACEMENT))).append(",")
										.append(JSONTool.jsonStringDeclaration("label", f.getDisplay() + (uk ? " **" : (rq ? " *" : "")))).append(",")
										.append(JSONTool.jsonDeclaration("visible", found))
										.append("}");
					}
				}
				json.append("]");
				json.append("}");
			}
		}
		json.append("]");
		// Search fields
		json.append(",\"search\":[");
		p = g.getPreferenceSearch(obj.getName());
		fields = p != null ? p.getVisible() : null;
		first = true;
		for (int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if (f.getSearch() != ObjectField.SEARCH_NONE && f.getType() != ObjectField.TYPE_ID) {
				String input = f.getFullInput();
				String label = f.getDisplay();
				if (f.getSearchRequiredDefault() == ObjectField.SEARCHREQ_SEMI) label += " *";
				else if (f.getSearchRequiredDefault() == ObjectField.SEARCHREQ_REQ) label += " **";
				boolean found = Tool.isEmpty(fields) && f.getSearchRequired() != ObjectField.SEARCHREQ_EXT; // Default behaviour: show all non disabled search fields
				for (int k = 0; !found && fields != null && k < fields.size(); k++) found = input.equals(fields.get(k).trim());
				if (!first) json.append(",");
				first = false;
				json.append("{").append(JSONTool.jsonStringDeclaration("name", input.replace(".", JSON_DOT_REPLACEMENT))).append(",")
								.append(JSONTool.jsonStringDeclaration("label", label)).append(",")
								.append(JSONTool.jsonDeclaration("visible", found))
								.append("}");
			}
		}
		json.append("]");
		// Actions
		json.append(",\"actions\":[");
		List<Action> act = g.getActions(obj.getName());
		p = g.getPreferenceAction(obj.getName());
		List<String> actions = p != null ? p.getVisible() : null;
		first = true;
		for (int i = 0; act != null && i < act.size(); i++) {
			Action a = act.get(i);
			if (a.getType() != Action.ACTION_HIDDEN) {
				// Unlike the field sections, this default tests the preference itself with
				// isEmpty, not its visible list.
				boolean found = (p == null || p.isEmpty()) && !a.isPlus(); // Default behaviour: show all non plus only actions
				for (int k = 0; !found && actions != null && k < actions.size(); k++) found = a.getName().equals(actions.get(k).trim());
				if (!first) json.append(",");
				first = false;
				json.append("{").append(JSONTool.jsonStringDeclaration("name", a.getName())).append(",")
								.append(JSONTool.jsonStringDeclaration("label", "(" + a.getType() + ") " + Tool.toHTML(a.getDisplay(g.getLang())))).append(",")
								.append(JSONTool.jsonDeclaration("visible", found))
								.append("}");
			}
		}
		json.append("]");
		// Show label
		json.append(",\"actionLabel\":" + (p == null || p.showLabel()));
		// Ends
		json.append("}");
		return json.toString();
	}

	/**
	 * Save preferences for a given object
	 * @param obj Object
	 * @param json JSON configuration
	 */
	public static void savePreferences(ObjectDB obj, String json) {
		Grant g = obj.getGrant();
		// Invalid JSON throws here before any preference is written. A later failure, such as a
		// missing "name", leaves the sections already saved in place.
		JSONObject o = new JSONObject(json);

		// Fields
		JSONArray areas = o.optJSONArray("list");
		String data;
		// A missing "list" array stores "_restore" rather than an empty "visible:hidden" pair.
		if (areas == null)
			data = "_restore";
		else {
			StringBuilder vis = new StringBuilder();
			StringBuilder ext = new StringBuilder();
			for (int a = 0; areas != null && a < areas.length(); a++) {
				JSONObject area = areas.getJSONObject(a);
				JSONArray fields = area.optJSONArray("fields");
				for (int i = 0; fields != null && i < fields.length(); i++) {
					JSONObject f = fields.getJSONObject(i);
					// getString throws when an entry has no "name".
					String name = f.getString("name").replace(JSON_DOT_REPLACEMENT, ".");
					// optBoolean is false when "visible" is absent, so such entries go to the
					// hidden part.
					StringBuilder target = f.optBoolean("visible") ? vis : ext;
					if (target.length() > 0) target.append(",");
					target.append(name);
				}
			}
			// The stored value has the form "visible,...:hidden,...". For example, visible a.b and
			// hidden c give "a.b:c", and no visible fields give ":c".
			data = vis + ":" + ext;
		}
		g.setPreferenceList(obj.getName(), data);

		// Search fields
		JSONArray fields = o.optJSONArray("search");
		if (fields == null)
			data = "_restore";
		else {
			StringBuilder vis = new StringBuilder();
			StringBuilder ext = new StringBuilder();
			for (int i = 0; fields != null && i < fields.length(); i++) {
				JSONObject f = fields.getJSONObject(i);
				String name = f.getString("name").replace(JSON_DOT_REPLACEMENT, ".");
				StringBuilder target = f.optBoolean("visible") ? vis : ext;
				if (target.length() > 0) target.append(",");
				target.append(name);
			}
			data = vis + ":" + ext;
		}
		g.setPreferenceSearch(obj.getName(), data);

		// Actions
		JSONArray actions = o.optJSONArray("actions");
		if (actions == null)
			data = "_restore";
		else {
			StringBuilder vis = new StringBuilder();
			StringBuilder plus = new StringBuilder();
			// The visible part always starts with the label flag, so action names follow it after
			// a comma. For example, visible act1, hidden act2 and labels on give "1,act1:act2".
			String showLabel = o.optBoolean("actionLabel") ? "1" : "0";
			vis.append(showLabel);
			for (int i = 0; actions != null && i < actions.length(); i++) {
				JSONObject a = actions.getJSONObject(i);
				String name = a.getString("name");
				StringBuilder target = a.optBoolean("visible") ? vis : plus;
				if (target.length() > 0) target.append(",");
				target.append(name);
			}
			data = vis + ":" + plus;
		}
		g.setPreferenceAction(obj.getName(), data);
	}

	/**
	 * List social posts
	 * @param g Grant
	 * @param postId Post ID to get only this post or null
	 * @param object Object filter or null
	 * @param rowId Row ID filter or null
	 * @param page Page number (posts are listed only when positive or zero)
	 * @param act Filter posts call to action
	 * @param follow Include follow counters
	 * @param countersOnly If true consider only counters
	 * @param audit Filter audit posts
	 * @param level Audit level filter or null
	 * @return JSON object
	 */
	public static String listSocialPosts(Grant g, String postId, String object, String rowId, int page, boolean act, boolean follow, boolean countersOnly, boolean audit, String level) {
		StringBuilder json = new StringBuilder();
		long count = SocialTool.countPosts(g, object, rowId, null, act, audit);
		// posted counts only the current user's own posts, and it is always 0 in audit mode.
		long posted = audit ? 0 : SocialTool.countPosts(g, object, rowId, g.getUserUniqueId(), false, false);
		json.append("{").append(jsonDeclaration("count", count)).append(",").append(jsonDeclaration("posted", posted));
		if (audit) {
			// Audit level counters use the keys I, W, E and C, which are emitted as info, warn,
			// error and closed.
			Map<String, Long> map = SocialTool.countAuditPosts();
			json.append(",\"levels\":").append("{").append(jsonDeclaration("info", map.get("I"))).append(",")
				.append(jsonDeclaration("warn", map.get("W"))).append(",")
				.append(jsonDeclaration("error", map.get("E"))).append(",")
				.append(jsonDeclaration("closed", map.get("C"))).append("}");
		}
		// With countersOnly, the page, follow counters and list are all omitted.
		if (!countersOnly) {
			json.append(",").append(jsonDeclaration("page", page));
			if (follow)
				json.append(",\"follow\":").append("{").append(jsonDeclaration("followed", SocialTool.countFollows(g, false, "A"))).append(",")
					.append(jsonDeclaration("follower", SocialTool.countFollows(g, true, "A"))).append(",")
					.append(jsonDeclaration("requested", SocialTool.countFollows(g, true, "R"))).append("}");
			json.append(",\"list\":[");
			// A post ID takes precedence over paging. A negative page still reports "page" but
			// yields an empty list.
			if (postId != null) {
				SocialPost p = SocialTool.get(g, postId);
				String x = p.toJSON(g);
				if (x != null) json.append(x);
			} else if (page >= 0) {
				boolean first = true;
				List<SocialPost> list = SocialTool.search(g, object, rowId, page, act, audit, level);
				for (SocialPost p: list) {
					String x = p.toJSON(g);
					// Posts whose toJSON returns null are skipped without leaving a stray comma.
					if (x != null) {
						if (!first) json.append(",");
						first = false;
						json.append(x);
					}
				}
			}
			json.append("]");
		}
		json.append("}");
		return jsonResponse("posts", json.toString());
	}

	/**
	 * Get a social follow
	 * @param g Grant
	 * @param a Author
	 * @return JSON object
	 */
	public static String jsonFollow(Grant g, SocialPost.Author a) {
		String json = a != null ? a.toJSON() : null;
		// A null author is concatenated as the literal null, giving {"author":null}.
		return jsonResponse("follow", "{\"author\":" + json + "}");
	}

	/**
	 * List follows
	 * @param g Grant
	 * @param status Follow status filter
	 * @return JSON object
	 */
	public static String listFollows(Grant g, String status) {
		// Followed
		StringBuilder fd= new StringBuilder();
		// The boolean selects followers when true and followed authors when false.
		List<SocialPost.Author> followed = SocialTool.searchFollows(g, false, status);
		for (int i=0; i<followed.size(); i++) {
			if (i > 0) fd.append(",");
			fd.append(followed.get(i).toJSON());
		}
		// Follower
		StringBuilder fr= new StringBuilder();
		List<SocialPost.Author> follower = SocialTool.searchFollows(g, true, status);
		for (int i=0; i<follower.size(); i++) {
			if (i > 0) fr.append(",");
			fr.append(follower.get(i).toJSON());
		}
		// Result
		return jsonResponse("follow", "{\"followed\":[" + fd + "], \"follower\":[" + fr + "]}");
	}

	/**
	 * List authors from a pattern
	 * @param g Grant
	 * @param req Pattern to match some authors
	 * @param object Object name or null
	 * @param all Searching from all available objects
	 * @return JSON object
	 */
	public static String listAuthors(Grant g, String req, String object, boolean all) {
		StringBuilder list = new StringBuilder();
		List<SocialPost.Author> a = SocialTool.searchAuthor(g, req, object, all);
		for (int i=0; i<a.size(); i++) {
			if (i > 0) list.append(",");
			list.append(a.get(i).toJSON());
		}
		return jsonResponse("follow", "{\"authors\":[" + list + "]}");
	}

	/**
	 * Get a JSON node representing the current news
	 * @param g Grant
	 * @param inlineImages refer images using URL or base64 string
	 * @return string
	 */
	public static String jsonNews(Grant g, boolean inlineImages) {
		StringBuilder json = new StringBuilder();

		// Access to WebNews is granted temporarily when the user lacks it, and it is removed again
		// after the search.
		boolean access = g.accessObject("WebNews");
		if (!access)
			g.addAccessObject("WebNews");

		ObjectDB news = g.getObject("web_WebNews", "WebNews");
		// Clears any filters already on the instance so only the two date bounds below apply.
		news.resetFilters();

		String now = Tool.getCurrentDateTime();
		// Only news with a date at or before now and an expiry date at or after now are returned.
		news.getField("nws_date").setFilterDateMax(now);
		news.getField("nws_expdate").setFilterDateMin(now);

		List<String[]> res = news.search(false);
		for (int i=0; i<res.size(); i++) {
			String[] vals = res.get(i);
			json.append(i==0 ? "" : ",");
			json.append("{")
				  .append(jsonDeclaration("id", vals[0]));
				json.append(",").append(jsonStringDeclaration("date", vals[news.getFieldIndex("nws_date")]));
				json.append(",").append(jsonStringDeclaration("expdate", vals[news.getFieldIndex("nws_expdate")]));
				json.append(",").append(jsonStringDeclaration("title", vals[news.getFieldIndex("nws_title")]));
			// Inline images embed the document node with base64 content. Otherwise only the raw
			// field value is sent.
			if(inlineImages)
				json.append(",").append(jsonDeclaration("image", jsonDocument(g, vals[news.getFieldIndex("nws_image")], true, false, false)));
			else
				json.append(",").append(jsonStringDeclaration("image", vals[news.getFieldIndex("nws_image")]));
				json.append(",").append(jsonStringDeclaration("content", vals[news.getFieldIndex("nws_description")]));
				json.append("}");
		}

		if (!access)
			g.delAccessObject("WebNews");

		return jsonResponse("news", "[" + json + "]");
	}

	/**
	 * Get a JSON node representing a document
	 * @param g Grant
	 * @param docId document ID
	 * @param inlineContent Inline document content
	 * @param inlineThumbnail Inline document thumbnail
	 * @param copy Copy document
	 * @return string
	 */
	public static String jsonDocument(Grant g, String docId, boolean inlineContent, boolean inlineThumbnail, boolean copy) {
		DocumentDB doc = DocumentDB.getDocument(docId, g);
		if (doc == null) return error("No document for ID = " + docId, ERRLEVEL_ERROR);
		return jsonDocument(g, doc, inlineContent, inlineThumbnail, copy);
	}

	/**
	 * Get a JSON node representing an object reference
	 * @param g Grant
	 * @param val Object reference (object name and row ID separated by a colon)
	 * @param inlines Inlines
	 * @return string
	 */
	public static String jsonMetaObject(Grant g, String val, Parameters.InlineParam inlines) {
		if (Tool.isEmpty(val)) return EMPTY_JSON_OBJECT;
		// The value is expected as "Object:rowId", so "User:12" gives object User and row_id 12.
		// Any other number of colon-separated parts yields "{}".
		String[] v = val.split(":");
		if (v.length != 2) return EMPTY_JSON_OBJECT;
		ObjectDB o = null;
		String details = null;
		// When the object is not granted or the row is not found, only object and row_id are
		// returned.
		if(g.accessObject(v[0])) {
			o = g.getTmpObject(v[0]);
			if(o.select(v[1])) {
				details = jsonStringDeclaration("label", o.getDisplay());
				details = details + "," + jsonStringDeclaration("userkeylabel", o.getUserKeyLabel(null));
				details = details + "," + jsonStringDeclaration("icon", Tool.isEmpty(o.getIconCode()) ? "object" : o.getIconCode());
				if(inlines != null && inlines.objects)
					details = details + "," + jsonDeclaration("item", o.toJSON(inlines, null, false));
			}
		}
		return "{" + jsonStringDeclaration("object", v[0]) + "," + jsonStringDeclaration("row_id", v[1]) + (o != null && details != null ? "," + details : "") + "}";
	}

	/**
	 * @param g Grant
	 * @param doc DocumentDB
	 * @param inlineContent Inline document content
	 * @param inlineThumbnail Inline document thumbnail
	 * @param copy Copy document
	 * @return JSON
	 */
	public static String jsonDocument(Grant g, DocumentDB doc, boolean inlineContent, boolean inlineThumbnail, boolean copy) {
		if (doc == null) return null;
		StringBuilder json = new StringBuilder("{");
		// A copy carries the default row ID instead of the source ID, and it always includes the
		// content so the new document gets the bytes.
		String docId = copy ? ObjectField.DEFAULT_ROW_ID : doc.getId();
		json.append(jsonStringDeclaration("id", Tool.isEmpty(docId) ? "" : docId));
		json.append(",").append(jsonStringDeclaration("name", doc.getName()));
		json.append(",").append(jsonStringDeclaration("path", doc.getPath()));
		json.append(",").append(jsonStringDeclaration("mime", doc.getMIME()));
		json.append(",").append(jsonDeclaration("size", doc.getSize()));
		String object = doc.getObjectRef();
		if(object != null)
			json.append(",").append(jsonStringDeclaration("object", doc.getObjectRef()));
		if(doc.getFieldRef() != null)
			json.append(",").append(jsonStringDeclaration("field", doc.getFieldRef()));
		if(doc.getRowIdRef() != null)
			json.append(",").append(jsonStringDeclaration("rowid", doc.getRowIdRef()));
		if (inlineContent || copy) {
			try {
				String c = new String(Base64Tool.encode(doc.getBytes(true)));
				json.append(",").append(jsonStringDeclaration("content", c));
			} catch (Exception e) {
				AppLog.error(JSONTool.class, "jsonDocument", "Error reading document content: " + doc.getId(), e, g);
				json.append(",").append(jsonStringDeclaration("content", ""));
			}
		}
		if (inlineThumbnail) {
			try {
				String c = new String(Base64Tool.encode(doc.getThumbnailBytes(true)));
				json.append(",").append(jsonStringDeclaration("thumbnail", c));
			} catch (Exception e) {
				json.append(",").append(jsonStringDeclaration("thumbnail", ""));
			}
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Read a document
	 * @param g Grant
	 * @param docId Document ID
	 * @param includeContent Include document content or not
	 * @param includeThumbnail Include thumbnail or not
	 * @return JSON object
	 */
	public static String jsonReadDocument(Grant g, String docId, boolean includeContent, boolean includeThumbnail) {
		DocumentDB doc = DocumentDB.getDocument(docId, g);
		// The document is looked up again inside jsonDocument by ID.
		if (doc == null) return error("No document for ID = " + docId, ERRLEVEL_ERROR);
		String object = doc.getObjectRef();
		// Access is checked only for documents attached to a non-empty object reference.
		if(object != null && object.length() != 0 && !g.accessObject(object))
			return error("Object " + object + " not granted", ERRLEVEL_ERROR);
		return jsonResponse("document", jsonDocument(g, docId, includeContent, includeThumbnail, false));
	}

	/**
	 * Write a document (deletes it when content is null)
	 * @param g Grant
	 * @param docId Document ID
	 * @param name Document name
	 * @param path Document path
	 * @param content Document content (base64 encoded)
	 * @param object Object
	 * @param field Field
	 * @param rowId Row ID
	 * @return JSON object
	 */
	public static String jsonWriteDocument(Grant g, String docId, String name, String path, String content, String object, String field, String rowId) {
		String json = null;
		try {
			// A null ID or the default row ID both mean a new document, normalised to "".
			if (docId == null || docId.equals(ObjectField.DEFAULT_ROW_ID)) docId = "";
			// New documents, and documents without a path, use the name as path.
			if(docId.length() == 0 || path == null || path.length() == 0)
				path = name;
			// Null content deletes the document and returns a node with an empty id.
			if (content != null) {
				Message m = DocTool.upload(g, docId, path, Base64Tool.decode(content), null, null, false, object, field, rowId, null, null, null, null, false);
				// The response re-reads the stored document by the ID returned from the upload,
				// without content or thumbnail.
				json = jsonReadDocument(g, (String)m.get("docId"), false, false);
			} else {
				DocTool.delete(g, docId, null, path);
				json = jsonResponse("document", "{" + jsonStringDeclaration("id", "") + "}");
			}
		} catch (Exception e) {
			json = error("Error writing document " + e.getMessage(), ERRLEVEL_ERROR);
		}
		return json;
	}

	/**
	 * Get a JSON node representing an external object
	 * @param g Grant
	 * @param name External object name
	 * @return JSON string
	 */
	public static String jsonExtObject(Grant g, String name) {
		// A null name is checked for access as "".
		if(name == null) name = "";
		if (g.accessObject(name)) {
			StringBuilder json = new StringBuilder();
			ExternalObject extobject = g.getExternalObject(name);
			String id = extobject.getId();
			json.append("{").append(jsonStringDeclaration("id", id));
			json.append(",").append(jsonStringDeclaration("name", name));
			json.append(",").append(jsonStringDeclaration("label", extobject.getDisplay()));
			json.append(",").append(jsonStringDeclaration("help", extobject.getHelp()));
			String icon = extobject.getIconCode();
			json.append(",").append(jsonStringDeclaration("icon", Tool.isEmpty(icon) ? "extobject" : icon));
			String url = extobject.getURL();
			// An explicit URL is used as is. Otherwise an absolute public or private external
			// object URL is built from the name.
			if(Tool.isEmpty(url)) {
				url = HTMLTool.getAbsoluteURL(extobject.isPublic() ? HTMLTool.getPublicExternalObjectURL(name) : HTMLTool.getExternalObjectURL(name));
			}
			json.append(",").append(jsonStringDeclaration("url", url));
			json.append(",").append(jsonStringDeclaration("mime", extobject.getMIMEType()));
			String res = resourcesToJson(extobject.getResources());
			// The resources entry is added only when the converted resources are not empty.
			if (!Tool.isEmpty(res))
				json.append(",").append(jsonDeclaration("resources", res));
			json.append("}");
			return JSONTool.jsonResponse("extobject", json.toString());
		} else {
			return error("External object " + name + " not granted", ERRLEVEL_ERROR);
		}
	}

	/**
	 * Convert a JSON object to a DataXML, without previous item nor object
	 * @param item the JSON to transform
	 * @return a DataXML that contains the object info.
	 */
	public static DataXML JsonToXML(JSONObject item) {
		// Delegates with no previous item and no object.
		return JsonToXML(item, null, null);
	}

	/**
	 * Convert JSON object to XML data
	 * @param item JSON object data
	 * @param olditem Old JSON object data
	 * @param obj Object whose field order is applied to the tags
	 * @return XML data
	 */
	public static DataXML JsonToXML(JSONObject item, JSONObject olditem, ObjectDB obj){
		DataXML data = new DataXML();
		if(item==null)
			return data;

        Iterator<String> fields = item.keys();
        if (fields==null) 
            return data;

        while (fields.hasNext()){
            String field = fields.next();
            try {
	            Object value = item.get(field);
	            Object oldvalue = olditem!=null ? olditem.opt(field) : null;
				// Keys arrive with "__" in place of "." (the form the OpenAPI schema methods
				// emit), so "a__b" becomes tag "a.b". The value lookups above use the original
				// key; the warning below logs the rewritten name.
				field = field.replace(JSON_DOT_REPLACEMENT, ".");
				TagXML t = null;
	            if(value instanceof JSONObject){
	                JSONObject o = (JSONObject)value;
	                // A JSON object with both "name" and "content" is read as a document, even if
	                // it also has "object". The tag becomes "DATA:name:content", and the id
	                // defaults to "".
	                if(o.has("name") && o.has("content")){
		                String id = o.optString("id", "");
		                String docname = o.optString("name");
		                String content = o.optString("content");
		                t = data.add(field,id);
        				t.setDoc("DATA:"+docname+":"+content);
	                }else if(o.has("object")){
	                	String object = o.getString("object");
		                if(o.has("row_id")){
		                    t = data.add(field,object+":"+o.getString("row_id"));
	        			}else if(o.has("item")){
							ObjectXML mo = new ObjectXML();
							mo.addData(JSONTool.JsonToXML(o.getJSONObject("item"),null,null));
		                    t = data.add(field,"",mo,false,null);
	        			}
	                }
            	}else if(value instanceof JSONArray){
            		// Array elements are joined with ";", so ["a","b"] gives "a;b" and an empty
            		// array gives "". getString throws on a non-string element, which skips the
            		// whole field through the catch below.
            		String list = "";
            		JSONArray a = (JSONArray)value;
            		for(int i=0; a!=null && i<a.length(); i++)
            			list += (i>0?";":"")+a.getString(i);
	                t = data.add(field,list);
	            }else {
	                t = data.add(field,value);
	            }
	            // The old value is attached only when a new tag was created. An old document
	            // object (name/content without "object") sets no old value.
	            if(oldvalue!=null && t!=null){
	            	if(oldvalue instanceof JSONObject){
	            		JSONObject o = (JSONObject)oldvalue;
	            		if(o.has("object")){
		                	String object = o.getString("object");
			                if(o.has("row_id")){
			                    t.setOldValue(object+":"+o.getString("row_id"));
		        			}else if(o.has("item")){
								ObjectXML mo = new ObjectXML();
								mo.addData(JSONTool.JsonToXML(o.getJSONObject("item"),null,null));
			                    t.setOldObject(mo);
		        			}
		                }
	            	}else if(oldvalue instanceof JSONArray){
	            		String list = "";
	            		JSONArray a = (JSONArray)oldvalue;
	            		for(int i=0; a!=null && i<a.length(); i++)
	            			list += (i>0?";":"")+a.getString(i);
		                t.setOldValue(list);
            		}else{
						t.setOldValue(oldvalue);
            		}
	            }
            }catch(JSONException e){
            	AppLog.warning(JSONTool.class, "JsonToXML", "Parse field error on "+field, e, null);
			}
        }

        // Reorder tags according to the object fields order if object provided
        if(obj!=null) for(ObjectField f : obj.getFields()){
        	TagXML t = data.removeTag(f.getInput());
        	if(t!=null) data.add(t);
        }

		return data;
    }

	/**
	 * JSON object to map
	 */
	public static Map<String, Object> jsonObjectToMap(JSONObject object){
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> i = object.keys();
		while (i.hasNext()){
			 String key = i.next();
			 Object value = object.get(key);
			 if(value instanceof JSONArray)
				  value = jsonArrayToList((JSONArray)value);
			 else if(value instanceof JSONObject)
				  value = jsonObjectToMap((JSONObject)value);
			 map.put(key,value);
		}
		return map;
	}

	/**
	 * Map to JSON string
	 */
	public static String mapToJSON(Map<String, String> map){
		String json = "";
		if(map!=null) for(Map.Entry<String, String> e : map.entrySet())
			json += (json.length()==0?"":",") + jsonStringDeclaration(e.getKey(), e.getValue());
		return "{"+json+"}";
	}

	private static List<Object> jsonArrayToList(JSONArray array){
		List<Object> list = new ArrayList<Object>();
		for(int i=0; i<array.length(); i++){
			 Object value = array.get(i);
			 if(value instanceof JSONArray)
				  value = jsonArrayToList((JSONArray)value);
			 else if(value instanceof JSONObject)
				  value = jsonObjectToMap((JSONObject)value);
			list.add(value);
		}
		return list;
	}

	/**
	 * OpenAPI authentication error response
	 */
	private static final JSONObject AUTH_ERROR = new JSONObject()
				.put("description", "Authentication error")
				.put("content", new JSONObject()
						.put("application/json", new JSONObject()));

	/**
	 * Get OpenAPI schema 
	 * @param g Grant
	 * @param title Application title
	 * @param version Schema version
	 * @param paths Paths
	 * @param schemas Schemas
	 * @return JSON object
	 */
	public static JSONObject getOpenAPISchema(Grant g, String title, String version, JSONObject paths, JSONObject schemas) throws Exception{
		// A null grant falls back to the system admin, which is used here only to read the server
		// URL.
		if(g==null)
			g = Grant.getSystemAdmin();
		JSONObject s = new JSONObject();
		s.put("openapi", "3.0.0");
		s.put("info", new JSONObject()
				.put("title", title)
				.put("description", "REST APIs for "+title)
				.put("version", version)
				.put("license", new JSONObject()
					.put("name", "Example Vendor license")
					.put("url", "http://vendor.example"))
				.put("contact", new JSONObject()
						.put("name", "Example Vendor")
						.put("url", "http://vendor.example")
						.put("email", "contact@vendor.example")));
		String url = g.getServerURL();
		// With no server URL the "servers" entry is omitted. Otherwise "/api" is appended to the
		// URL.
		if(url!=null)
			s.put("servers", new JSONArray().put(new JSONObject().put("url", url+"/api")));
		// org.json drops a key whose value is null, so a null schemas leaves no "schemas" entry
		// under components.
		s.put("components", new JSONObject()
				.put("securitySchemes", new JSONObject()
						.put("basicAuth", new JSONObject()
								.put("type", "http")
								.put("scheme", "basic"))
						.put("bearerAuth", new JSONObject()
								.put("type", "http")
								.put("scheme", "bearer")
								.put("bearerFormat", "Example Vendor token")))
					.put("schemas", schemas));
		// As above, a null paths leaves no "paths" key.
		s.put("paths", paths);
		return s;
	}

	/**
	 * Add OpenAPI login path
	 * @param paths Paths
	 * @return Paths
	 */
	public static JSONObject addLoginOpenAPIPath(JSONObject paths){
		// put returns the same object, so the caller's paths is changed in place. Any existing
		// "/login" entry is replaced.
		return paths.put("/login", new JSONObject()
					.put("get", new JSONObject()
							.put("description", "Login")
							.put("operationId", "login")
							.put("tags", new JSONArray().put("Application"))
							.put("parameters", new JSONArray()
									.put(new JSONObject()
											.put("name", "_output")
											.put("description", "Optional output format")
											.put("required", false)
											.put("in", "query")
											.put("schema", new JSONObject()
													.put("type", "string")
													.put("enum", new JSONArray()
															.put("json")
															.put("oauth2")))))
							.put("security", new JSONArray()
									.put(new JSONObject()
											.put("basicAuth", new JSONArray())))
							.put("responses", new JSONObject()
									.put("200", new JSONObject()
											.put("description", "User token")
											.put("content", new JSONObject()
													.put("text/plain", new JSONObject())
													.put("application/json", new JSONObject())))
									.put("401", AUTH_ERROR))));
	}

	/**
	 * Add OpenAPI logout path
	 * @param paths Paths
	 * @return Paths
	 */
	public static JSONObject addLogoutOpenAPIPath(JSONObject paths){
		return paths.put("/logout", new JSONObject()
					.put("get", new JSONObject()
							.put("description", "Logout")
							.put("operationId", "logout")
							.put("tags", new JSONArray().put("Application"))
							.put("responses", new JSONObject()
									.put("200", new JSONObject()
											.put("description", "Logout confirmation")
											.put("content", new JSONObject()
													.put("application/json", new JSONObject())))
									.put("401", AUTH_ERROR))
							.put("security", new JSONArray()
									.put(new JSONObject()
											.put("bearerAuth", new JSONArray())))));
	}

	/**
	 * Add action result schema to schemas
	 * @param schemas JSON schemas incomplete structure
	 * @return JSON schemas fully updated
	 */
	public static JSONObject addActionResultSchema(JSONObject schemas){
		return schemas.put("ActionResult", new JSONObject()
					.put("type", "object")
					.put("properties", new JSONObject()
							.put("result", new JSONObject() 
									.put("description", "Action result")
									.put("type", "string"))));
	}

	/**
	 * Add publication result schema to schemas
	 * @param schemas JSON schemas incomplete structure
	 * @return JSON schemas fully updated
	 */
	public static JSONObject addPublicationResultSchema(JSONObject schemas){
		return schemas.put("PublicationResult", new JSONObject()
					.put("type", "object")
					.put("properties", new JSONObject()
							.put("mime", new JSONObject() 
									.put("description", "MIME type")
									.put("type", "string"))
							.put("content", new JSONObject() 
									.put("description", "Content (plain text or base64 encoded)")
									.put("type", "string"))));
	}

	/**
	 * Add OpenAPI application session path
	 * @param paths Paths
	 * @return Paths
	 */
	public static JSONObject addAppSessionOpenAPIPath(JSONObject paths){
		// This 401 response also lists text/plain, so it does not use the shared error object.
		return paths.put("/rest", new JSONObject()
					.put("get", new JSONObject()
							.put("description", "Application session information")
							.put("operationId", "info")
							.put("tags", new JSONArray().put("Application"))
							.put("parameters", new JSONArray()
									.put(new JSONObject()
											.put("name", "texts")
											.put("description", "Texts?")
											.put("required", false)
											.put("in", "query")
											.put("schema", new JSONObject()
													.put("type", "boolean"))))
							.put("security", new JSONArray()
									.put(new JSONObject()
											.put("bearerAuth", new JSONArray())))
							.put("responses", new JSONObject()
									.put("200", new JSONObject()
											.put("description", "Application information")
											.put("content", new JSONObject()
													.put("application/json", new JSONObject())))
									.put("401", new JSONObject()
											.put("description", "Authentication error")
											.put("content", new JSONObject()
													.put("text/plain", new JSONObject())
													.put("application/json", new JSONObject()))))));
	}

	/**
	 * Add OpenAPI business object schema to schemas
	 * @param obj Business object
	 * @param schemas JSON schemas incomplete structure
	 * @return JSON schemas fully updated
	 */
	public static JSONObject addBusinessObjectOpenAPISchema(JSONObject schemas, ObjectDB obj){
		JSONObject props = new JSONObject();
		for(ObjectField f : obj.getFields()){
			if(!f.isTimestampField()){
				JSONArray vals = null;
				// Enumeration field types
				if(f.getType()==ObjectField.TYPE_ENUM || f.getType()==ObjectField.TYPE_ENUM_MULTI){
					vals = new JSONArray();
					for(EnumItem v : f.getList().getAllItems())
						vals.put(v.getCode());
				}
				JSONObject prop = new JSONObject()
						.put("description", f.getDisplay())
						.put("type", TYPES[f.getType()]);
				if(vals!=null)
					prop.put("enum", vals);
				// Dots become "__", for example "a.b" gives "a__b". JsonToXML reverses this.
				// replaceAll takes a regex, hence the escaped dot.
				props.put(f.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT), prop);
			}
		}
		// A null schemas argument starts a new object. The "ArrayOf" entry refers to the object
		// entry by name, so both names must stay in step with the $ref values in the path builder.
		return (schemas==null?new JSONObject():schemas)
				.put(obj.getName(), new JSONObject()
						.put("type", "object")
						.put("properties", props))
				.put("ArrayOf"+obj.getName(), new JSONObject()
						.put("type", "array")
						.put("items", new JSONObject()
								.put("$ref", "#/components/schemas/"+obj.getName())));
	}

	/**
	 * Add OpenAPI business object path
	 * @param paths Paths
	 * @param obj Business object
	 * @param refsToSchemas Use references to schemas
	 * @return Paths
	 */
	public static JSONObject addBusinessObjectOpenAPIPath(JSONObject paths, ObjectDB obj, boolean refsToSchemas){
		// Common parameters
		JSONObject rowIdParam = new JSONObject()
				.put("name", obj.getRowIdField().getName())
				.put("description", "row ID (or _ for all row IDs)")
				.put("required", true)
				.put("in", "path")
				.put("schema", new JSONObject().put("type", "string"));
		JSONArray searchParams = new JSONArray()
				.put(new JSONObject()
						.put("name", "_metadata")
						.put("description", "Metadata?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")))
				.put(new JSONObject()
						.put("name", "_count")
						.put("description", "Count?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")))
				.put(new JSONObject()
						.put("name", "_indexsearch")
						.put("description", "Index search query")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "string")))
				.put(new JSONObject()
						.put("name", "_crosstab")
						.put("description", "Apply pivot table")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "string")))
				.put(new JSONObject()
						.put("name", "_crosstabcubes")
						.put("description", "pivot table data as cubes?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")))
				.put(new JSONObject()
						.put("name", "_doc")
						.put("description", "Documentation?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")));
		JSONArray getParams = new JSONArray()
				.put(rowIdParam)
				.put(new JSONObject()
						.put("name", "_inline_documents")
						.put("description", "Inline documents?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")))
				.put(new JSONObject()
						.put("name", "_inline_thumbnails")
						.put("description", "Inline documents' thumbnails?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")))
				.put(new JSONObject()
						.put("name", "_inline_objects")
						.put("description", "Inline objects?")
						.put("required", false)
						.put("in", "query")
						.put("schema", new JSONObject().put("type", "boolean")));
		JSONArray actionParams = new JSONArray()
				.put(rowIdParam);
		JSONArray postParams = new JSONArray()
				.put(rowIdParam);
		JSONArray publicationParams = new JSONArray()
				.put(rowIdParam);

		// Filters + fields parameters
		for(ObjectField f : obj.getFields()){
			// Technical fields are left out of filters and body parameters. The schema method
			// leaves out only timestamp fields.
			if(!f.isTechnicalField()){
				JSONArray vals = null;
				// Enumeration field types
				if(f.getType()==ObjectField.TYPE_ENUM || f.getType()==ObjectField.TYPE_ENUM_MULTI){
					vals = new JSONArray();
					for(EnumItem v : f.getList().getAllItems())
						vals.put(v.getCode());
				}
				// The same schema instance serves both the search filter and the body parameter of
				// a field.
				JSONObject schema = new JSONObject().put("type", TYPES[f.getType()]);
				if(vals!=null)
					schema.put("enum", vals);
				searchParams.put(new JSONObject()
						.put("name", f.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT))
						.put("description", "Search filter for "+f.getDisplay())
						.put("required", false)
						.put("in", "query")
						.put("schema", schema));
				// Update and create share this single list.
				postParams.put(new JSONObject()
						.put("name", f.getFullInput().replaceAll("\\.", JSON_DOT_REPLACEMENT))
						.put("description", f.getDisplay())
						.put("required", false)
						.put("in", "query")
						.put("schema", schema));
			}
		}

		// Lower-cased name used in operationIds, for example "obj-x-search" for an object named
		// "X".
		String prefix = obj.getName().toLowerCase();
		
		JSONObject recordsResponse = new JSONObject();
		JSONObject recordResponse = new JSONObject();
		JSONObject actionResponse = new JSONObject();
		JSONObject publicationResponse = new JSONObject();
		// Without refsToSchemas, every response content is an empty object. With it, the
		// referenced names must exist in the schemas: the object and "ArrayOf" entries come from
		// addBusinessObjectOpenAPISchema, the others from addActionResultSchema and
		// addPublicationResultSchema.
		if(refsToSchemas){
			recordsResponse.put("schema", new JSONObject()
							.put("$ref", "#/components/schemas/ArrayOf"+obj.getName()));
			recordResponse.put("schema", new JSONObject()
							.put("$ref", "#/components/schemas/"+obj.getName()));
			actionResponse.put("schema", new JSONObject()
							.put("$ref", "#/components/schemas/ActionResult"));
			publicationResponse.put("schema", new JSONObject()
							.put("$ref", "#/components/schemas/PublicationResult"));
		}

		paths.put("/rest/"+obj.getName(), new JSONObject()
						.put("get", new JSONObject()
								.put("description", "Get business object metadata or search records")
								.put("operationId", "obj-"+prefix+"-search")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", searchParams)
								.put("security", new JSONArray()
										.put(new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", new JSONObject()
										.put("200", new JSONObject()
												.put("description", "Business object metadata or records of search result")
												.put("content", new JSONObject()
														.put("application/json", recordsResponse)))
										.put("401", AUTH_ERROR))))
				.put("/rest/"+obj.getName()+"/{"+obj.getRowIdField().getName()+"}", new JSONObject()
						.put("get", new JSONObject()
								.put("description", "Get business object record")
								.put("operationId", "obj-"+prefix+"-get")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", getParams)
								.put("security", new JSONArray()
										.put(new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", new JSONObject()
										.put("200", new JSONObject()
												.put("description", "Business object record")
												.put("content", new JSONObject()
														.put("application/json", recordResponse)))
										.put("401", AUTH_ERROR)))
						.put("put", new JSONObject()
								.put("description", "Update business object record")
								.put("operationId", "obj-"+prefix+"-update")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", postParams)
								.put("security", new JSONArray()
										.put(new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", new JSONObject()
										.put("200", new JSONObject()
												.put("description", "Updated business object record")
												.put("content", new JSONObject()
														.put("application/json", recordResponse)))
										.put("401", AUTH_ERROR)))
						.put("post", new JSONObject()
								.put("description", "Create business object record")
								.put("operationId", "obj-"+prefix+"-create")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", postParams)
								.put("security", new JSONArray()
										.put(new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", new JSONObject()
										.put("200", new JSONObject()
												.put("description", "Created business object record")
												.put("content", new JSONObject()
														.put("application/json", recordResponse)))
										.put("401", AUTH_ERROR)))
						.put("delete", new JSONObject()
								.put("description", "Delete business object record")
								.put("operationId", "obj-"+prefix+"-delete")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", new JSONArray()
										.put(rowIdParam))
								.put("security", new JSONArray()
										.put(new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", new JSONObject()
										.put("200", new JSONObject()
												.put("description", "Business object deletion confirmation"))
										.put("401", AUTH_ERROR))));

		List<Action> actions = obj.getActions();
		// Only custom server-side actions get a path. Each one takes only the row ID parameter.
		if(actions!=null) for(Action action : actions)
			// Custom server-side actions
			if(action.isCustom() && action.isServerSide())
				paths.put("/rest/"+obj.getName()+"/{"+obj.getRowIdField().getName()+"}/action:"+action.getName(), 
						new JSONObject()
								.put("get", new JSONObject()
										.put("description", "Call custom action for one object record or all object records")
										.put("operationId", "obj-"+prefix+"-action-"+action.getName().toLowerCase())
										.put("tags", new JSONArray().put(obj.getName()))
										.put("parameters", actionParams)
										.put("security", new JSONArray()
												.put(new JSONObject()
														.put("bearerAuth", new JSONArray())))
										.put("responses", new JSONObject()
												.put("200", new JSONObject()
														.put("description", "Custom action result")
														.put("content", new JSONObject()
																.put("application/json", actionResponse)))
												.put("401", AUTH_ERROR))));

		Map<String, PrintTemplate> publications = obj.getPrintTemplates();
		// One path per print template, named after the template.
		if(publications!=null) for(String key : publications.keySet()){
			// Custom publications
			PrintTemplate p = publications.get(key);
			paths.put("/rest/"+obj.getName()+"/{"+obj.getRowIdField().getName()+"}/pivot:"+p.getName(), 
						new JSONObject()
								.put("get", new JSONObject()
										.put("description", "Call custom publication for one object record or all object records")
										.put("operationId", "obj-"+prefix+"-publication-"+p.getName().toLowerCase())
										.put("tags", new JSONArray().put(obj.getName()))
										.put("parameters", publicationParams)
										.put("security", new JSONArray()
												.put(new JSONObject()
														.put("bearerAuth", new JSONArray())))
										.put("responses", new JSONObject()
												.put("200", new JSONObject()
														.put("description", "Custom publication result")
														.put("content", new JSONObject()
																.put("application/json", publicationResponse)))
												.put("401", AUTH_ERROR))));
		}

		return paths;
	}

	// OpenAPI types indexed by field type
	private static String[] TYPES = { "string", "integer", "number", "string", "string", "string", "string", "string", "boolean", "string", "string", "string", "string", "string", "array", "string", "null", "object", "number", "string", "object", "string", "string", "string", "object", "string", "string" };

	/**
	 * Produce a JSON schema from an object
	 * @param obj Object to produce schema for
	 * @return JSON schema
	 */
	public static JSONObject getJSONSchema(ObjectDB obj) {
		// Every field is included, timestamp and technical ones too.
		JSONObject p = new JSONObject();
	
		for (ObjectField f : obj.getFields()) {
			int t = f.getType();
			JSONObject a = new JSONObject();
			a.put("type", TYPES[t]);
			// Email and URL field types
			if(t==ObjectField.TYPE_EMAIL) a.put("format", "email");
			else if(t==ObjectField.TYPE_URL) a.put("format", "uri");
			// replace works on literal text, so this gives the same "__" names as replaceAll
			// elsewhere.
			p.put(f.getFullInput().replace(".", JSON_DOT_REPLACEMENT), a);
		}

		return new JSONObject().put("type", "object").put("properties", p);
	}

	/**
	 * Generate test data in JSON 
	 * @param g Grant
	 * @param obj Object name
	 * @param rowId Row ID
	 * @return Test data JSON
	 */
	public static String jsonTestData(Grant g, String obj, String rowId) {
		// Access is granted only when it was missing, and then removed again. Access held
		// beforehand is never revoked here.
		boolean b = g.accessObject(obj);
		if(!b) g.addAccessObject(obj);
		// The instance name is "rest_" plus the object name.
		ObjectDB o = g.getObject("rest_" + obj, obj);
		o.testData(rowId,false,true);
		if(!b) g.delAccessObject(obj);

		return o.toJSON(new Parameters.InlineParam(true,false,false), null, false, false, "\n");
	}
	
	/**
	 * Get a YAML processor using block flow style
	 */
	public static Yaml getYAMLProcessor() {
		DumperOptions yamlopts = new DumperOptions();
		// Block style writes nested maps and lists as indented lines rather than inline braces.
		yamlopts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// SafeConstructor limits loaded values to standard YAML types: maps, lists and scalars,
		// not arbitrary Java classes.
		return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(yamlopts), yamlopts);
	}

	/**
	 * JSONObject to YAML
	 * @param json JSONObject
	 * @return YAML string
	 */
	public static String toYAML(JSONObject json) {
		return toYAML(json.toString());
	}

	/**
	 * JSONArray to YAML
	 * @param json JSONArray
	 * @return YAML string
	 */
	public static String toYAML(JSONArray json) {
		return toYAML(json.toString());
	}

	/**
	 * JSON string to YAML
	 * @param json JSON
	 * @return YAML string
	 */
	public static String toYAML(String json) {
		Yaml yp = getYAMLProcessor();
		// JSON text is parsed as YAML and dumped again in block style.
		return yp.dump(yp.load(json));
	}

	/**
	 * YAML to JSONObject
	 * @param yaml YAML
	 * @return JSONObject
	 */
	public static JSONObject fromYAML(String yaml) {
		// The document root must be a mapping. A list or scalar root fails this cast with
		// ClassCastException.
		@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)getYAMLProcessor().load(yaml);
		return new JSONObject(map);
	}

}
