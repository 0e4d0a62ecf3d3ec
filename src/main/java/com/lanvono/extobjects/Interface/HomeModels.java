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
		ObjectDB o = getGrant().getHomeObject("Model");
		o.resetFilters();
		o.resetOrders();
		o.setFieldOrder("updated_dt", -1);
		
		return sendRedirect(HTMLTool.getListURL(o,null));
	}
}
