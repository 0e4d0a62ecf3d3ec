package com.lanvono.webapp.filters;

public abstract class AbstractFilter implements javax.servlet.Filter {
}
