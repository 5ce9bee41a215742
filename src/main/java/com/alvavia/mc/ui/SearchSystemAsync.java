/*
 * Builds a one-line text from a single event-log entry for a request-scoped Seam component. On
 * construction it fetches at most one event from offset 0 with default criteria, and both getters
 * format that cached result without querying again.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.eventlog.EventLogService;

import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name("searchsystemlogasync")
@Scope(ScopeType.EVENT)
@BypassInterceptors
public class SearchSystemAsync{
	private EventLogService service = ServiceRegistry.getEventLogService();

	@Logger
	private static Log log;

	/**
	 * This runs during field initialization, so each instance issues one search, with a limit of
	 * 1, before any getter is called.
	 */
	private List<EventLog> evlogs = service.searchEvents(new EventLogService.EventLogSearchCriteria(),0,1 );

	public String getRecentEntry(){
		log.debug(MessageStrings.get("")); //$NON-NLS-1$
		String recentEntryToDisplay = null;
		if((recentEntryToDisplay = getRecentEntryFull()) == null || recentEntryToDisplay.length() <=0 ) // no values or record to display
			recentEntryToDisplay = MessageStrings.get(""); //$NON-NLS-1$
		// Text longer than 40 characters is cut to its first 40 and gets a message-string suffix.
		// For example, a 55-character entry returns characters 0 to 39 followed by the suffix.
		if(recentEntryToDisplay.length() > 40 )
			return recentEntryToDisplay.substring(0, 40)+ MessageStrings.get("") ; //$NON-NLS-1$
		else
			return recentEntryToDisplay;
	}

	public String getRecentEntryFull(){
		log.debug(MessageStrings.get("")); //$NON-NLS-1$
		StringBuilder recentEntryFullDisplay = new StringBuilder();
		if(evlogs == null || evlogs.isEmpty() ){
			recentEntryFullDisplay.append(MessageStrings.get("")); //$NON-NLS-1$
		}
		else{
			// An event without a device contributes an empty address, so the text then starts with
			// the separator.
			recentEntryFullDisplay.append(evlogs.get(0).getDevice()!=null? evlogs.get(0).getDevice().getIpaddr():""); //$NON-NLS-1$
			recentEntryFullDisplay.append(MessageStrings.get(""));
			recentEntryFullDisplay.append(evlogs.get(0).getMessage());
		}   		
		return recentEntryFullDisplay.toString();
	}
	
}
