/*
 * Requires a table name on objects of type "O" (ERR_OBJ_TABLE) and blanks the table on objects of
 * type "D".
 */
package com.lanvono.objects.System;

import com.lanvono.util.ObjectField;

import java.util.List;

public class ObjectSystem extends ConfigurationObject {
    private static final long serialVersionUID = 1L;

	@Override
	public List<String> postValidate() {
		List<String> ret = super.postValidate();

		ObjectField type = getDBField("obj_type");
		ObjectField table = getDBField("obj_dbtable");
		if("O".equals(type.getValue())) {
			if(table.getValue().length()==0)
				ret.add("ERR_OBJ_TABLE");
		} else if("D".equals(type.getValue())) {
			table.setValue("");
		}

		return ret;
	}
}
