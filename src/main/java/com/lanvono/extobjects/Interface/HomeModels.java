package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;

/**
**Change the home view with the Model list view
**/
public class HomeModels extends ExternalObject {
	private static final long serialVersionUID = 1L;
		
	@Override
	public String display(Parameters params) {
		//Disable the decoration of the Mobile and Web
		setDecoration(false);
		
		// Filters and orders are cleared so the list shows every model, with the most recently
		// updated first (-1 sorts descending).
		// A view embeds the home list in its own page; opened alone (from the menu) the list is a page
		// of its own, with its scripts, as the main instance's list is served
		ObjectDB o = params.getBooleanParameter("embedded", false) ? getGrant().getHomeObject("Model") : getGrant().getMainObject("Model");
		o.resetFilters();
		o.resetOrders();
		o.setFieldOrder("updated_dt", -1);
		
		return sendRedirect(HTMLTool.getListURL(o,null));
	}
}
