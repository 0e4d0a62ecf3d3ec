package com.lanvono.util.tools;

import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.TagXML;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class JSONTool {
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
				field = field.replace("__", ".");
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
	private static final JSONObject AUTH_ERROR = (JSONObject)new JSONObject()
				.put("description", "Authentication error")
				.put("content", (JSONObject)new JSONObject()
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
		s.put("info", (JSONObject)new JSONObject()
				.put("title", title)
				.put("description", "REST APIs for "+title)
				.put("version", version)
				.put("license", (JSONObject)new JSONObject()
					.put("name", "Example Vendor license")
					.put("url", "http://vendor.example"))
				.put("contact", (JSONObject)new JSONObject()
						.put("name", "Example Vendor")
						.put("url", "http://vendor.example")
						.put("email", "contact@vendor.example")));
		String url = g.getServerURL();
		// With no server URL the "servers" entry is omitted. Otherwise "/api" is appended to the
		// URL.
		if(url!=null)
			s.put("servers", new JSONArray().put((JSONObject)new JSONObject().put("url", url+"/api")));
		// org.json drops a key whose value is null, so a null schemas leaves no "schemas" entry
		// under components.
		s.put("components", (JSONObject)new JSONObject()
				.put("securitySchemes", (JSONObject)new JSONObject()
						.put("basicAuth", (JSONObject)new JSONObject()
								.put("type", "http")
								.put("scheme", "basic"))
						.put("bearerAuth", (JSONObject)new JSONObject()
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
		return paths.put("/login", (JSONObject)new JSONObject()
					.put("get", (JSONObject)new JSONObject()
							.put("description", "Login")
							.put("operationId", "login")
							.put("tags", new JSONArray().put("Application"))
							.put("parameters", new JSONArray()
									.put((JSONObject)new JSONObject()
											.put("name", "_output")
											.put("description", "Optional output format")
											.put("required", false)
											.put("in", "query")
											.put("schema", (JSONObject)new JSONObject()
													.put("type", "string")
													.put("enum", new JSONArray()
															.put("json")
															.put("oauth2")))))
							.put("security", new JSONArray()
									.put((JSONObject)new JSONObject()
											.put("basicAuth", new JSONArray())))
							.put("responses", (JSONObject)new JSONObject()
									.put("200", (JSONObject)new JSONObject()
											.put("description", "User token")
											.put("content", (JSONObject)new JSONObject()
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
		return paths.put("/logout", (JSONObject)new JSONObject()
					.put("get", (JSONObject)new JSONObject()
							.put("description", "Logout")
							.put("operationId", "logout")
							.put("tags", new JSONArray().put("Application"))
							.put("responses", (JSONObject)new JSONObject()
									.put("200", (JSONObject)new JSONObject()
											.put("description", "Logout confirmation")
											.put("content", (JSONObject)new JSONObject()
													.put("application/json", new JSONObject())))
									.put("401", AUTH_ERROR))
							.put("security", new JSONArray()
									.put((JSONObject)new JSONObject()
											.put("bearerAuth", new JSONArray())))));
	}

	/**
	 * Add action result schema to schemas
	 * @param schemas JSON schemas incomplete structure
	 * @return JSON schemas fully updated
	 */
	public static JSONObject addActionResultSchema(JSONObject schemas){
		return schemas.put("ActionResult", (JSONObject)new JSONObject()
					.put("type", "object")
					.put("properties", (JSONObject)new JSONObject()
							.put("result", (JSONObject)new JSONObject() 
									.put("description", "Action result")
									.put("type", "string"))));
	}

	/**
	 * Add publication result schema to schemas
	 * @param schemas JSON schemas incomplete structure
	 * @return JSON schemas fully updated
	 */
	public static JSONObject addPublicationResultSchema(JSONObject schemas){
		return schemas.put("PublicationResult", (JSONObject)new JSONObject()
					.put("type", "object")
					.put("properties", (JSONObject)new JSONObject()
							.put("mime", (JSONObject)new JSONObject() 
									.put("description", "MIME type")
									.put("type", "string"))
							.put("content", (JSONObject)new JSONObject() 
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
		return paths.put("/rest", (JSONObject)new JSONObject()
					.put("get", (JSONObject)new JSONObject()
							.put("description", "Application session information")
							.put("operationId", "info")
							.put("tags", new JSONArray().put("Application"))
							.put("parameters", new JSONArray()
									.put((JSONObject)new JSONObject()
											.put("name", "texts")
											.put("description", "Texts?")
											.put("required", false)
											.put("in", "query")
											.put("schema", (JSONObject)new JSONObject()
													.put("type", "boolean"))))
							.put("security", new JSONArray()
									.put((JSONObject)new JSONObject()
											.put("bearerAuth", new JSONArray())))
							.put("responses", (JSONObject)new JSONObject()
									.put("200", (JSONObject)new JSONObject()
											.put("description", "Application information")
											.put("content", (JSONObject)new JSONObject()
													.put("application/json", new JSONObject())))
									.put("401", (JSONObject)new JSONObject()
											.put("description", "Authentication error")
											.put("content", (JSONObject)new JSONObject()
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
				if(f.getType()==7 || f.getType()==14){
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
				props.put(f.getFullInput().replaceAll("\\.", "__"), prop);
			}
		}
		// A null schemas argument starts a new object. The "ArrayOf" entry refers to the object
		// entry by name, so both names must stay in step with the $ref values in the path builder.
		return (schemas==null?new JSONObject():schemas)
				.put(obj.getName(), (JSONObject)new JSONObject()
						.put("type", "object")
						.put("properties", props))
				.put("ArrayOf"+obj.getName(), (JSONObject)new JSONObject()
						.put("type", "array")
						.put("items", (JSONObject)new JSONObject()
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
				if(f.getType()==7 || f.getType()==14){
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
						.put("name", f.getFullInput().replaceAll("\\.", "__"))
						.put("description", "Search filter for "+f.getDisplay())
						.put("required", false)
						.put("in", "query")
						.put("schema", schema));
				// Update and create share this single list.
				postParams.put(new JSONObject()
						.put("name", f.getFullInput().replaceAll("\\.", "__"))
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
			recordsResponse.put("schema", (JSONObject)new JSONObject()
							.put("$ref", "#/components/schemas/ArrayOf"+obj.getName()));
			recordResponse.put("schema", (JSONObject)new JSONObject()
							.put("$ref", "#/components/schemas/"+obj.getName()));
			actionResponse.put("schema", (JSONObject)new JSONObject()
							.put("$ref", "#/components/schemas/ActionResult"));
			publicationResponse.put("schema", (JSONObject)new JSONObject()
							.put("$ref", "#/components/schemas/PublicationResult"));
		}

		paths.put("/rest/"+obj.getName(), (JSONObject)new JSONObject()
						.put("get", (JSONObject)new JSONObject()
								.put("description", "Get business object metadata or search records")
								.put("operationId", "obj-"+prefix+"-search")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", searchParams)
								.put("security", new JSONArray()
										.put((JSONObject)new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", (JSONObject)new JSONObject()
										.put("200", (JSONObject)new JSONObject()
												.put("description", "Business object metadata or records of search result")
												.put("content", (JSONObject)new JSONObject()
														.put("application/json", recordsResponse)))
										.put("401", AUTH_ERROR))))
				.put("/rest/"+obj.getName()+"/{"+obj.getRowIdField().getName()+"}", (JSONObject)new JSONObject()
						.put("get", (JSONObject)new JSONObject()
								.put("description", "Get business object record")
								.put("operationId", "obj-"+prefix+"-get")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", getParams)
								.put("security", new JSONArray()
										.put((JSONObject)new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", (JSONObject)new JSONObject()
										.put("200", (JSONObject)new JSONObject()
												.put("description", "Business object record")
												.put("content", (JSONObject)new JSONObject()
														.put("application/json", recordResponse)))
										.put("401", AUTH_ERROR)))
						.put("put", (JSONObject)new JSONObject()
								.put("description", "Update business object record")
								.put("operationId", "obj-"+prefix+"-update")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", postParams)
								.put("security", new JSONArray()
										.put((JSONObject)new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", (JSONObject)new JSONObject()
										.put("200", (JSONObject)new JSONObject()
												.put("description", "Updated business object record")
												.put("content", (JSONObject)new JSONObject()
														.put("application/json", recordResponse)))
										.put("401", AUTH_ERROR)))
						.put("post", (JSONObject)new JSONObject()
								.put("description", "Create business object record")
								.put("operationId", "obj-"+prefix+"-create")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", postParams)
								.put("security", new JSONArray()
										.put((JSONObject)new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", (JSONObject)new JSONObject()
										.put("200", (JSONObject)new JSONObject()
												.put("description", "Created business object record")
												.put("content", (JSONObject)new JSONObject()
														.put("application/json", recordResponse)))
										.put("401", AUTH_ERROR)))
						.put("delete", (JSONObject)new JSONObject()
								.put("description", "Delete business object record")
								.put("operationId", "obj-"+prefix+"-delete")
								.put("tags", new JSONArray().put(obj.getName()))
								.put("parameters", new JSONArray()
										.put(rowIdParam))
								.put("security", new JSONArray()
										.put((JSONObject)new JSONObject()
												.put("bearerAuth", new JSONArray())))
								.put("responses", (JSONObject)new JSONObject()
										.put("200", (JSONObject)new JSONObject()
												.put("description", "Business object deletion confirmation"))
										.put("401", AUTH_ERROR))));

		List<Action> actions = obj.getActions();
		// Only custom server-side actions get a path. Each one takes only the row ID parameter.
		if(actions!=null) for(Action action : actions)
			// Custom server-side actions
			if(action.isCustom() && action.isServerSide())
				paths.put("/rest/"+obj.getName()+"/{"+obj.getRowIdField().getName()+"}/action:"+action.getName(), 
						(JSONObject)new JSONObject()
								.put("get", (JSONObject)new JSONObject()
										.put("description", "Call custom action for one object record or all object records")
										.put("operationId", "obj-"+prefix+"-action-"+action.getName().toLowerCase())
										.put("tags", new JSONArray().put(obj.getName()))
										.put("parameters", actionParams)
										.put("security", new JSONArray()
												.put((JSONObject)new JSONObject()
														.put("bearerAuth", new JSONArray())))
										.put("responses", (JSONObject)new JSONObject()
												.put("200", (JSONObject)new JSONObject()
														.put("description", "Custom action result")
														.put("content", (JSONObject)new JSONObject()
																.put("application/json", actionResponse)))
												.put("401", AUTH_ERROR))));

		Map<String, PrintTemplate> publications = obj.getPrintTemplates();
		// One path per print template, named after the template.
		if(publications!=null) for(String key : publications.keySet()){
			// Custom publications
			PrintTemplate p = publications.get(key);
			paths.put("/rest/"+obj.getName()+"/{"+obj.getRowIdField().getName()+"}/pivot:"+p.getName(), 
						(JSONObject)new JSONObject()
								.put("get", (JSONObject)new JSONObject()
										.put("description", "Call custom publication for one object record or all object records")
										.put("operationId", "obj-"+prefix+"-publication-"+p.getName().toLowerCase())
										.put("tags", new JSONArray().put(obj.getName()))
										.put("parameters", publicationParams)
										.put("security", new JSONArray()
												.put((JSONObject)new JSONObject()
														.put("bearerAuth", new JSONArray())))
										.put("responses", (JSONObject)new JSONObject()
												.put("200", (JSONObject)new JSONObject()
														.put("description", "Custom publication result")
														.put("content", (JSONObject)new JSONObject()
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
			if(t==12) a.put("format", "email");
			else if(t==10) a.put("format", "uri");
			// replace works on literal text, so this gives the same "__" names as replaceAll
			// elsewhere.
			p.put(f.getFullInput().replace(".", "__"), a);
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
