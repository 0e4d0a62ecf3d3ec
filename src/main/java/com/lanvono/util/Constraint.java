package com.lanvono.util;

import com.lanvono.objects.System.Module;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.JSONTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constraint implements Serializable {
	private static final long serialVersionUID = 1L;

	// Condition type
	public static final char TYPE_FIELD = 'F';
	public static final char TYPE_METHOD = 'M';
	public static final char TYPE_EXPR = 'E';

	// Condition effect
	public static final char EFFECT_STATIC = 'S';
	public static final char EFFECT_BACK = 'B';
	public static final char EFFECT_FRONT = 'F';

	// Field impact
	public static final char FIELD_NONE = 0;
	public static final char FIELD_COPY = 'C';
	public static final char FIELD_UPDATE = 'U';
	public static final char FIELD_VISIBLE = 'V';
	public static final char FIELD_SEARCH = 'S';
	public static final char FIELD_MANDATORY = 'M';
	public static final char FIELD_FILTER = 'F';
	public static final char FIELD_DEFAULT = 'D';
	public static final char FIELD_VALUE = 'E';
	public static final char FIELD_LOV = 'L';

	// Object impact (property)
	public static final char OBJECT_NONE = 0;
	public static final char OBJECT_CREATE = 'N';
	public static final char OBJECT_COPY = 'C';
	public static final char OBJECT_UPDATE = 'U';
	public static final char OBJECT_DELETE = 'D';
	public static final char OBJECT_EXPORT = 'E';
	public static final char OBJECT_UPDALL = 'A';
	public static final char OBJECT_PAGINE = 'P';
	public static final char OBJECT_RESEARCH = 'R';
	public static final char OBJECT_USEFORM = 'F';
	public static final char OBJECT_ACTION = 'M';
	
	/**
	 * Conditional rule
	 */
	public class Rule implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private String m_name = null;
		private String m_condition = null;
		
		private String m_backImpactObject = "";
		private String m_backImpactField = "";
		private String m_backImpactTarget = "";
		private String m_backImpactObjectProp = "";
		private String m_frontImpactField = "";
		private String m_frontImpactTarget = "";
		
		private boolean m_hasObjectImpact = false;
		private boolean m_hasFieldImpact = false;
		private boolean m_hasTargetImpact = false;
		private boolean m_hasObjectPropImpact = false;
		
		/**
		 * Constructor
		 * @param name Constraint rule name
		 * @param condition Constraint rule condition
		 */
		public Rule(String name, String condition) {
			m_name = name;
			m_condition = condition;
			m_conditionOptim += condition + " ";
		}
		
		/**
		 * Name getter
		 * @return Constraint rule name
		 */
		public String getName() {
			return m_name;
		}
		
		/**
		 * Name setter
		 * @param name Constraint rule name
		 */
		public void setName(String name) {
			m_name = name;
		}
		
		/**
		 * Condition getter
		 * @return Constraint rule condition
		 */
		public String getCondition() {
			return m_condition;
		}
		
		/**
		 * Condition setter
		 * @param c Constraint rule condition
		 */
		public void setCondition(String c) {
			m_condition = c;
			// Appends rather than replaces, so the text searched by impactedFields keeps every
			// condition ever set on rules of this constraint, not just the current one.
			m_conditionOptim += c + " ";
		}

		/**
		 * Add impact
		 * @param expr Impact expression
		 * @param objProp Impact object property (see OBJECT_* constants codes)
		 * @param fieldProp Impact field property (see FIELD_* constants codes)
		 * @param objFieldId Impact fieldS (Object.Field_1|Object.Field_2|...)
		 * @param target Impacted target (see constant codes)
		 * @param targetName Impacted target instance name
		 */
		public void addImpact(String expr, char objProp, char fieldProp, String objFieldId, String target, String targetName) {
			// Precedence: a field impact needs both a field list and a field property. Otherwise a
			// target name makes it a target impact. Only when neither applies is the object
			// property used. One call records at most one kind.
			if (objFieldId != null && fieldProp != FIELD_NONE) {
				// Field ids are embedded as [OBFID:...] text; the generated script passes that
				// text to _getField and setFieldValue.
				String field = "[OBFID:"+objFieldId+"]";
				m_backImpactField += impactField(expr, fieldProp, field, false);
				m_frontImpactField += impactField(expr, fieldProp, field, true);
				m_hasFieldImpact = true;
				m_conditionOptim += expr + " ";
			} else if (targetName != null) {
				m_backImpactTarget += impactTarget(expr, target, targetName, false);
				m_frontImpactTarget += impactTarget(expr, target, targetName, true);
				m_hasTargetImpact = true;
				m_conditionOptim += expr + " ";
			} else if (objProp != OBJECT_NONE) {
				// Create, update and delete go to the object property script, which returns a
				// verdict. The other object properties go to the object script, which only calls
				// setters.
				if (objProp == Constraint.OBJECT_CREATE || 
					objProp == Constraint.OBJECT_UPDATE || 
					objProp == Constraint.OBJECT_DELETE) {
					m_backImpactObjectProp += impactObject(expr, objProp);
					m_hasObjectPropImpact = true;
				} else {
					m_backImpactObject += impactObject(expr, objProp);
					m_hasObjectImpact = true;
				}
			}
		}
		
		/**
		 * Get script
		 * @param index Rule index number
		 * @param objectImpact Include object impact
		 * @param fieldImpact Include field impact
		 * @param targetImpact Include target impact
		 * @param front Front impact
		 * @return String
		 */
		public String getScript(int index, boolean objectImpact, boolean fieldImpact, boolean targetImpact, boolean front) {
			StringBuilder impact = new StringBuilder();
			
			// Object impacts are back only; on front this stays null and nothing is emitted.
			String imp = front ? null : m_backImpactObject;
			
			if (objectImpact && !Tool.isEmpty(imp)) impact.append("\n/* Object */\n").append(imp);
			
			imp = front ? m_frontImpactField : m_backImpactField;
			if (fieldImpact && !Tool.isEmpty(imp)) impact.append("\n/* Fields */\n").append(imp);
			
			imp = front ? m_frontImpactTarget : m_backImpactTarget;
			if (targetImpact && !Tool.isEmpty(imp)) impact.append("\n/* Targets */\n").append(imp);

			if (impact.length() == 0)
				return null;
			
			StringBuilder script = new StringBuilder();
			script.append("/* BEGIN Constraint " + index + ": " + m_name + " */\n");
			
			// A missing condition or the literal "true" emits the impact unguarded, with no if
			// wrapper.
			if (Tool.isEmpty(m_condition) || m_condition.equals("true")) {
				script.append(impact.toString());				
			} else {
				script.append("if (" + getExprFunction(m_condition) + ") {\n").append(impact.toString()).append("}\n");
			}
			
			script.append("\n/* END Constraint " + index + ": " + m_name + " */\n");
			
			return script.toString();
		}
		
		/**
		 * Get object property script
		 * @param index Rule index number
		 * @param front Front impact
		 * @return String
		 */
		public String getScriptObjectProp(int index, boolean front) {
			String imp = front ? null : m_backImpactObjectProp;
			
			if (Tool.isEmpty(imp))
				return null;
			
			StringBuilder script = new StringBuilder();
			script.append("/* BEGIN Constraint " + index + ": " + m_name + " */\n");
			
			if (Tool.isEmpty(m_condition) || m_condition.equals("true")) {
				script.append(imp);
			} else {
				script.append("if (" + m_condition + ") {\n").append(imp).append("}\n");
			}
			
			script.append("/* END Constraint " + index + ": " + m_name + " */\n");
			
			return script.toString();
		}		
	}
	
	private List<Rule> m_staticRules = new ArrayList<Rule>();
	private List<Rule> m_frontRules = new ArrayList<Rule>();
	private List<Rule> m_backRules = new ArrayList<Rule>();
	
	/**
	 * Rules getter
	 * @param effect Effect (STATIC/FRONT/BACK)
	 * @return List of rules
	 */
	public List<Rule> getRules(char effect) {
		// Any effect other than B or F, including an unknown code, selects the static rules.
		return effect == EFFECT_BACK ? m_backRules : (effect == EFFECT_FRONT ? m_frontRules : m_staticRules);
	}
	
	private Map<String, Boolean> m_hasImpacts = new HashMap<String, Boolean>();
	
	/**
	 * Has object impact
	 * @param effect
	 * @return boolean
	 */
	public boolean hasObjectImpact(char effect) {
		// The answer for each impact kind and effect is computed once and cached under a key such
		// as "oB" or "fF". A rule or impact added after the first query does not change later
		// answers.
		Boolean b = m_hasImpacts.get("o" + effect);
		if (b != null) return b;
		b = false;
		for (Rule r : getRules(effect))
			if (r.m_hasObjectImpact) b = true;
		m_hasImpacts.put("o" + effect, b);
		return b;
	}
	
	/**
	 * Has field impact
	 * @param effect
	 * @return boolean
	 */
	public boolean hasFieldImpact(char effect) {
		Boolean b = m_hasImpacts.get("f" + effect);
		if (b != null) return b;
		b = false;
		for (Rule r : getRules(effect))
			if (r.m_hasFieldImpact) b = true;
		m_hasImpacts.put("f" + effect, b);
		return b;
	}
	
	/**
	 * Has target impact
	 * @param effect
	 * @return boolean
	 */
	public boolean hasTargetImpact(char effect) {
		Boolean b = m_hasImpacts.get("t" + effect);
		if (b != null) return b;
		b = false;
		for (Rule r : getRules(effect))
			if (r.m_hasTargetImpact) b = true;
		m_hasImpacts.put("t" + effect, b);
		return b;
	}
	
	/**
	 * Has object property impact
	 * @param effect
	 * @return boolean
	 */
	public boolean hasObjectPropImpact(char effect) {
		Boolean b = m_hasImpacts.get("p" + effect);
		if (b != null) return b;
		b = false;
		for (Rule r : getRules(effect))
			if (r.m_hasObjectPropImpact) b = true;
		m_hasImpacts.put("p" + effect, b);
		return b;
	}
	
	/**
	 * Add a condition
	 * @param name Condition name
	 * @param type Condition type: expression|field|method
	 * @param field Field condition
	 * @param expr Expression condition
	 * @param method Method condition
	 * @param groups Groups list
	 * @param effects String representing effect to apply on
	 */
	public Rule addRule(String name, char type, String field, String expr, String method, List<String> groups, String effects) {
		String condition = "";
		if (type == TYPE_EXPR) {
			condition = expr;
		} else if (type == TYPE_FIELD) {
			// A field condition holds when the field's value is the string "1".
			condition = "obj.getFieldValue(\"" + field + "\")==\"" + "1" + "\"";
		} else if (type == TYPE_METHOD) {
			condition = "!!obj.invokeMethod(\"" + method + "\", null, null)";
		}
		if (groups != null) {
			// Groups are ANDed with the condition as an OR of responsibilities. Groups A and B
			// give cond && ( grant.hasResponsibility("A") || grant.hasResponsibility("B")).
			condition += " && (";
			for (int i=0; i<groups.size(); i++) {
				condition += (i==0 ? "" : " || ") + " grant.hasResponsibility(\"" + groups.get(i) + "\")";
			}
			condition += ")";
		}
		
		Rule rule = new Rule(name, condition);
			
		// One Rule instance can join several lists; effects "SB" puts the same object in the
		// static and back lists.
		if (effects.indexOf(EFFECT_STATIC)>=0)
			m_staticRules.add(rule);
		if (effects.indexOf(EFFECT_BACK)>=0)
			m_backRules.add(rule);
		if (effects.indexOf(EFFECT_FRONT)>=0)
			m_frontRules.add(rule);
		
		return rule;
	}
	
	/**
	 * Add object impact
	 * @param rule Rule
	 * @param expr Expression
	 * @param objProp Object property (OBJECT_*)
	 */
	public void addImpactObject(Rule rule, String expr, char objProp) {
		if (rule != null)
			rule.addImpact(expr, objProp, FIELD_NONE, null, null, null);
	}
	
	/**
	 * Add fields impact on rule
	 * @param rule Rule
	 * @param expr Expression
	 * @param fieldProp Field properties (FIELD_*)
	 * @param objFieldId Field or fields list (delimiter = '|')
	 */
	public void addImpactField(Rule rule, String expr, char fieldProp, String objFieldId) {
		if (rule != null)
			rule.addImpact(expr, OBJECT_NONE, fieldProp, objFieldId, null, null);
	}

	/**
	 * Add target impact on rule
	 * @param rule Rule
	 * @param expr Expression
	 * @param target Impacted target type
	 * @param name Impacted target instance name
	 */
	public void addImpactTarget(Rule rule, String expr, String target, String name) {
		if (rule != null)
			rule.addImpact(expr, OBJECT_NONE, FIELD_NONE, null, target, name);
	}
	
	/**
	 * Get script impact
	 * @param objectImpact Include object impact
	 * @param fieldImpact Include field impact
	 * @param targetImpact Include target impact
	 * @param effect Effect (STATIC/FRONT/BACK)
	 * @return String
	 */
	public String getScript(boolean objectImpact, boolean fieldImpact, boolean targetImpact, char effect) {
		StringBuilder script = new StringBuilder();
		// Numbering counts only rules that produced output, so block numbers are consecutive.
		// Rules A (empty), B and C give blocks 1 for B and 2 for C.
		int i = 1;
		for (Rule r : getRules(effect)) {
			String s = r.getScript(i, objectImpact, fieldImpact, targetImpact, effect == EFFECT_FRONT);
			if (!Tool.isEmpty(s)) {
				script.append(s).append("\n");
				i++;
			}
		}
		return script.toString();
	}
	
	/**
	 * Get script object property impact
	 * @param effect Effect (STATIC/FRONT/BACK)
	 * @return String
	 */
	public String getScriptObjectProp(char effect) {
		String script = "";
		int i = 1;
		for (Rule r : getRules(effect)) {
			String s = r.getScriptObjectProp(i, effect == EFFECT_FRONT);
			if (!Tool.isEmpty(s)) {
				script += s + "\n";
				i++;
			}
		}
		// Default verdict when no rule returned earlier.
		return script + "return true;\n";
	}
	
	/**
	 * Get target/impact instance name
	 * @param target Impact target
	 * @return Instance name
	 */
	public static String getTargetName(String target) {
		if (Tool.isEmpty(target)) return null;
		// Target text has the form Type:row_id, for example Action:42. Unknown types, and a Link
		// with no matching row, return the input unchanged.
		String[] t = target.split("[:]");
		if ("Action".equals(t[0])) {
			return Grant.getSystemAdmin().simpleQuery("select act_name from m_action where row_id="+t[1]);
		} else if ("View".equals(t[0])) {
			return Grant.getSystemAdmin().simpleQuery("select viw_name from m_view where row_id="+t[1]);
		} else if ("Link".equals(t[0])) {
			t = Grant.getSystemAdmin().querySingleRow("select o.obj_name, f.fld_name from m_objfield l, m_field f, m_object o where l.obf_field_id=f.row_id and l.obf_object_id=o.row_id and l.row_id="+t[1]);
			// The object;field form is what impactTarget later splits on ';', expecting exactly
			// two parts.
			return t != null ? t[0] + ";" + t[1] : target;
		} else if ("ObjectFieldArea".equals(t[0])) {
			return Grant.getSystemAdmin().simpleQuery("select ofa_name from m_objfield_area where row_id="+t[1]);
		} else {
			return target;
		}
	}
	
	/**
	 * Impact an object status
	 * @param expr Expression to apply
	 * @param objectProp Object property (OBJECT_*)
	 * @return String
	 */
	private String impactObject(String expr, char objectProp) {
		String impact = "_expr = " + getExprFunction(expr) + ";\n";
		
		if (objectProp == OBJECT_ACTION) {
			impact += "obj.invokeMethod(_expr, null, null);\n"; 
		} else if (objectProp == OBJECT_COPY) {
			impact += "var _plus = obj.getData().def.m_btn_copy==Action.ACTION_PLUS;\n"; 
			impact += "obj.setCopy(!!_expr, _plus);\n"; 
		} else if (objectProp == OBJECT_EXPORT) {
			impact += "var _plus = obj.getData().def.m_btn_export==Action.ACTION_PLUS;\n"; 
			impact += "obj.setExport(!!_expr, _plus);\n"; 
		} else if (objectProp == OBJECT_UPDALL) {
			impact += "obj.setUpdateAll(!!_expr);\n"; 
		} else if (objectProp == OBJECT_PAGINE) {
			impact += "obj.setLimit(!!_expr);\n"; 
		} else if (objectProp == OBJECT_RESEARCH) {
			impact += "obj.setPredefSearch(!!_expr);\n"; 
		} else if (objectProp == OBJECT_USEFORM) {
			impact += "obj.setForm(!!_expr);\n";
		} else if (objectProp == OBJECT_CREATE || objectProp == OBJECT_UPDATE || objectProp == OBJECT_DELETE) {
			// First matching rule wins: the generated code returns as soon as the requested
			// property matches. getScriptObjectProp ends the function with return true, so a
			// property no rule covers is allowed.
			impact += "if (_objProp==\"" + objectProp + "\") " +
					  "return !!_expr;\n";
		}
		
		return impact;
	}
	
	/**
	 * Impact one or many fields
	 * @param expr Expression to apply
	 * @param fieldProp Field property (FIELD_*)
	 * @param field Concatened names of fields to be impacted (Object.Field1|...)
	 * @param front Is impact on front
	 * @return String
	 */
	private String impactField(String expr, char fieldProp, String field, boolean front) {
		String impact = "_expr = " + getExprFunction(expr) + ";\n";

		impact += "_field = _getField(\"" + field + "\");\n";
		// An expression evaluating to undefined leaves the field untouched, as does a field not
		// found.
		impact += "if (_field && _expr!==undefined) {\n";

		String sub = "";
		
		if (fieldProp == FIELD_VALUE) {
			if (front) {
				sub += "app.debug(\"- VAL \"+_field.name+\": value=\" + _expr);\n";
				sub += "if (engine) { if (_field.ui.val() != _expr) _field.ui.val(_expr).change(); }\n";
				sub += "else setFieldValue(\"" + field + "\", _expr);\n";
			} else {
				sub += "_field.setValue(\"\"+_expr);\n";
			}
		} else if (fieldProp == FIELD_VISIBLE) {
			if (front) {
				sub += "app.debug(\"- VIS \"+_field.name+\": visible=\" + _expr);\n";
				sub += "if (engine) _field.ui.visible(_expr, true, context);\n";
				sub += "else {\n";
				sub += "\tsetFieldVisible(\"" + field + "\", typeof _expr === 'boolean' ? _expr : _expr==app.VIS_BOTH || _expr==app.VIS_FORM);\n";
				sub += "}\n";
			} else {
				// Back visibility accepts a numeric code, a numeric string parsed as an integer,
				// or a truthy value mapped to VIS_BOTH or VIS_HIDDEN.
				sub += "if (typeof(_expr)==\"number\") _field.setVisibility(_expr);\n";
				sub += "else if (typeof(_expr)==\"string\") _field.setVisibility(Integer.parseInt(_expr));\n";
				sub += "else _field.setVisibility(!!_expr ? ObjectField.VIS_BOTH : ObjectField.VIS_HIDDEN);\n";
			}
		} else if (fieldProp == FIELD_MANDATORY) {
			if (front) {
				sub += "_req = !!_expr;\n";
				sub += "app.debug(\"- REQ \"+_field.name+\": required=\" + _req);\n";
				sub += "if (engine) _field.ui.required(_req);\n";
				sub += "else {\n";
				sub += "\tsetFieldRequired(\"" + field + "\", !!_expr);\n";
				sub += "}\n";
			} else {
				sub += "_field.setRequired(!!_expr);\n";
			}
		} else if (fieldProp == FIELD_UPDATE) {
			if (front) {
				sub += "_upd = !!_expr;\n";
				sub += "app.debug(\"- UPD \"+_field.name+\": updatable=\" + _upd);\n";
				sub += "if (engine) _field.ui.updatable(_upd);\n";
				sub += "else {\n";
				// Outside the UI engine a non-boolean value counts as updatable unless it equals
				// app.VIS_READ_ONLY.
				sub += "\tif (typeof _expr !== 'boolean') _expr = _expr!=app.VIS_READ_ONLY;\n";
				sub += "\tsetFieldUpdatable(\"" + field + "\", !!_expr);\n";
				sub += "}\n";
			} else {
				sub += "if (typeof(_expr)==\"number\") _field.setUpdatable(_expr);\n";
				sub += "else if (typeof(_expr)==\"string\") _field.setUpdatable(Integer.parseInt(_expr));\n";
				sub += "else _field.setUpdatable(!!_expr);\n";
			}
		} else if (fieldProp == FIELD_COPY) {
			if (front) {
				sub += "/* unused on front UI */\n";
			} else {
				sub += "_field.setCopy(!!_expr);\n";
			}
		} else if (fieldProp == FIELD_SEARCH) {
			if (front) {
				sub += "/* unused on front UI */\n";
			} else {
				sub += "if (typeof(_expr)==\"number\") _field.setSearch(_expr);\n";
				sub += "else if (typeof(_expr)==\"string\") _field.setSearch(Integer.parseInt(_expr));\n";
				sub += "else _field.setSearch(!!_expr ? ObjectField.SEARCH_MONO : ObjectField.SEARCH_NONE);\n";
			}
		} else if (fieldProp == FIELD_FILTER) {
			if (front) {
				sub += "app.debug(\"- FILTER \"+_field.name+\": filter=\" + _expr);\n";
				sub += "obj.filters = obj.filters || {};\n";
				sub += "obj.filters[_field.name] = \"\"+_expr;\n";
			} else {
				sub += "_field.setFilter(\"\"+_expr);\n";
			}
		} else if (fieldProp == FIELD_DEFAULT) {
			if (front) {
				sub += "/* unused on front UI */\n";
			} else {
				sub += "_field.setDefault(\"\"+_expr);\n";
			}
		} else if (fieldProp == FIELD_LOV) {
			if (front) {
				sub += "app.debug(\"- LOV \"+_field.name+\": list=\" + _expr);\n";
				sub += "if (engine) obj.setList(_field, _expr, function(f,l) { f && l && f.ui.redraw().change(); });\n";
			} else {
				sub += "_field.loadList(obj, _expr, grant);\n";
			}
		} 

		impact += sub;

		impact += "}\n";
		
		return impact;
	}
	
	/**
	 * Impact a target
	 * @param expr Expression to apply
	 * @param target Impacted target type
	 * @param name Impacted target instance name
	 * @param front Is impact on front
	 * @return String
	 */
	private String impactTarget(String expr, String target, String name, boolean front) {
		String impact = "_vis = !!" + getExprFunction(expr) + ";\n";
		if (target.startsWith("Action:")) {
			impact += "_action = obj.getAction(\"" + name + "\");\n";
			// On front an action name may also denote a state transition, so the lookup falls back
			// to it.
			if (front) impact += "if (!_action) _action = obj.getTransition(\"" + name + "\");\n";
			impact += "if (_action) {\n";
			if (front) {
				impact += "\tapp.debug(\"- ACTION " + name + ": enabled=\" + _vis);\n";
				impact += "\tif (engine) engine.getUIAction(ctn, obj, _action).ui.enable(_vis);\n";
			} else {
				impact += "\t_action.setEnabled(_vis);\n";
			}
			impact += "}\n";
		} else if (target.startsWith("Link:")) {
			// Any other part count is logged and that link impact produces no code beyond the _vis
			// assignment.
			String[] l = name.split("[;]");
			if (l==null || l.length!=2) {
				AppLog.error(getClass(), "impactTarget", "Wrong link: " + name, null, null);
			} else {
				impact += "_link = obj.getLink(\"" + l[0] + "\", \"" + l[1] + "\");\n";
				impact += "if (_link) {\n";
				if (front) {
					impact += "\tapp.debug(\"- LINK " + name + ": visible=\" + _vis);\n";
					impact += "\tif (engine) engine.getUIView(ctn, obj, \"" + name + "\").ui.visible(_vis, true);\n";
				} else {
					impact += "_link.setVisible(_vis);\n";
				}
				impact += "}\n";
			}
		} else if (target.startsWith("View:")) {
			impact += "_view = obj.getView(\"" + name + "\");\n";
			impact += "if (_view) {\n";
			if (front) {
				impact += "\tapp.debug(\"- VIEW " + name + ": visible=\" + _vis);\n";
				impact += "\tif (engine) engine.getUIView(ctn, obj, \"" + name + "\").ui.visible(_vis, true);\n";
			} else {
				impact += "_view.setVisible(_vis);\n";
			}
			impact += "}\n";
		} else if (target.startsWith("ObjectFieldArea:")) {
			impact += "_area = obj.getFieldArea(\"" + name + "\");\n";
			impact += "if (_area) {\n";
			if (front) {
				impact += "\tapp.debug(\"- AREA " + name + ": visible=\" + _vis);\n";
				impact += "\tif (engine) engine.getUIArea(ctn, obj, \"" + name + "\").ui.visible(_vis, true);\n";
			} else {
				impact += "_area.setVisible(_vis);\n";
			}
			impact += "}\n";
		}
		return impact;
	}
		
	/**
	 * Get result script for applying constraints on obj
	 * @param obj Business Object
	 * @param effect Rules effects
	 * @return String
	 * @throws ScriptException
	 */
	private String concat(ObjectCore obj, char effect) throws ScriptException {
		StringBuilder s = new StringBuilder();
		// Front output skips object and object property impacts, and its field and target code is
		// inlined rather than wrapped. Back output wraps each kind in a function gated by the
		// matching argument of the generated apply method.
		boolean front = effect == Constraint.EFFECT_FRONT;

		if (!front && hasObjectPropImpact(effect)) {
			String gen = getScriptObjectProp(effect);
			if (!Tool.isEmpty(gen)) {
				s.append("function objProp() {\n").append(gen).append("}\n");
				s.append("if (_objProp) objProp();\n");
			}
		}
		
		if (!front && hasObjectImpact(effect)) {
			String gen = getScript(true, false, false, effect);
			if (!Tool.isEmpty(gen)) {
				s.append("function applyObject() {\n").append(gen).append("}\n");
				s.append("if (_applyObject) applyObject();\n");
			}
		}

		if (hasFieldImpact(effect)) {
			String gen = getScript(false, true, false, effect);
			if (!Tool.isEmpty(gen)) {
				if (!front) s.append("function applyField() {\n");
				s.append(gen);
				if (!front) {
					s.append("}\n");
					s.append("if (_applyField) applyField();\n");
				}
			}
		}

		if (hasTargetImpact(effect)) {
			String gen = getScript(false, false, true, effect);
			if (!Tool.isEmpty(gen)) {
				if (!front) s.append("function applyTarget() {\n");
				s.append(gen);
				if (!front) {
					s.append("}\n");
					s.append("if (_applyTarget) applyTarget();\n");
				}
			}
		}

		return s.toString();
	}
	
	/**
	 * Generate impact script
	 * @param obj Business Object of constraint to apply
	 * @param effect Rules effects
	 * @param impactedFields Impacted fields list
	 * @return Script to apply constraints
	 * @throws ScriptException
	 */
	public String generateImpactScript(ObjectDB obj, char effect, List<String> impactedFields) throws ScriptException {
		String js = concat(obj, effect);
		if (Tool.isEmpty(js)) return null;

		impactedFields(obj, impactedFields);

		StringBuilder fn = new StringBuilder();
		fn.append("(function _cst_" + obj.getName() + "() {\n");
		// Every expression function registered so far is emitted at the head of the wrapper,
		// including ones only other effects use. Function declarations are hoisted, so map
		// iteration order does not matter.
		if (m_exprFunctions.size() > 0) {
			for (String f : m_exprFunctions.values())
				fn.append(f);
		}
		fn.append(js);
		fn.append("\n})();\n");

		return obj.prepareExpression(fn.toString(), null, false, false);		
	}
	
	/**
	 * Generate script
	 * @param obj Business Object of constraint to apply
	 * @param effect Rules effects
	 * @return Script to apply constraints
	 */
	public SharedScript generateScript(ObjectDB obj, char effect) {
		String scriptId = "_constraint_" + obj.getName() + (effect == Constraint.EFFECT_STATIC ? "_static" : "");
		SharedScript script = CoreCache.getInstance().getSharedScript(scriptId);
		if (script != null) return script;
		
		try {
			String js = "";
						
			// Generation of parents constraints
			List<String> inherit = obj.getInheritedObjects();
			if (inherit != null) {
				for (int i=0; i<inherit.size(); i++) {
					// Walks the inherited list from its end, so parent impacts are concatenated
					// before this object's own, and its own code runs last.
					String parent = inherit.get(inherit.size()-i-1);
					Constraint c = CoreCache.getInstance().getConstraint(parent);
					if (c != null) {
						ObjectDB p = obj.getGrant().getMainObject(parent);
						// m_impactedFields is passed into each parent's generation, so one list
						// collects impacted fields for the whole hierarchy.
						String impact = c.generateImpactScript(p, effect, m_impactedFields);
						if (!Tool.isEmpty(impact)) {
							js += impact;
						}
					}
				}
			}
					
			String impact = generateImpactScript(obj, effect, m_impactedFields);
			if (!Tool.isEmpty(impact)) {
				js += impact;
			}
			
			// If no generated code, then no script
			if (js.isEmpty())
				return null;
			
			StringBuilder s = new StringBuilder();
		
			String method = effect == Constraint.EFFECT_STATIC ? "applyStaticConstraints" : "applyConstraints";
			s.append(obj.getName() + "." + method + " = function(context, _applyObject, _applyField, _applyTarget, _objProp) {\n");
				s.append("var engine = null;\n"); // Back
				s.append("var obj = this;\n");
				s.append("var grant = obj.getGrant();\n");
				s.append("var parent = obj.getParentObject();\n");
				s.append("var parentRefField = obj.getParentObjectRefField();\n");
				s.append("var _getField = function(f) { return obj.getField(f); };\n");
				s.append("var _expr, _field, _action, _link, _view, _area, _vis, _req, _upd;\n"); 
				// A failing constraint is logged to the console and the remaining code in the
				// block is skipped; nothing reaches the caller.
				s.append("try {\n"); // Don't trigger error when a constraint fail
					s.append(js);
				s.append("} catch(e) { console.log(\"Constraint processing error: \"+e.message); }\n");
			s.append("};\n");
			
			String mdl = Globals.getSystemModuleName();
			script = new SharedScript(scriptId, scriptId, Module.getModuleId(mdl), mdl, "");
			script.setSource(s.toString());
			AppLog.debug(getClass(), "generateScript", s.toString(), null);
			
		} catch (Exception e) {
			script = null;
			AppLog.error(getClass(), "generateScript", "Constraint error in prepared script.", e, obj.getGrant());
		} finally {
			// Only a successfully built script is cached; after an exception the next call
			// retries.
			if (script != null)
				CoreCache.getInstance().addSharedScript(scriptId, script);
		}
		
		return script;
	}	
	
	/**
	 * Running text of conditions and impact expressions, space separated. impactedFields treats a
	 * field as impacted when its input name, full input name or name occurs anywhere in this text,
	 * so a plain substring match is enough.
	 */
	private String m_conditionOptim = "";
	private List<String> m_impactedFields = new ArrayList<String>(); 
	
	/**
	 * Get impacted fields
	 * @param obj Business Object
	 * @param impactedFields Impacted fields list
	 */
	private void impactedFields(ObjectCore obj, List<String> impactedFields) {
		for (ObjectField f : obj.getFields()) {
			if ((m_conditionOptim.indexOf(f.getFullInput()) >= 0) || (m_conditionOptim.indexOf(f.getInput()) >= 0) || (m_conditionOptim.indexOf(f.getName()) >= 0) ||
					(obj.getStatusField() == f && m_conditionOptim.indexOf(".getStatusField()") >= 0)) {
				String name = f.getFullInput();
				if (!impactedFields.contains(name)) impactedFields.add(name);
			}
		}
	}
	
	/**
	 * Is impacted field
	 * @param f Object field
	 * @return boolean
	 */
	public boolean contains(ObjectField f) {
		// Only reflects fields collected by a previous generateScript or generateResource call;
		// before that it is always false.
		return f != null && m_impactedFields.contains(f.getFullInput());
	}
	
	/**
	 * Generate impact web resources
	 * @param obj Business Object of constraint to apply
	 * @param impactedFields Impacted fields list
	 * @return Script to apply constraints
	 * @throws ScriptException
	 */
	public String generateImpactResource(ObjectCore obj, List<String> impactedFields) throws ScriptException {
		String js = concat(obj, Constraint.EFFECT_FRONT);
		if (Tool.isEmpty(js)) return null;
		
		impactedFields(obj, impactedFields);

		StringBuilder fn = new StringBuilder();
		fn.append("\n(function _cst_" + obj.getName() + "() {\n");
		if (m_exprFunctions.size() > 0) {
			for (String f : m_exprFunctions.values())
				fn.append(f);
		}
		fn.append(js);
		fn.append("\n})();\n");
		js = fn.toString();
		
		// Back scripts use these server class names; the front script reaches the same members
		// through the Lanvono namespace. The replacement is literal and applies anywhere in the
		// text, strings included.
		js = js.replace("Globals.", "Lanvono.");
		js = js.replace("Tool.", "Lanvono.");
		js = js.replace("ObjectDB.", "Lanvono.");
		js = js.replace("ObjectField.", "Lanvono.");
		
		return js;
	}
	
	/**
	 * Generate resources script. <p/>
	 * This function generate a <b>FRONT</b> (and only front) constraint script
	 * and caches it into a resource item.
	 * @param obj Business Object of constraint to apply
	 * @return Resource
	 */
	public Resource generateResource(ObjectCore obj) {
		String code = "_CONSTRAINTS_" + obj.getName();
		
		// An existing resource is reused; generation and registration happen only when none is
		// found.
		Resource res = obj.getGrant().getResource("JS", code, "ObjectInternal", obj.getId());
		if (res != null) return res;
		
		try {
			String js = "";
						
			// Generation of parents constraints
			List<String> inherit = obj.getInheritedObjects();
			if (inherit != null) {
				for (int i=0; i<inherit.size(); i++) {
					String parent = inherit.get(inherit.size()-i-1);
					Constraint c = CoreCache.getInstance().getConstraint(parent);
					if (c != null) {
						ObjectDB p = obj.getGrant().getMainObject(parent);
						String impact = c.generateImpactResource(p, m_impactedFields);
						if (!Tool.isEmpty(impact)) {
							js += impact;
						}
					}
				}
			}
					
			String impact = generateImpactResource(obj, m_impactedFields);
			if (!Tool.isEmpty(impact)) {
				js += impact;
			}

			// If no generated code, then no resource
			if (js.isEmpty()) return null;

			// After impact
			js += "\ncbk && cbk();\n";

			// Async parameters
			js = prepareAsyncCall(js);
			
			// Prepare expression
			js = obj.prepareExpression(js, null, false, true);

			// Impact only the fields contained into the function checks
			List<String> list = new ArrayList<String>();
			for (String name : m_impactedFields)
				list.add(name.replace(".", "__"));

			StringBuilder s = new StringBuilder();
			s.append("Lanvono.UI = Lanvono.UI || {};\n");
			s.append("Lanvono.UI.constraints = Lanvono.UI.constraints || {};\n");
			s.append("Lanvono.UI.constraints[\"" + obj.getName() + "\"] = function(ctn, obj, field, index, context, cbk) {\n");

			// Skip when the changed field is not impacted
			s.append("if (field && field.name && " + JSONTool.jsonStringArray(list) + ".indexOf(field.name)<0) { cbk && cbk(); return; }\n");
			
			s.append("ctn = ctn || $('body');\n");
			s.append("var engine = obj ? obj.ui : null;\n"); // Engine
			s.append("var app = engine ? engine.getAjax() : Lanvono.Application;\n"); // In application context if no UI context

			// Instanciation of object on non-UI context
			s.append("if (!engine) {\n");
			s.append("\tobj = app.getBusinessObject(\"" + obj.getName() + "\", \"" + obj.getInstanceName() + "\");\n");
			s.append("\tobj.getField = getField;\n");
			s.append("\tobj.getFieldValue = getFieldValue;\n");
			s.append("}\n");
			// Overriden field access function
			s.append("var _getField = engine ? function(f) { return engine.getUIField(ctn, obj, f, index, true); } : obj.getField;\n"); 

			// Script function
			s.append("function _apply() {\n");
				s.append("\tapp.debug(\"Apply constraints on \"+obj.getName());\n");
				s.append("\tvar grant = app.grant;\n");
				s.append("\tvar parent = obj ? obj.parent : null;\n");
				s.append("\tvar parentRefField = obj ? obj.parentRefField : null;\n");
				s.append("\tvar _expr, _field, _action, _link, _view, _area, _vis, _req, _upd;\n");
				s.append("\ttry {\n");
					s.append("\n" + js + "\n\n");
				s.append("\t} catch(e) {\n");
					s.append("\t\tapp.error(e);\n");
				s.append("\t}\n");
			s.append("}\n");
			
			// Function execution depend on the object metadata loading 
			s.append("if (app.grant.responsibilities && obj.metadata.fields) _apply();\n");
			s.append("else app.getGrant(function() {\n");
				s.append("\tif (obj.metadata.fields) _apply();\n");
				s.append("\telse obj.getMetaData(_apply);\n");
			s.append("}, { web:!!engine });\n");
			s.append("}\n");

			AppLog.debug(getClass(), "generateResource", s.toString(), null);
			String source = "(function($) {\n" + s.toString() + "})(jQuery);"; 

			res = new Resource(code, code, "JS", source.getBytes(Globals.getPlatformEncoding()), false);

		} catch (Exception e) {
			res = null;
			AppLog.error(getClass(), "generateResource", "Constraint error in prepared script.", e, obj.getGrant());
		} finally {
			if (res != null) {
				obj.getGrant().addResource(res, "ObjectInternal", obj.getId());
				// Refreshes the object's resource list so the newly added resource is seen.
				obj.getResources(true); // Force resources cache refresh
			}
		}

		return res;
	}
	
	/**
	 * Async function index number
	 */
	private int m_paramIndex = 0;
	
	/**
	 * Prepare JS for supporting asynchronous calls
	 * @param js Script
	 * @return Prepared script
	 */
	private String prepareAsyncCall(String js) {
		if (Tool.isEmpty(js)) return js;
		
		String[][] p = new String[][] { {"PARAM", "obj.getParameter"}, {"SYSPARAM", "app.getSysParam"} };

		for (int i=0; i<p.length; i++) {		
			String prefix = "[" + p[i][0] + ":", postfix = "]";
	
			int i0 = js.indexOf(prefix);
			if (i0 < 0) i0 = js.indexOf(prefix.toLowerCase());
			
			while (i0 >= 0) {
				int j0 = js.indexOf(postfix, i0);
				if (j0 > i0) {
					// The counter lives on the instance and is never reset, so callback parameter
					// names stay unique across every script this constraint prepares.
					m_paramIndex++;
					String param = "_asyncParam" + m_paramIndex;
					String name = js.substring(i0 + prefix.length(), j0);
					
					// String.replace swaps every occurrence of this exact token. For example, two
					// uses of [PARAM:X] both become _asyncParam1, and the script is wrapped only
					// once for X.
					js = js.replace(js.substring(i0, j0 + postfix.length()), param);
					// Wraps the whole script in a callback that runs only once the value has
					// arrived. Each distinct name adds one nesting level, and the latest name
					// found becomes the outermost call. obj.metadata is captured before the call
					// and restored inside the callback.
					js = "(function() { var _md=obj.metadata; " + p[i][1] + "(function(" + param + ") { obj.metadata=_md;\n" + js + "}, \"" + name + "\"); })();\n";
				}
	
				i0 = js.indexOf(prefix);
				if (i0 < 0) i0 = js.indexOf(prefix.toLowerCase());
			}
		}
		
		return js;
	}
	
	/**
	 * Expression function index number
	 */
	private int m_exprIndex = 0;
	private Map<String, Integer> m_exprFunctionsIndex = new HashMap<String, Integer>();
	private Map<Integer, String> m_exprFunctions = new HashMap<Integer, String>();
	
	private String getExprFunction(String expr) {
		if (Tool.isEmpty(expr)) return "";
		// Literal true and false stay inline and never get a function. An empty expression yields
		// empty text.
		if ("true".equals(expr) || "false".equals(expr)) return expr;
		
		// Identical expression text maps to one function. Two impacts using the same expression
		// share _expr3(), and its body is emitted once.
		Integer i = m_exprFunctionsIndex.get(expr);
		if (i == null) {
			i = ++m_exprIndex;
			String fn = "function _expr" + i + "() { return (" + expr + "); }\n";
			m_exprFunctionsIndex.put(expr, i);
			m_exprFunctions.put(i, fn);
		}
		return "_expr" + i + "()";
	}
	
	@Override
	public String toString() {
		// Text for debugging; it also registers expression functions as a side effect of building
		// the scripts.
		String stat = getScript(true, true, true, EFFECT_STATIC);
		String back = getScript(true, true, true, EFFECT_BACK);
		String front = getScript(true, true, true, EFFECT_FRONT);
		return "STATIC constraint = " + stat + "\n" +
			   "BACK constraint = " + back + "\n" +
			   "FRONT constraint = " + front;
	}
}
