package com.lanvono.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Preference utility
 */
public class Preference implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored in the user parameter named by m_param, one line per target,
	 * "target:visible,...:extended,...", joined by "\n"; "empty" means no line. For ACTION_PREFS
	 * the first visible token is the label flag, e.g. "Obj:1,a,b:c".
	 */
	private String m_target;
	private String m_param;
	private List<String> m_visible = new ArrayList<>();
	private List<String> m_extended = new ArrayList<>();
	private boolean m_showLabel = true;
	/**
	 * Cleared by any added item or a parsed line; setVisible or setExtended with empty arrays
	 * leave it unchanged.
	 */
	private boolean m_empty = true;

	/**
	 * Construct a preference
	 * @param target Target object name
	 * @param param Parameter name: LIST_PREFS|ACTION_PREFS|SHORTCUT_PREFS|SEARCH_PREFS|EXTRA_PREFS
	 * @param g Grant instance
	 */
	public Preference(String target, String param, Grant g) {
		m_param = param;
		m_target = target;
		// Without target or grant, nothing is loaded and the preference stays empty.
		if(target!=null && g!=null)
			parse(g);
	}

	/**
	 * Construct a preference
	 * @param target Target object name
	 * @param param Parameter name: LIST_PREFS|ACTION_PREFS|SHORTCUT_PREFS|SEARCH_PREFS|EXTRA_PREFS
	 * @param visibles Visible items
	 * @param extended Extended items
	 * @param showLabel Show button labels
	 */
	public Preference(String target, String param, String[] visibles, String[] extended, boolean showLabel) {
		m_param = param;
		m_target = target;
		setVisible(visibles);
		setExtended(extended);
		setShowLabel(showLabel);
	}

	/**
	 * Construct a preference
	 * @param target Target object name
	 * @param param Parameter name: LIST_PREFS|ACTION_PREFS|SHORTCUT_PREFS|SEARCH_PREFS|EXTRA_PREFS
	 * @param data Serialized preferences
	 * @param g Grant instance
	 */
	public Preference(String target, String param, String data, Grant g) {
		m_param = param;
		m_target = target;
		// The target is prefixed so data is parsed like a stored line.
		parse(g, target+":"+data);
	}

	/**
	 * Is empty ?
	 * @return Empty
	 */
	public boolean isEmpty() {
		return m_empty;
	}

	/**
	 * Is for actions
	 * @return For actions
	 */
	public boolean isAction() {
		return "ACTION_PREFS".equals(m_param);
	}

	/**
	 * Is for lists
	 * @return For lists
	 */
	public boolean isList() {
		return "LIST_PREFS".equals(m_param);
	}

	/**
	 * Is for searchs
	 * @return For searchs
	 */
	public boolean isSearch() {
		return "SEARCH_PREFS".equals(m_param);
	}

	/**
	 * Is for extra areas
	 * @return For extra areas
	 */
	public boolean isExtra() {
		return "EXTRA_PREFS".equals(m_param);
	}

	/**
	 * Is for shortcuts
	 * @return For shortcuts
	 */
	public boolean isShortcut() {
		return "SHORTCUT_PREFS".equals(m_param);
	}

	/**
	 * Has visible items
	 * @return Has items
	 */
	public boolean hasVisible() {
		return !m_visible.isEmpty();
	}
	
	/**
	 * Get visible items
	 * @return List of visible items
	 */
	public List<String> getVisible() {
		// The live list is returned; changes through it don't clear the empty flag.
		return m_visible;
	}

	/**
	 * Add a visible item
	 * @param element Visible item
	 */
	public void addVisible(String element) {
		m_empty = false;
		m_visible.add(element);
	}
	
	/**
	 * Set visible items (replace current)
	 * @param elements Visible items
	 */
	public void setVisible(String[] elements) {
		m_visible.clear();
		for(int i = 0; elements!=null && i<elements.length; i++)
			addVisible(elements[i]);
	}
	
	/**
	 * Has extended items
	 * @return Has items
	 */
	public boolean hasExtended() {
		return !m_extended.isEmpty();
	}

	/**
	 * Get extended items
	 * @return List of extended items
	 */
	public List<String> getExtended() {
		return m_extended;
	}

	/**
	 * Add an extended item
	 * @param element Extended item
	 */
	public void addExtended(String element) {
		m_empty = false;
		m_extended.add(element);
	}

	/**
	 * Set extended items (replace current)
	 * @param elements Extended items
	 */
	public void setExtended(String[] elements) {
		m_extended.clear();
		for(int i = 0; elements!=null && i<elements.length; i++)
			addExtended(elements[i]);
	}

	/**
	 * Get showLabel state
	 * @return showLabel (false implies buttons with icon)
	 */
	public boolean showLabel() {
		return m_showLabel;
	}
	
	/** Set showLabel state
	 * @param show showLabel (false implies buttons with icon)
	 */
	public void setShowLabel(boolean show) {
		m_showLabel = show;
	}

	/**
	 * Store preference
	 * @param g Grant instance
	 * @param restore Restore default action
	 */
	public void store(Grant g, boolean restore) {
		// A preference without target is never stored.
		if(Tool.isEmpty(m_target)) return;
		String pref = export();
		String all = g.getParameter(m_param);
		String line = m_target + ":" + pref;
		
		String val = "";
		// With no stored value, restore writes "empty", otherwise the single line without trailing
		// newline.
		if(all==null || "empty".equals(all))
			val=restore?"empty":line;
		else {
			boolean found = false;
			// Other targets' lines keep their order; this target's line is replaced in place, or
			// dropped when restoring. Blank lines are dropped.
			String[] rows = all.split("\n");
			for(int i=0; rows!=null && i<rows.length; i++) {
				String row = rows[i];
				if(!Tool.isEmpty(row)) {
					if(row.startsWith(m_target+":")) {
						val+=restore?"":line+"\n";
						found = true;
					} else
						val+=row+"\n";
				}
			}
			// A target not stored yet is appended at the end.
			if(!found && !restore)
				val+=line+"\n";
		}
		// An empty result is stored as "empty" rather than blank.
		if (Tool.isEmpty(val)) val="empty";
		g.setUserSystemParam(g.getLogin(), m_param, val, false);
		// Also set on the grant so later parses in this session read the new value.
		g.setParameter(m_param, val);
	}
	
	/**
	 * Export the content to a string
	 * @return Export
	 */
	private String export() {
		// Empty when both lists are empty, except for actions which keep the label flag.
		if(m_visible.isEmpty() && m_extended.isEmpty() && !isAction())
			return "";
		
		String vis = "";
		// For actions the label flag leads the visible part, matching parse.
		if(isAction())
			vis += showLabel() ? "1" : "0" ;
		for(String e : m_visible)
			vis+=(vis.length()>0?",":"")+e;
		String ext = "";
		for(String e : m_extended)
			ext+=(ext.length()>0?",":"")+e;
		return vis + ":" + ext;
	}
	
	/**
	 * Parse the row values to set content
	 * @param g grant instance
	 */
	private void parse(Grant g) {
		m_visible.clear();
		m_extended.clear();
		String pref = g.getParameter(m_param);
		if(Tool.isEmpty(pref) || "empty".equals(pref)) {
			m_empty = true;
			return;
		}
		String[] lines = pref.split("\n");
		String line = null;
		// Only the first line for the target is used; the ':' in the prefix keeps "Obj" from
		// matching "Obj2:".
		for(int i = 0; line==null && i<lines.length; i++) {
			String l = lines[i];
			if(l!=null && l.startsWith(m_target+":"))
				line=l;
		}
		if(line==null) {
			m_empty = true;
			return;
		}
		parse(g, line);
	}

	/**
	 * Parse the row values to set content
	 * @param g grant instance
	 * @param line definition row
	 */
	private void parse(Grant g, String line) {
		if(Tool.isEmpty(line)) {
			m_empty = true;
			return;
		}
		// Part 0 replaces the target, 1 holds visible items, 2 extended; missing parts leave their
		// lists empty.
		String[] p = line.split(":");
		boolean autofix = false;
		
		if(p.length>0)
			m_target = p[0];
		
		if(p.length>1) {
			boolean isAction = isAction();
			String[] vis = p[1].split(",");
			int begin = 0;
			if(isAction) {
				// "1" shows labels; any other first token hides them.
				setShowLabel("1".equals(vis[0].trim()));
				begin = 1;
			}
			for(int i = begin; i<vis.length; i++) {
				// A "P" token stops reading the remaining visible actions and forces a rewrite.
				if(isAction && "P".equals(vis[i])) {
					autofix = true;
					break;
				}
				addVisible(vis[i].trim());
			}
		}

		if(p.length>2) {
			String[] ext = p[2].split(",");
			for(int j = 0; j<ext.length; j++)
				addExtended(ext[j].trim());
		}
		// autoFix may call store, which exports the lists parsed so far.
		autoFix(autofix, g);
		// Set even when no item was read.
		m_empty = false;
	}

	/**
	 * Clear cache for a grant
	 * @param g Grant instance
	 */
	public static void clearCache(Grant g) {
		// Dropping this cache makes the next parse rerun autoFix for every target.
		g.removeParameter("_pref_" + g.getLogin());		
	}

	@SuppressWarnings("unchecked")
	private void autoFix(boolean autofix, Grant g) {
		// Per-login set of "target:param" keys already checked this session; only keys matter,
		// values are null.
		String key = "_pref_" + g.getLogin();
		HashMap<String, String> h = (HashMap<String, String>)g.getObjectParameter(key);
		if(h==null) {
			h = new HashMap<>();
			g.setParameter(key, h);
		}
		String fixed = m_target+":"+m_param;
		if(h.containsKey(fixed))
			return;

		if(isList()) {
			ObjectDB o = g.getMainObject(m_target);
			// Fields gone from the object are dropped, then visible fields in neither list are
			// added, to extended when isListMore.
			if(removeUnknownField(o))
				autofix = true;
			for(ObjectField f : o.getFields()) {
				if(o.isFieldVisible(f, true, true) && !m_visible.contains(f.getFullInput()) && !m_extended.contains(f.getFullInput())) {
					autofix = true;
					if(f.isListMore())
						addExtended(f.getFullInput());
					else
						addVisible(f.getFullInput());
				}
			}
		} else if(isSearch()) {
			ObjectDB o = g.getMainObject(m_target);
			if(removeUnknownField(o))
				autofix = true;
			for(ObjectField f : o.getFields()) {
				// Fields with non-zero search mode and type 0 in neither list are added;
				// search-required 3 sends them to extended.
				if(f.getSearch()!=ObjectField.SEARCH_NONE && f.getType()==ObjectField.TYPE_ID && !m_visible.contains(f.getFullInput()) && !m_extended.contains(f.getFullInput())) {
					autofix = true;
					if(f.getSearchRequired()==ObjectField.SEARCHREQ_EXT)
						addExtended(f.getFullInput());
					else
						addVisible(f.getFullInput());
				}
			}
		} else if(isAction()) {
			ObjectDB o = g.getMainObject(m_target);
			// Stored names are checked against the grant's actions, but missing ones come from the
			// object's; 'H' actions are never added.
			List<Action> actions = g.getActions(o.getName());
			if(removeUnknownAction(actions))
				autofix = true;
			for(Action a : o.getActions()) {
				if(a.getType()==Action.ACTION_HIDDEN || m_visible.contains(a.getName()) || m_extended.contains(a.getName()))
					continue;
				autofix = true;
				if(a.isPlus())
					addExtended(a.getName());
				else
					addVisible(a.getName());
			}
		} else if(isExtra()) {
			// Without EXTRA zones, stored items are kept as is; new zones always go to visible.
			List<WebZone> zones = g.getWebZones("EXTRA");
			if(zones!=null) {
				if(removeUnknownExtra(zones))
					autofix = true;
				for(WebZone z : zones) {
					if(m_visible.contains(z.getName()) || m_extended.contains(z.getName()))
						continue;
					autofix = true;
					addVisible(z.getName());
				}
			}
		} else if(isShortcut()) {
			List<Shortcut> sc = g.getShortcuts();
			if(sc!=null) {
				if(removeUnknownShortcut(sc))
					autofix = true;
				for(Shortcut s : sc) {
					if(s.isVisible() && !m_visible.contains(s.getName()) && !m_extended.contains(s.getName())) {
						autofix = true;
						if(s.isPlus())
							addExtended(s.getName());
						else
							addVisible(s.getName());
					}
				}
			}
		}

		// Stored only when something changed; the key is marked either way.
		if(autofix)
			store(g, false);
		h.put(fixed, null);
	}

	private boolean removeUnknownField(ObjectDB o) {
		boolean autofix = false;
		// After a removal the index steps back so the shifted element is checked: removing x from
		// [a,x,b] checks b at index 1 next.
		for(int i=0; i<m_visible.size(); i++) // remove obsolete inputs
			if(o.getFullInput(m_visible.get(i), false)==null) {
				autofix = true;
				m_visible.remove(i);
				i--;
			}
		for(int i=0; i<m_extended.size(); i++) // remove obsolete inputs
			if(o.getFullInput(m_extended.get(i), false)==null) {
				autofix = true;
				m_extended.remove(i);
				i--;
			}
		return autofix;		
	}

	/**
	 * Drops items matching no given action name from both lists; true if any was dropped.
	 */
	private boolean removeUnknownAction(List<Action> actions) {
		boolean autofix = false;
		for(int i=0; i<m_visible.size(); i++) {
			boolean found = false;
			for(Action a : actions) {
				if(a.getName().equals(m_visible.get(i))) {
					found = true;
					break;
				}
			}
			if(!found) {
				autofix = true;
				m_visible.remove(i);
				i--;
			}
		}
		for(int i=0; i<m_extended.size(); i++) {
			boolean found = false;
			for(Action a : actions) {
				if(a.getName().equals(m_extended.get(i))) {
					found = true;
					break;
				}
			}
			if(!found) {
				autofix = true;
				m_extended.remove(i);
				i--;
			}
		}
		return autofix;				
	}

	/**
	 * Same for web zone names.
	 */
	private boolean removeUnknownExtra(List<WebZone> zones) {
		boolean autofix = false;
		for(int i=0; i<m_visible.size(); i++) {
			boolean found = false;
			for(WebZone z : zones) {
				if(z.getName().equals(m_visible.get(i))) {
					found = true;
					break;
				}
			}
			if(!found) {
				autofix = true;
				m_visible.remove(i);
				i--;
			}
		}
		for(int i=0; i<m_extended.size(); i++) {
			boolean found = false;
			for(WebZone z : zones) {
				if(z.getName().equals(m_extended.get(i))) {
					found = true;
					break;
				}
			}
			if(!found) {
				autofix = true;
				m_extended.remove(i);
				i--;
			}
		}
		return autofix;				
	}

	/**
	 * Same for shortcut names.
	 */
	private boolean removeUnknownShortcut(List<Shortcut> sc) {
		boolean autofix = false;
		for(int i=0; i<m_visible.size(); i++) {
			boolean found = false;
			for(Shortcut s : sc) {
				if(s.getName().equals(m_visible.get(i))) {
					found = true;
					break;
				}
			}
			if(!found) {
				autofix = true;
				m_visible.remove(i);
				i--;
			}
		}
		for(int i=0; i<m_extended.size(); i++) {
			boolean found = false;
			for(Shortcut s : sc) {
				if(s.getName().equals(m_extended.get(i))) {
					found = true;
					break;
				}
			}
			if(!found) {
				autofix = true;
				m_extended.remove(i);
				i--;
			}
		}
		return autofix;				
	}
}
