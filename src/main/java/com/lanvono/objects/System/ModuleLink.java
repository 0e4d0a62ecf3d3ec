/*
 * Manages parent links between modules: preSave refuses a link that would make a module its own
 * ancestor, and each create, update or delete reloads module dependencies in the core cache.
 */
package com.lanvono.objects.System;

import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;

import java.util.List;

/**
 * Business object ModuleLink
 */
public class ModuleLink extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		getField("row_module_id").setFunctId(true);
		setFunctId();
	}

	@Override
	public String preSave() {
		String parent = getFieldValue("mdk_parent_id.mdl_name");
		String child = getFieldValue("row_module_id.mdl_name");

		if (containsCycle(parent, child))
			return Message.formatSimpleError("Cycle detected.");

		return super.preSave();
	}

	/**
	 * Walks upward from parent through the links whose module is that parent, recursing on each
	 * link's parent until it meets module (cycle) or an empty name. Example: B has parent A;
	 * saving A with parent B calls containsCycle("B","A"), finds B's link with parent A, then
	 * containsCycle("A","A") returns true.
	 */
	private boolean containsCycle(String parent, String module) {
		if (Tool.isEmpty(parent) || Tool.isEmpty(module))
			return false;

		if (parent.equals(module))
			return true;
		else {
			ObjectDB link = getGrant().getTmpObject(getName());
			link.resetFilters();
			link.setFieldFilter("row_module_id.mdl_name", parent);

			List<String[]> v = link.search();
			for (String[] val : v) {
				link.setValues(val);
				String p = link.getFieldValue("mdk_parent_id.mdl_name");
				boolean recur = containsCycle(p, module);
				if (recur)
					return true;
			}
		}
		return false;
	}

	@Override
	public String postCreate() {
		CoreCache.getInstance().loadModuleDependencies();
		return super.postCreate();
	}

	@Override
	public String postUpdate() {
		CoreCache.getInstance().loadModuleDependencies();
		return super.postUpdate();
	}

	@Override
	public String postDelete() {
		CoreCache.getInstance().loadModuleDependencies();
		return super.postDelete();
	}
}
