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

import org.json.JSONArray;
import org.json.JSONObject;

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
		StringBuilder tmp = new StringBuilder("[");
		for (int i = 0; i < contents.length; i++) {
			if (i > 0) tmp.append(",");
			// Strings in the array come out bare: "a" and "b" give [a,b], not ["a","b"]. Use
			// jsonStringArray for quoted output.
			tmp.append(contents[i]);
		}
		return tmp.append("]").toString();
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
		return objectFieldMetaDataToJson(g, field, null, 0, null, null);
	}

}
