package com.lanvono.util;

import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Current operation context identifying what user action
 * is currently processed so that his grants can be taken
 * into account and the corresponding initialization hooks
 * be called
 */
public class ObjectContext implements Serializable {
	private static final long serialVersionUID = 1L;

	// Operation contexts booleans
	public boolean search = false;
	public boolean list = false;
	public boolean create = false;    // Creation using the form
	public boolean createFormEnabled = false;
	public boolean createListEnabled = false;    // In-line creation using the list
	public boolean copy = false;
	public boolean copyEnabled = false;
	public boolean update = false;
	public boolean updateFormEnabled = false;    // Update using the form
	public boolean updateListEnabled = false;    // Update in-line using the list
	public boolean merge = false;
	public boolean updateAll = false;
	public boolean delete = false;
	public boolean deleteFormEnabled = false;
	public boolean deleteListEnabled = false;
	public boolean refSelect = false;
	public boolean associate = false;
	public boolean datamapSelect = false;
	public String datamapName = null;
	public boolean crosstab = false;
	public String crosstabName = null;
	public boolean agenda = false;
	public String agendaName = null;
	public boolean placemap = false;
	public String placemapName = null;
	public boolean graph = false;
	public String graphName = null;
	public boolean printtmpl = false;
	public String printtmplName = null;
	public boolean export = false;

	// Button actions
	public boolean saveAction = false;
	public boolean closeAction = false;
	public boolean deleteAction = false;
	public String customAction = null;
	public boolean exportAction = false;
	public boolean inline = false;
	public boolean noAction = false;

	/**
	 * Return if an action is enable from grants
	 * @param action action name
	 * @return if an action is enable from grants
	 */
	public boolean isActionEnabled(String action){
		// Before enable() has run, every action counts as enabled. Names missing from the map also
		// default to enabled.
		if(actionEnabled==null) return true; // No action restrictions
		Boolean enabled = this.actionEnabled.get(action);
		if(enabled!=null) return enabled.booleanValue();
		return true;
	}
	private Map<String,Boolean> actionEnabled = null;

	public boolean process = false;
	
	/**
	 * Get context identifiers
	 * @return context identifier
	 */
	public int get(){
		// The first flag set wins, in this order. For example, list and update both set gives 5,
		// not 2. No flag gives 0. Agenda, placemap and merge have no code of their own. The values
		// must stay in step with the cases in ObjectCtxHelp.getContext.
		int context = ObjectCore.CONTEXT_NONE;
		if(search) context = ObjectCore.CONTEXT_SEARCH;
		else if(create) context = ObjectCore.CONTEXT_CREATE;
		else if(copy) context = ObjectCore.CONTEXT_COPY;
		else if(update) context = ObjectCore.CONTEXT_UPDATE;
		else if(updateAll) context = ObjectCore.CONTEXT_UPDATEALL;
		else if(delete) context = ObjectCore.CONTEXT_DELETE;
		else if(list) context = ObjectCore.CONTEXT_LIST;
		else if(refSelect) context = ObjectCore.CONTEXT_REFSELECT;
		else if(associate) context = ObjectCore.CONTEXT_ASSOCIATE;
		else if(datamapSelect) context = ObjectCore.CONTEXT_DATAMAPSELECT;
		else if(crosstab) context = ObjectCore.CONTEXT_CROSSTAB;
		else if(graph) context = ObjectCore.CONTEXT_GRAPH;
		else if(printtmpl) context = ObjectCore.CONTEXT_PRINTTMPL;
		else if(export) context = ObjectCore.CONTEXT_EXPORT;
		return context;
	}

