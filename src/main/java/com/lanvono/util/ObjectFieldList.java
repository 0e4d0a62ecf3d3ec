package com.lanvono.util;

import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of options for a field
 *
 */
public class ObjectFieldList implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Loaded item lists by list name */
	private HashMap<String,List<EnumItem>> m_lists = null;
	/** All values, including state disabled values if item has state model */
	private List<EnumItem> m_allItems = null;
	/** Values to display only if item has a state model */
	private List<EnumItem> m_items = null;
	/** Field */ 
	private ObjectField m_field = null;
	/** Parent field */ 
	private ObjectField m_parentField = null;
	/**  List name */
	private StringIntern m_name = null;
	/**  Default label */
	private StringIntern m_defLabel = null;

	/**
	 * Constructor
	 * @param field attribute
	 */
	public ObjectFieldList(ObjectField field) {
		m_field=field;
		m_lists=new HashMap<String,List<EnumItem>>();
		m_items=new ArrayList<>();
		// Both fields start as the same list, so anything put in one shows in the other until load
		// or addState gives m_items a list of its own.
		m_allItems=m_items;
		m_links=null;
	}

	/**
	 * Loads values corresponding to list name
	 * @param obj linked object
	 * @param name code the list
	 * @param g grant to load values
	 */
	public void load(ObjectDB obj, String name, Grant g) {
		// The name is stored even when empty. An empty name only resets the displayed items; the
		// items already in m_allItems stay.
		m_name=StringIntern.get(name);
		if (Tool.isEmpty(name)) {
			m_items=new ArrayList<>();
			return;
		}
		// A grant must be given even for an empty name check to pass, since it is dereferenced
		// right after.
		ListOfValues l=g.getListOfValues(name);
		List<String> c=l.getCodes(name);
		List<String> v=l.getValues(name);
		// Without state model, the default label is only kept for updatable fields
		if (m_field.getStateModel()==null)
			m_defLabel=StringIntern.get(m_field.isUpdatable()?l.getDefaultLabel(name):"");
		// Lists are cached by name, so loading a name a second time reuses its items and skips the
		// merge into m_allItems.
		m_items=m_lists.get(getName());
		if(m_items==null){
			m_items=new ArrayList<>();
			m_lists.put(getName(), m_items);
			for (int i=0; i<c.size(); i++) {
				// Codes and values are paired by position, so the values list must be at least as
				// long as the codes list.
				EnumItem item=new EnumItem(c.get(i), v.get(i), m_field.isUpdatable());
				m_items.add(item);
				union(item);
			}
		}
		if (obj!=null)
			m_links = (HashMap<String,ListLink>)l.getLinkedLists(obj,this);
	}
	
	/**
	 * Keeps the first item seen for each code, so m_allItems grows across loaded lists without
	 * duplicate codes. The scan is linear for each added item.
	 */
	private void union(EnumItem item) {
		boolean found=false;
		for(int i=0; !found&&i<m_allItems.size(); i++)
			found=m_allItems.get(i).getCode().equals(item.getCode());
		if(!found)
			m_allItems.add(item);
	}

	/**
	 * Returns linked list name
	 * @return list name
	 */
	public String getName() {
		return StringIntern.getValue(m_name);
	}
	/**
	 * Sets list name
	 * @param name new list name
	 */
	public void setName(String name) {
		m_name=StringIntern.get(name);
	}
	/**
	 * Returns linked field
	 * @return linked field
	 */
	public ObjectField getField() {
		return m_field;
	}
	/**
	 * Returns parent field
	 * @return the linked parent field
	 */
	public ObjectField getParentField() {
		return m_parentField;
	}
	/**
	 * Sets linked field
	 * @param field new linked field
	 */
	public void setField(ObjectField field) {
		m_field=field;
	}
	/**
	 * Sets linked parent field
	 * @param parent the linked parent field to set
	 */
	public void setParentField(ObjectField parent) {
		m_parentField=parent;
	}
	/**
	 * Returns all the enumerated values, including disabled by state model 
	 * @return enumerated values
	 */
	public List<EnumItem> getAllItems() {
		return m_allItems;
	}
	/**
	 * Returns the enumerated values, including state model
	 * @return enumerated values
	 */
	public List<EnumItem> getItems() {
		return m_items;
	}
	
	/**
	 * Return default label
	 * @return default label
	 */
	public String getDefaultLabel() {
		return Tool.isEmpty(m_defLabel)?"":m_defLabel.getValue();
	}
	
	public void setDefaultLabel(String defaultLabel) {
		m_defLabel=StringIntern.get(defaultLabel);
	}
	
	/**
	 * Gets enumerated item at index
	 * @param index the index
	 * @return enumerated item refered by position
	 */
	public EnumItem getItem(int index) {
		// Position-based getters read m_allItems, including items the state model hides, and
		// return null out of range rather than throwing.
		return index>=0&&index<m_allItems.size()?m_allItems.get(index):null;
	}

	/**
	 * Gets enumerated code at index
	 * @param index the index
	 * @return enumerated code refered by position
	 */
	public String getCode(int index) {
		return index>=0&&index<m_allItems.size()?m_allItems.get(index).getCode():null;
	}
	/**
	 * Gets enumerated value at index
	 * @param index the index
	 * @return enumerated value refered by position
	 */
	public String getValue(int index) {
		return index>=0&&index<m_allItems.size()?m_allItems.get(index).getValue():null;
	}
	/**
	 * Gets all codes 
	 * @param all (eventually) get all item values, including state model disabled values
	 * @return codes if enumerated list
	 */
	public String[] getCodes(boolean all) {
		List<EnumItem> l=all?m_allItems:m_items;
		String[] codes=new String[l.size()];
		for (int i=0; i<l.size(); i++)
			codes[i]=l.get(i).getCode();
		return codes;
	}
	/**
	 * Specifies if list contains a specific code
	 * @param code to test
	 * @param all (eventually) Get all item values, including state model disabled values
	 * @return true is code exists in the list
	 */
	public boolean containsCode(String code, boolean all) {
		List<EnumItem> l=all?m_allItems:m_items;
		for (int i=0; i<l.size(); i++)
			if (l.get(i).getCode().equals(code))
				return true;	
		return false;
	}

	/**
	 * Specifies if list contains specific codes
	 * @param codes to test
	 * @param all (eventually) Get all item values, including state model disabled values
	 * @return true is codes exists in the list
	 */
	public boolean containsCodes(String[] codes, boolean all) {
		
		if(Tool.isEmpty(codes)) 
			return false;
		
		for (int i=0; i<codes.length; i++)
			if (!containsCode(codes[i], all)) 
				return false;
			
		return true;
	}

	/**
	 * Gets all values
	 * @param all (eventually) get all item values, including state model disabled values
	 * @return values if enumerated list
	 */
	public String[] getValues(boolean all) {
		List<EnumItem> l=all?m_allItems:m_items;
		String[] values=new String[l.size()];
		for (int i=0; i<l.size(); i++)
			values[i]=l.get(i).getValue();
		return values;
	}
	/**
	 * Specifies if list contains a specific value
	 * @param value to test
	 * @param all (eventually) get all item values, including state model disabled values
	 * @return true is value exists in the list
	 */
	public boolean containsValue(String value, boolean all) {
		List<EnumItem> l=all?m_allItems:m_items;
		for (int i=0; i<l.size(); i++)
			if (l.get(i).getValue().equals(value))
				return true;
		return false;
	}
	
	/**
	 * Changes list values
	 * @param values to set
	 * @param all (eventually) get all item values, including state model disabled values
	 */
	public void changeValues(String[] values, boolean all) {
		List<EnumItem> l=all?m_allItems:m_items;
		// The array must match the list size exactly. For example, 3 values for 4 items changes
		// nothing, without any error.
		if (values==null||values.length!=l.size())
			return;
		for (int i=0; i<l.size(); i++)
			l.get(i).setValue(values[i]);
	}
	
	/**
	 * Puts an item in the list
	 * @param code of the item
	 * @param value of the item
	 * @param enabled flag
	 */
	public void putItem(String code, String value, boolean enabled) {
		if(code==null||value==null)
			return;		
		EnumItem item=new EnumItem(code, value, enabled);
		putItem(item);
	}
	
	/**
	 * Puts an item in the list
	 * @param item to put in list
	 */
	public void putItem(EnumItem item) {
		if(item==null)
			return;
		// Both lists are updated. When they are still the same list, the second lookup finds the
		// item just stored and replaces it in place, so no duplicate is added.
		int i=getItemIndex(item.getCode(), true);
		if(i>=0)
			m_allItems.set(i, item);
		else
			m_allItems.add(item);
		i=getItemIndex(item.getCode(), false);
		if(i>=0)
			m_items.set(i, item);
		else
			m_items.add(item);
	}
	
	/**
	 * Gets item for a given code 
	 * @param code looking for
	 * @param all (eventually) put an item, including state model values
	 * @return item, <code>null</code> if code is unknown
	 */
	public EnumItem getItem(String code, boolean all) {
		if(code==null)
			return null;		
		List<EnumItem> l=all?m_allItems:m_items;
		for(int i=0; i<l.size(); i++) {
			EnumItem it=l.get(i);
			if(it.getCode().equals(code))
				return it;
		}		
		return null;
	}
	
	/**
	 * Gets item for a given value
	 * @param value looking for
	 * @param all (eventually) put an item, including state model values
	 * @return item, <code>null</code> if code is unknown
	 */
	public EnumItem getItemByValue(String value, boolean all) {
		if(value==null)
			return null;		
		List<EnumItem> l=all?m_allItems:m_items;
		for(int i=0; i<l.size(); i++) {
			EnumItem it=l.get(i);
			if(it.getValue().equals(value))
				return it;
		}		
		return null;
	}
	
	/**
	 * Returns -1 for a null or unknown code.
	 */
	public int getItemIndex(String code, boolean all) {
		if(code==null)
			return -1;		
		List<EnumItem> l=all?m_allItems:m_items;
		for(int i=0; i<l.size(); i++) {
			EnumItem it=l.get(i);
			if(it.getCode().equals(code))
				return i;
		}		
		return -1;
	}

	/**
	 * Get List of Objects affected by list list
	 * @param list enum code
	 * @return object list
	 */
	public static List<String[]> getListObjects(String list) {
		if (Tool.isEmpty(list))
			return null;
		
		// Quotes are doubled to keep the name inside the SQL literal
		String listName=list.replace("'","''");
		// An empty result means no list row exists, and only the enum name is matched. With list
		// id 12 the clause becomes "(f.fld_enumlist='A' or f.fld_list_id=12)".
		String listId=Grant.getSystemAdmin().simpleQuery("select row_id from m_list where lov_name='"+listName+"'");
		
		List<String[]> obj=Grant.getSystemAdmin().query("select distinct o.obj_name, o.row_id from m_objfield l, m_object o, m_field f where l.obf_object_id=o.row_id and l.obf_field_id=f.row_id and f.fld_type in ('7','14') and (f.fld_enumlist='"+
															listName+"'"+(listId.length()>0?" or f.fld_list_id="+listId+")":")"));
		return obj;
	}

	/**
	 * Finds Lov used by the object
	 * @param object name
	 * @return lov names used by the object
	 */
	public static List<String[]> getObjectLov(String object) {
		if (Tool.isEmpty(object))
			return null;
		
		List<String[]> lov=Grant.getSystemAdmin().query(
				"select distinct v.lov_name from m_objfield l, m_object o, m_field f, m_list v where l.obf_object_id=o.row_id and l.obf_field_id=f.row_id "+
				(object!=null?"and o.obj_name='"+object.replace("'","''")+"' ":"")+
				"and f.fld_type in ('"+7+"','"+14+"') and f.fld_list_id=v.row_id");
		return lov;
	}

	/**
	 * Initializes the displayed items from the state model or the field updatability
	 * @param obj associated object
	 * @param create true is object is created
	 */
	public void initList(ObjectDB obj, boolean create) {		
		if(m_field.getStateModel()!=null&&obj!=null) {
			if(create) {
				// The first item of all items is taken as the initial state, so a field with a
				// state model needs at least one item here.
				String first=m_allItems.get(0).getCode();
				// A default that differs from the first state is overwritten, logged and audited
				// rather than rejected.
				if(!first.equals(m_field.getDefault())) {
					String msg="Object "+obj.getName()+" has a wrong initial state: first item in list '"+first+"' is not equals to the default value '"+m_field.getDefault()+"'. Runtime changes it for you.";
					AppLog.warning(getClass(),"initList",msg,null,null);
					AuditTool.runtimeIssue("W",msg,"ObjectInternal",obj.getId(),0);
					m_field.setDefault(first);
				}
				// On creation the only selectable value is the initial state.
				addState(first,null);
				m_field.setValue(first);
			} else {
				// On update, the selectable values are the current state plus every target of a
				// transition from it that passes the group, condition and hook checks.
				String fromState=m_field.getValue();
				if(Tool.isEmpty(fromState))
					return;
				Map<String,Integer> count=new HashMap<>();
				addState(fromState,null);
				for(int i=0; i<m_field.getStateModel().size(); i++) {
					FieldStateTransition tran=m_field.getStateModel().get(i);
					if(!tran.getFromState().equals(fromState))
						continue;
					// A transition without groups is never offered.
					boolean p=false;
					if(tran.getGroups()!=null)
						for(int j=0; !p&&j<tran.getGroups().size(); j++)
							p=obj.getGrant().hasResponsibility(tran.getGroups().get(j));
					boolean c=true;
					if(p&&!Tool.isEmpty(tran.getCondition()))
						try {
							// The condition must evaluate to a Boolean. Any other result or
							// failure is caught below and turns the transition off instead of
							// aborting.
							Object r=obj.evalExpression(tran.getCondition(),ObjectCore.CONTEXT_UPDATE,obj.getValues());
							c=((Boolean)r).booleanValue();							
						} catch(Exception e) {
							c=false;
							AppLog.error(getClass(),"initList","Unable to evaluate the state transition expression: "+tran.getCondition(),e,null);
						}
					boolean j=true;
					String toState=tran.getToState();
					if(p&&c)
						try { j=obj.isStateTransitionEnable(fromState,toState); }
						catch(Exception e) {
							j=false;
							AppLog.error(getClass(),"initList","Error in the state transition hook",e,null);
						}
					if(p&&c&&j) {
						// Several transitions can reach the same state and each appends an entry,
						// so count records how many entries each target has.
						addState(toState,tran);
						Integer n=count.get(toState);
						count.put(toState,Integer.valueOf(1+(n!=null?n.intValue():0)));
					}
				}
				// Entries reached by more than one transition get a suffix so they can be told
				// apart. Two routes to "Closed" become "Closed (action label)" or "Closed
				// (transition name)".
				for(EnumItem item:m_items) {
					Integer n=count.get(item.getCode());
					if(n!=null&&n.intValue()>1) {
						String v=item.getValue();
						FieldStateTransition tran=item.getTransition();
						if(tran!=null) {
							if(tran.getAction()!=null)
								v+=" ("+tran.getAction().getDisplay(obj.getGrant().getLang())+")";
							else {			
								v+=" ("+tran.getName()+")";
								String msg="Ambigous transition "+tran.getName()+": associate an action with a translation.";
								AppLog.warning(getClass(),"initList",msg,null,null);
								AuditTool.runtimeIssue("W",msg,"BPMStateTransition",tran.getId(),0);
							}
							item.setValue(v);
						}
					}
				}
			}
		} else
		if(obj==null) {
			boolean upd=m_field.isUpdatable();
			for(int i=0; m_items!=null&&i<m_items.size(); i++)
				m_items.get(i).setEnabled(upd);
			for(int i=0; m_allItems!=null&&i<m_allItems.size(); i++)
				m_allItems.get(i).setEnabled(upd);
		}
	}
	
	/**
	 * A null transition starts a fresh displayed list, so the first call of a build must pass
	 * null. Codes not found in m_allItems are ignored.
	 */
	private void addState(String code, FieldStateTransition tran) {
		if(tran==null)
			m_items=new ArrayList<>();
		EnumItem item=getItem(code,true);
		if(item!=null)
			m_items.add(new EnumItem(item,tran));
	}
	
	/**
	 * Linked lists definition
	 */
	public class ListLink implements Serializable  {
		private static final long serialVersionUID = 1L;
		private final HashMap<String,String> m_linkMap=new HashMap<>();
		
		/**
		 * Put an value in the map
		 * @param code key
		 * @param list value
		 */
		public void addMap(String code, String list) {
			if(code==null||list==null)
				return;
			m_linkMap.put(code,list);
		}

		/**
		 * Gets value in the map
		 * @param code key
		 * @return value
		 */
		public String getList(String code) {
			if(code==null || m_linkMap==null) 
				return null;
			return m_linkMap.get(code);
		}
	}
	
	private HashMap<String,ListLink> m_links = null;
	
	/**
	 * Returns liked list definition
	 * @return liked list definition
	 */
	public Map<String,ListLink> getLinkedLists() {
		return m_links;
	}

	/**
	 * Sets liked list definition
	 * @param links liked list definition
	 */
	public void setLinkedLists(HashMap<String,ListLink> links) {
		m_links=links;
	}
	
	/**
	 * Returns liked field
	 * @return list of linked fields
	 */
	public Iterator<String> getLinkedFields() {
		// Returns null rather than an empty iterator when no links are loaded.
		if (m_links==null) 
			return null;
		return m_links.keySet().iterator();
	}
	
	/**
	 * Returns liked list name
	 * @param object name
	 * @param field name
	 * @param code the list code will be linked with this one
	 * @return linked list
	 */
	public String getLinkedFieldList(String object, String field, String code ) {
		if (m_links==null) 
			return null;
		// Links are keyed as "object:field".
		ListLink link=m_links.get(object+":"+field);
		if(link==null) {
			AppLog.error(getClass(),"getLinkedFieldList","Undefined Linked list for the field "+object+":"+field,null,null);
			return null;
		}
		return link.getList(code);
	}
	
	/**
	 * Loads into the object field the list linked to the specified code
	 * @param obj not null object
	 * @param field list code whose the lov will be linked
	 * @param code of field
	 * @return the linked field
	 */
	public ObjectField initLinkedField(ObjectDB obj, String field, String code ) {
		ObjectField f=obj.getField(field,false);
		if(f==null) {
			AppLog.error(getClass(),"buildLinkedField","Field not found in linked list for the field "+obj.getName()+":"+field+" depending of the code "+code,null,obj.getGrant());
			return null;
		}
		// Only field types 7 and 14 are accepted, the same types the list queries filter on.
		if (f.getType()!=ObjectField.TYPE_ENUM&&f.getType()!=ObjectField.TYPE_ENUM_MULTI) {
			AppLog.error(getClass(),"buildLinkedField","Field not ENUM in linked list for the field "+obj.getName()+":"+field+" depending of the code "+code,null,obj.getGrant());
			return null;
		}
		String list=getLinkedFieldList(obj.getName(),field, code);
		// The list name is null when the code has no link.
		f.loadList(obj,list,obj.getGrant());
		return f;
	}
	
	/*
	 * JSON
	 * ====
	 */
	
	/**
	 * Dumps list to a JSON object
	 * @return dumped list
	 */
	public JSONObject toJSONObject() {
		JSONObject json=new JSONObject()
							.put("name", m_name!=null?m_name.toString():null);

		JSONArray items=new JSONArray();
		// The dump holds m_allItems, so state-disabled items are included.
		for (EnumItem item:m_allItems)
			items.put(item.toJSONObject());					
		json.put("items", items);	
		return json;
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
	
}
