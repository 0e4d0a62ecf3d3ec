/*
 * Adjusts data map searches on field references that are filtered by a single object name. Before
 * the search, the obj_name filter is widened to that object plus the objects it inherits from.
 * After the search, one pseudo row per view of that object is appended. Both hooks grant temporary
 * access to the object when the user lacks it, and withdraw that access afterwards.
 */
package com.lanvono.objects.Interface;

import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.View;

import java.util.List;

/**
 * Object Field Reference
 */
public class ObjectFieldRef extends ObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public void preSearch() {
		// Automatic object inheritance visibility management
		ObjectField f = getField("obj_name");
		String name = f.getFilter();

		// Skips when the filter is empty or is already an in (...) list, so a filter widened by an
		// earlier call is not widened again.
		if (!isDataMapInstance() || f.isFilterEmpty() || name.startsWith("in ("))
			return;

		boolean b = getGrant().accessObject(name);
		if (!b) getGrant().addAccessObject(name);
		ObjectDB o = getGrant().getMainObject(name); // not cloned !
		List<String> list = o.getInheritedObjects();
		if (!Tool.isEmpty(list)) {
			// Example: name Foo with inherited objects Bar and Baz gives the filter in
			// ('Foo','Bar','Baz').
			String filter = "in ('" + name + "'";
			for (int i = 0; i < list.size(); i++)
				filter += ",'" + list.get(i) + "'";
			filter += ")";
			f.setFilter(filter);
		}
		// Removes the access only if it was added above, so rights the user already had are kept.
		if (!b) getGrant().delAccessObject(name);
	}

	@Override
	public List<String[]> postSearch(List<String[]> v) {
		// Automatic all views pseudo records management from object names filtered by object_fieldref
		ObjectField f = getField("obj_name");
		String name = f.getFilter();

		// Compares in lowercase here, so IN (...) filters are left alone as well.
		if (name==null || v==null || !isDataMapInstance() || f.isFilterEmpty() || name.toLowerCase().startsWith("in ("))
			return v;

		boolean b = getGrant().accessObject(name);
		if (!b) getGrant().addAccessObject(name);
		ObjectDB o = getGrant().getMainObject(name); // not cloned !

		List<View> views = o.getViews();
		for (int i = 0; views != null && i < views.size(); i++) {
			View view = views.get(i);
			if (view.getName().indexOf(';') < 0) // avoid views with prenavigation !
				v.add(new String[] { "0", "", "", "", "", view.getName(), "", name, "", "", "", "" });
		}

		if (!b) getGrant().delAccessObject(name);

		return v;
	}
}
