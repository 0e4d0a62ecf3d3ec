/*
 * Starts the platform with the web context path when the application starts and stops it when the
 * context is destroyed.
 */
package com.lanvono.webapp.listeners;

import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
* Web application listener
*/
@WebListener
public final class ApplicationListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// Get the "useCron" init parameter (default: true)
		String useCron = sce.getServletContext().getInitParameter("useCron");
		// Cron is enabled when useCron is unset or empty, or when Tool.isTrue accepts its value;
		// any other value disables it.
		Platform.init(sce.getServletContext().getContextPath(), Tool.isEmpty(useCron) || Tool.isTrue(useCron));
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		Platform.stop();
	}
}
