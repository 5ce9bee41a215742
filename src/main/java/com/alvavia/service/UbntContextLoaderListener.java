/*
 * Servlet listener that starts the web application context as a child of the context held by
 * ServiceRegistry and closes that parent right after the web context on shutdown. Its context
 * loader drops the configured locations when a given init parameter is absent, and
 * contextInitialized logs any startup failure instead of passing it to the container.
 */
package com.alvavia.service;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.jboss.seam.log.Logging;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

import unnamed.MessageStrings;

public class UbntContextLoaderListener extends ContextLoaderListener {
	protected ContextLoader createContextLoader() {
		return new ContextLoader() {
			@Override
			public void closeWebApplicationContext(ServletContext servletContext) {
				// The web context closes first, then the parent whose beans it uses.
				super.closeWebApplicationContext(servletContext);
				ServiceRegistry.getContext().close();
			}

			/**
			 * Clears the config locations of the context when the init
			 * parameter is not set.
			 */
			protected void customizeContext(ServletContext servletContext,
					ConfigurableWebApplicationContext wac) {
				String value = servletContext.getInitParameter(MessageStrings.get(""));

				// With no locations, the web context loads no definitions of its own and relies on
				// the parent's beans.
				if(value == null) {
					wac.setConfigLocations(new String[]{});
				}
			}

			/**
			 * Loads the parent context using previously declared ServiceRegistry
			 */
			protected ApplicationContext loadParentContext(ServletContext servletContext)
					throws BeansException {
				return ServiceRegistry.getContext();
			}
		};
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Catching Throwable lets the listener return normally even when startup fails; the error
		// goes to the servlet log, standard error and the Seam fatal log.
		try {
			super.contextInitialized(event);
		} catch (Throwable t) {
			event.getServletContext().log(MessageStrings.get(""));
			t.printStackTrace();
			Logging.getLogProvider(UbntContextLoaderListener.class).fatal(MessageStrings.get(""), t);
		}
	}
}