	/**
	 * Is search context (search form)
	 * @return search context
	 */
	public boolean isSearch() { return search; }
	/**
	 * Is in list context
	 * @return list context
	 */
	public boolean isList() { return list; }
	/**
	 * Is create context
	 * @return create context
	 */
	public boolean isCreate() { return create; }
	/**
	 * Is copy context
	 * @return copy context
	 */
	public boolean isCopy() { return copy; }
	/**
	 * Is update context
	 * @return update context
	 */
	public boolean isUpdate() { return update; }
	/**
	 * Is update all context
	 * @return update all context
	 */
	public boolean isUpdateAll() { return updateAll; }
	/**
	 * Is update all context
	 * @return update all context
	 */
	public boolean isBulkUpdate() { return isUpdateAll(); }
	/**
	 * Is associate context
	 * @return associate context
	 */
	public boolean isAssociate() { return associate; }
	/**
	 * Is delete context
	 * @return delete context
	 */
	public boolean isDelete() { return delete; }
	/**
	 * Is reference select context
	 * @return reference select context
	 */
	public boolean isRefSelect() { return refSelect; }
	/**
	 * Is master datamap select context
	 * @return master datamap select context
	 */
	public boolean isDatamapSelect() { return datamapSelect; }
	/**
	 * Is generate cross-table (aka pivot table or crosstab) context
	 * @return generate cross-table context
	 */
	public boolean isCrosstab() { return crosstab; }
	/**
	 * Is generate pivot table context
	 * @return generate pivot table context
	 */
	public boolean isPivotTable() { return isCrosstab(); }
	/**
	 * Is generate graphic context
	 * @return generate graphic context
	 */
	public boolean isGraph() { return graph; }
	/**
	 * Is generate print template (i.e. document) context
	 * @return generate print template context
	 */
	public boolean isPrintTemplate() { return printtmpl; }
	/**
	 * Is export context
	 * @return export context
	 */
	public boolean isExport(){ return export; }
	
