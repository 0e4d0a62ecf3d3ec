/*
 * Function subclass with no overrides; all behavior is inherited.
 */
package com.lanvono.objects.System;

public class FunctionInternal extends Function {
	private static final long serialVersionUID = 1L;
}
