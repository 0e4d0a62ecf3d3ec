package com.lanvono.webapp.filters;

import com.lanvono.util.AppLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract HTTP filter: each init parameter is passed to the setter of the same name
 * (e.g. init parameter timeout calls setTimeout(String)), HTTP requests go to the HTTP doFilter
 */
public abstract class AbstractFilter implements Filter {
	@Override
	public void init(FilterConfig config) throws ServletException {
		Enumeration<String> names = config.getInitParameterNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			String value = config.getInitParameter(name);
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			try {
				Method m = getClass().getMethod(setter, String.class);
				m.invoke(this, value);
			} catch (NoSuchMethodException e) {
				AppLog.warning(getClass(), "init", "Unknown init parameter " + name, null, null);
			} catch (Exception e) {
				throw new ServletException("Invalid init parameter " + name + " = " + value, e);
			}
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
			doFilter((HttpServletRequest)request, (HttpServletResponse)response, chain);
		else
			chain.doFilter(request, response);
	}

	/**
	 * HTTP filtering
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param chain Filter chain
	 * @throws IOException
	 * @throws ServletException
	 */
	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;
}