	/**
	 * Apply context to object description
	 * @param obj Object for which the context to be applied
	 * @param edit edition mode ("rows" for in-list edition)
	 */
	public void apply(ObjectDB obj, String edit) {
		if ( obj == null ) return;
		// The context is attached before constraints and hooks run, so they can read it back from
		// the object.
		obj.setContext(this);
		int context = get();
		boolean lineSelected = !Tool.isEmpty(obj.getRowId());
		
		// Field constraints are skipped when only agenda, placemap or merge is set, because get()
		// returns 0 for them.
		if( this.search ||
			this.list || this.create || this.copy ||
			this.update || this.updateAll || this.delete ||
			this.refSelect || this.associate || this.datamapSelect ||
			this.crosstab || this.graph || this.printtmpl ||
			this.export ){
			obj.applyFieldConstraints(context);
		}
		
		if(this.list || this.update){
			obj.applyTargetConstraints(context);
		}

		// Exactly one init hook runs, picked by this else-if chain. Search is tested first. A list
		// context with a row selected skips the list branch and falls through to the later tests.
		if(this.search){
			try {
				obj.initSearch();
			} catch(Exception e) {
				// Hook failures are only logged, never rethrown. Grants are still computed by
				// enable() below.
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initSearch hook for object "+obj.getName(), e);
			}
		} else if(this.create && obj.isNew()) {
			try {
				obj.initCreate();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initCreate hook for object "+obj.getName(), e);
			}
		} else if(this.copy && obj.isNew()) {
			try {
				obj.initCopy();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initCopy hook for object "+obj.getName(), e);
			}
		} else if(this.update && lineSelected) {
			try {
				// For in-list edition ("rows"), the list hook runs before the update hook, so both
				// see the parent object.
				if("rows".equals(edit)){
					obj.initList(obj.getParentObject());
				}
				obj.initUpdate();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initUpdate hook for object "+obj.getName(), e);
			}
		} else if(this.updateAll) {
			try {
				obj.initUpdateAll();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initUpdateAll hook for object "+obj.getName(), e);
			}
		} else if(this.delete && lineSelected) {
			try {
				obj.initDelete();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initDelete hook for object "+obj.getName(), e);
			}
		} else if(this.list && !lineSelected) {
			try {
				obj.initList(obj.getParentObject());
				if("rows".equals(edit)){
					obj.initUpdate();
				}

			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initList hook for object "+obj.getName(), e);
			}
		} else if(this.refSelect && !this.associate) {
			try {
				obj.initRefSelect(obj.getParentObject());
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initRefSelect hook for object "+obj.getName(), e);
			}
		} else if(this.associate) {
			try {
				obj.initAssociate(obj.getParentObject());
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initAssociateSelect hook for object "+obj.getName(), e);
			}
		} else if(this.datamapSelect){
			try {
				obj.initDataMapSelect(datamapName, obj.getParentObject());
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initDataMapSelect hook for object "+obj.getName()+" and datamap "+datamapName, e);
			}
		} else if(this.crosstab) {
			try {
				obj.initCrosstab(crosstabName);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initCrosstab hook for object "+obj.getName()+" and crosstab "+crosstabName, e);
			}
		} else if(this.agenda) {
			try {
				Agenda a = obj.getAgenda(this.agendaName);
				obj.initAgenda(a);
			} catch (Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initAgenda hook for object "+obj.getName()+" and agenda "+agendaName, e);
			}
		} else if(this.graph) {
			try {
				obj.initGraph(graphName);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initGraph hook for object "+obj.getName()+" and graph "+graphName, e);
			}
		} else if(this.printtmpl) {
			try {
				obj.initPrintTemplate(printtmplName);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initPrintTemplate hook for object "+obj.getName()+" and print template "+printtmplName, e);
			}
		} else if(this.placemap) {
			try {
				PlaceMap p = obj.getPlaceMap(placemapName);
				obj.initPlaceMap(p);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initPlaceMap hook for object "+obj.getName()+" and placemap "+placemapName, e);
			}
		} else if(this.export) {
			try {
				obj.initExport();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "setContext", "Error in initExport hook for object "+obj.getName(), e);
			}
		}
		// This always runs, even when the chosen hook failed.
		enable(obj,lineSelected);
	}
	
	public void enable(ObjectDB obj, boolean lineSelected) {
		if ( obj == null ) return;
		Grant g = obj.getGrant();
		// The object's grant must be non-null here. Each form flag is the list grant ANDed with
		// useForm(). Copy also requires form creation.
		this.createListEnabled = g.accessCreate( obj.getName() );
		this.createFormEnabled = obj.useForm() && this.createListEnabled;
		this.copyEnabled = obj.canCopy() && this.createFormEnabled;
		this.updateListEnabled = g.accessUpdate( obj.getName() );
		this.updateFormEnabled = obj.useForm() && this.updateListEnabled;
		this.deleteListEnabled = g.accessDelete( obj.getName() );
		this.deleteFormEnabled = obj.useForm() && this.deleteListEnabled;
			
		// The create restriction hook is consulted only when the object is not being edited.
		if(this.search || (this.list && !this.create && !this.update)){
			// Object is not in an edition state
			boolean c = obj.isCreateEnable();
			this.createListEnabled = this.createListEnabled && c;
			this.createFormEnabled = this.createFormEnabled && c;
		}

		if(lineSelected){
			String[] row = obj.getValues();			
			// Row-level hooks are consulted only in list or update contexts. In other contexts,
			// such as create with a row, the grants alone decide.
			this.copyEnabled = this.copyEnabled && ((!this.list && !this.update) || obj.isCopyEnable(row));
			boolean u = ((!this.list && !this.update) || obj.isUpdateEnable(row));
			this.updateListEnabled = this.updateListEnabled && u;
			this.updateFormEnabled = this.updateFormEnabled && u;
			boolean d = ((!this.list && !this.update) || obj.isDeleteEnable(row));
			this.deleteListEnabled = this.deleteListEnabled && d;
			this.deleteFormEnabled = this.deleteFormEnabled && d;
			
			// Actions
			this.actionEnabled = new HashMap<String,Boolean>();
			List<Action> actions = obj.getGrant().getActions(obj.getName());
			for(int i=0; actions!=null && i<actions.size(); i++){
				Action a = actions.get(i);
				if(a!=null){
					// With a row selected, only list items (list) or form buttons (update) can be
					// visible. In every other context all actions end up disabled.
					boolean visible = (this.list ? a.isListItemVisible() : (!this.list && this.update ? a.isFormVisible() : false));
					actionEnabled.put(a.getName(), (visible && a.isEnabled() && obj.isActionEnable(row, a.getName())));
				}
			}
		} else {
			this.actionEnabled = new HashMap<String,Boolean>();
			List<Action> actions = obj.getGrant().getActions(obj.getName());
			for(int i=0; actions!=null && i<actions.size(); i++){
				Action a = actions.get(i);
				if(a!=null){
					// With no row selected, only list visibility counts. Row-level and enabled
					// checks are not applied.
					actionEnabled.put(a.getName(), a.isListVisible());
				}
			}
		}
	}
	
	/**
	 * Form message(s)
	 */
	public class FormMessage {
		public static final String HEAD = "HEAD"; // Headline field

		public String message;
		public String code;
		public String text;
		public String display;
		public ObjectField field;
		public char level;

		@Override
		public String toString(){
			return message;
		}
		
		public String toJSON(Grant g) {
			StringBuilder json = new StringBuilder();
			json.append("{").append(JSONTool.jsonStringDeclaration("code", code));
			json.append(",").append(JSONTool.jsonStringDeclaration("level", level));
			json.append(",").append(JSONTool.jsonStringDeclaration("text", this.text));
			// Label is the translated code followed by the additional text
			json.append(",").append(JSONTool.jsonStringDeclaration("label", g.T(code)+(Tool.isEmpty(text)?"":": "+this.text)));
			if(field!=null)
				json.append(",").append(JSONTool.jsonStringDeclaration("field", field.getFullInput().replaceAll("\\.", "__")));
			json.append("}");
			return json.toString();
		}
	}

	/**
	 * Form messages grouped by line (id or "HEAD")
	 */
	public transient Map<String,List<FormMessage>> messages = new HashMap<String,List<FormMessage>>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		messages = new HashMap<String,List<FormMessage>>();
	}

	/**
	 * Indicate if a message already exists
	 * @param display message display
	 * @param lineId line identifier
	 * @return message exist or not
	 */
	public boolean contains(String display, String lineId){
		// A null display counts as already present, so addMessage never stores one.
		if(display==null) return true;
		List<FormMessage> m = messages.get(lineId);
		for(int i=0; m!=null && i<m.size(); i++)
			if(display.equals(m.get(i).display) && m.get(i).field==null) return true;
		return false;
	}

	/**
	 * Get list of headline messages
	 * @return messages
	 */
	public List<FormMessage> getHeadlines() {
		return messages.get(FormMessage.HEAD);
	}

	/**
	 * Get messages for an object field
	 * @param obj Object
	 * @param f object field for which the messages have to be get
	 * @param lineId line identifier
	 * @return messages
	 */
	public List<FormMessage> getMessages(ObjectDB obj, ObjectField f, String lineId) {
		List<FormMessage> msg = new ArrayList<FormMessage>();
		List<FormMessage> m = messages.get(lineId);
		for (int i=0; m!=null && i<m.size(); i++) {
			FormMessage fm = m.get(i);
			// Matches by field input name. f must be non-null. Returns null rather than an empty
			// list when nothing matches.
			if (fm.field!=null && f.getInput()!=null && f.getInput().equals(fm.field.getInput()))
				msg.add(fm);
		}
		return msg.isEmpty() ? null : msg;
	}

	/**
	 * Get messages of specified levels for the line
	 * @param levels array of levels of messages
	 * @param lineId line identifier
	 * @return messages
	 */
	public List<FormMessage> getMessages(char[] levels, String lineId) {
		List<FormMessage> msg = new ArrayList<FormMessage>();
		// levels must be non-null. Results are grouped in the order the levels are given.
		for (int i=0; i<levels.length; i++){
			List<FormMessage> m = getMessages(levels[i], lineId);
			if(m!=null){
				msg.addAll(m);
			}
		}
		return msg.isEmpty() ? null : msg;
	}

	/**
	 * Get messages of a specified level for the line
	 * @param level level of messages
	 * @param lineId line identifier
	 * @return messages
	 */
	public List<FormMessage> getMessages(char level, String lineId) {
		List<FormMessage> msg = new ArrayList<FormMessage>();
		List<FormMessage> m = messages.get(lineId);
		for (int i=0; m!=null && i<m.size(); i++) {
			FormMessage fm = m.get(i);
			if (fm.level==level)
				msg.add(fm);
		}
		return msg.isEmpty() ? null : msg;
	}

	/**
	 * Get messages of a specified level for all lines
	 * @param level the level
	 * @return list of messages or null if no any
	 */
	public List<FormMessage> getMesssages(char level){
		List<FormMessage> msg = new ArrayList<FormMessage>();

		// Lines come in HashMap order, so the order across lines is not fixed.
		for(Map.Entry<String,List<FormMessage>> entry : messages.entrySet()){
			String lineId = entry.getKey();
			List<FormMessage> m = getMessages(level,lineId);
			if(m!=null){
				msg.addAll(m);
			}
		}
		return msg.isEmpty() ? null : msg;
	}

	/**
	 * Get list of text messages
	 * @return msg
	 */
	public List<FormMessage> getTexts() { return getMesssages('T'); }

	/**
	 * Get list of information messages
	 * @return msg
	 */
	public List<FormMessage> getInfos() { return getMesssages('I'); }

	/**
	 * Get list of warning messages
	 * @return msg
	 */
	public List<FormMessage> getWarnings() { return getMesssages('W'); }

	/**
	 * Get list of error messages
	 * @return msg
	 */
	public List<FormMessage> getErrors() { return getMesssages('E'); }

	/**
	 * Get list of fatal messages
	 * @return msg
	 */
	public List<FormMessage> getFatals() { return getMesssages('F'); }

	/**
	 * Add messages
	 * @param obj Object
	 * @param msg formatted messages
	 */
	public void addMessages(ObjectDB obj, List<String> msg, Grant g, String lineId) {
		// A null list adds nothing.
		for(int i=0; msg!=null && i<msg.size(); i++)
			addMessage(obj, msg.get(i),g, lineId);
	}
	/**
	 * Add message
	 * @param obj Object
	 * @param msg formatted message
	 */
	public void addMessage(ObjectDB obj, String msg, Grant g){
		addMessage(obj, msg, g, FormMessage.HEAD);
	}
	/**
	 * Add message
	 * @param obj Object
	 * @param msg formatted message
	 */
	public void addMessage(ObjectDB obj, String msg, Grant g, String lineId) {
		// Null or empty messages are ignored.
		if (Tool.isEmpty(msg)) return;

		String code = Message.getCode(msg);
		char level = Message.getLevel(msg);
		String addMsg = Message.getAdditionalMessage(msg);

		// Duplicates are detected on this rendered text, not on the raw message.
		String txt = HTMLTool.message(level, (!Tool.isEmpty(code)?g.T(code):"") + (!Tool.isEmpty(addMsg)?": "+addMsg:""), g);
		if (!contains(txt, lineId)) {
			FormMessage fm = new FormMessage();
			fm.message = msg;
			fm.code = code;
			fm.text = addMsg;
			fm.display = txt;
			fm.level = level;
			fm.field = Message.getField(obj, msg);

			// The list for a line is created on its first message. Messages added without a line
			// id go under HEAD.
			List<FormMessage> v = messages.get(lineId);
			if ( v == null ) {
				v = new ArrayList<FormMessage>();
				messages.put(lineId,v);
			}
			v.add(fm);
		}
	}
}
