/*
 * Profile configuration object with no behaviour beyond its parent.
 */
package com.lanvono.objects.System;

public class Profile extends ConfigurationObject {
    private static final long serialVersionUID = 1L;

}
