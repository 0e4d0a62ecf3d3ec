/*
 * Business object with no behaviour of its own beyond ObjectDB.
 */
package com.lanvono.objects.System;

import com.lanvono.util.ObjectDB;

/**
 * Business object ModuleHistoric
 */
public class ModuleHistoric extends ObjectDB
{
	private static final long serialVersionUID = 1L;
}
