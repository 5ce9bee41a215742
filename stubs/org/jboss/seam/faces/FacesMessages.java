/* Stand-in for JBoss Seam 2's org.jboss.seam.faces.FacesMessages (not served by any registry): only the members this project calls. */
package org.jboss.seam.faces;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.international.StatusMessage;

/**
 * Adds user messages to the current JSF context. The message text is a
 * {@link MessageFormat} pattern filled with the parameters. Messages added
 * while no JSF context is current are queued and handed on with the next
 * message added while one is; {@link #clear()} drops the queued ones.
 */
public class FacesMessages {

	private static final String NAME = FacesMessages.class.getName();

	private final List<Object[]> queued = new ArrayList<Object[]>();

	/**
	 * @return the instance of the current event context, or a new one when no
	 *         event context is active
	 */
	public static FacesMessages instance() {
		Context context = Contexts.getEventContext();
		if (context == null) {
			return new FacesMessages();
		}
		FacesMessages messages = (FacesMessages) context.get(NAME);
		if (messages == null) {
			messages = new FacesMessages();
			context.set(NAME, messages);
		}
		return messages;
	}

	public void add(String messageTemplate, Object... params) {
		add(null, FacesMessage.SEVERITY_INFO, messageTemplate, params);
	}

	public void add(FacesMessage.Severity severity, String messageTemplate, Object... params) {
		add(null, severity, messageTemplate, params);
	}

	public void add(StatusMessage.Severity severity, String messageTemplate, Object... params) {
		add(null, severity == StatusMessage.Severity.ERROR ? FacesMessage.SEVERITY_ERROR
				: FacesMessage.SEVERITY_INFO, messageTemplate, params);
	}

	public void addToControl(String id, String messageTemplate, Object... params) {
		add(id, FacesMessage.SEVERITY_INFO, messageTemplate, params);
	}

	public void clear() {
		synchronized (queued) {
			queued.clear();
		}
	}

	private void add(String clientId, FacesMessage.Severity severity, String messageTemplate, Object[] params) {
		String text = messageTemplate;
		if (messageTemplate != null && params != null && params.length > 0) {
			try {
				text = MessageFormat.format(messageTemplate, params);
			} catch (IllegalArgumentException e) {
				text = messageTemplate;
			}
		}
		synchronized (queued) {
			queued.add(new Object[] { clientId, new FacesMessage(severity, text, text) });
			FacesContext facesContext = FacesContext.getCurrentInstance();
			if (facesContext != null) {
				for (Object[] message : queued) {
					facesContext.addMessage((String) message[0], (FacesMessage) message[1]);
				}
				queued.clear();
			}
		}
	}
}
