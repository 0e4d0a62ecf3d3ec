/*
 * Controls which layout fields of a web zone can be edited. Single zones get their layout values
 * forced before validation. initCreate opens order, collapsible, default-collapsed and the
 * optional height field for editing. initUpdate, which initCopy also calls, locks the same fields
 * when the zone code is one of the single zones. preValidate overwrites those values for single
 * zones so they validate with order 1, no collapsing and height 0.
 */
package com.lanvono.objects.WebContent;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;

import java.util.List;

/**
 * Web zones management
 */
public class WebZone extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void initCreate() {
		super.initCreate();
		getField("wzn_order").setUpdatable(true);
		getField("wzn_collapsible").setUpdatable(true);
		getField("wzn_defcollapsed").setUpdatable(true);
		// The height field is looked up without failing, so it may be absent and is only touched
		// when found.
		ObjectField f = getField("wzn_height", false);
		if (f != null) f.setUpdatable(true);
	}

	@Override
	public void initCopy() {
		super.initCopy();
		initUpdate();
	}

	/**
	 * Treats six fixed zone codes as single zones; any other value, including null, returns false.
	 */
	private boolean isSingleZone() {
		String zone = getField("wzn_zone").getValue();
		return ("PUBHOME".equals(zone) || "PUBFOOT".equals(zone) || "FOOT".equals(zone) || "HEADADDON".equals(zone) || "PUBHEADADDON".equals(zone) || "LOGONADDON".equals(zone));
	}

	@Override
	public void initUpdate() {
		super.initUpdate();
		boolean sz = isSingleZone();
		getField("wzn_order").setUpdatable(!sz);
		getField("wzn_collapsible").setUpdatable(!sz);
		getField("wzn_defcollapsed").setUpdatable(!sz);
		ObjectField f = getField("wzn_height", false);
		if (f != null) f.setUpdatable(!sz);
	}

	@Override
	public List<String> preValidate() {
		if (isSingleZone()) {
			getField("wzn_order").setValue(1);
			getField("wzn_collapsible").setValue(false);
			getField("wzn_defcollapsed").setValue(false);
			ObjectField f = getField("wzn_height", false);
			if (f != null) f.setValue(0);
		}
		return null;
	}

	/** Action to reload web zones */
	public String reloadWebZones() {
		// Asks the grant to load the web zones again and reports a plain OK message.
		getGrant().loadWebZones();
		return Message.formatSimpleInfo("OK");
	}
}
