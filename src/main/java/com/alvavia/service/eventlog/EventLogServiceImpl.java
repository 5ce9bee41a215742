/*
 * Stores event log entries through JPA and passes each stored entry to the registered listeners.
 * Searching and counting share one filter path: buildFilters turns the criteria into an ordered
 * map of condition fragments and values, buildWhereClause joins the keys, and the values are bound
 * as positional parameters in the same map order. Listeners are kept in a concurrent map and
 * called on the caller's thread.
 */
package com.alvavia.service.eventlog;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceChangeTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.transaction.annotation.Transactional;

import unnamed.MessageStrings;

public class EventLogServiceImpl implements EventLogService {

	@PersistenceContext
	EntityManager entityManager;
	
	private static LogProvider log = Logging.getLogProvider(EventLogServiceImpl.class);

	@Transactional
	@Override
	public void purgeOldEvents() {
		// 31 days in milliseconds: 31*24*60*60 = 2,678,400 fits in an int, and the 1000L factor
		// makes the final product 2,678,400,000 a long, which is above the int maximum.
		long maxAge = 31 * 24 * 60 * 60 * 1000L;
		Date from = new Date(System.currentTimeMillis() - maxAge);
		
		log.info(MessageStrings.get("")+from);
		// The cutoff date is bound as positional parameter 1.
		int deleted = entityManager.createQuery(MessageStrings.get(""))
				.setParameter(1, from)
				.executeUpdate();
		
		log.info(MessageStrings.get("")+deleted+MessageStrings.get(""));
	}	
	

	@Override
	public EventLog recordEvent(EventType type, String message, Throwable ex, Device device) {
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));

		EventLog entry = new EventLog(type, message);
		// The device is reloaded by id through this entity manager, so the entry points to a
		// managed instance rather than the caller's copy; a null device leaves the entry without
		// one.
		entry.setDevice(device!=null ? Device.findDeviceById(entityManager, device.getId()) : null);
		entry.setStackTrace(errors.toString());
		
		entityManager.persist(entry);
		// Flushing before notifying means persistence errors are thrown here, before any listener
		// sees the entry.
		entityManager.flush();
		
		// Iterating a ConcurrentHashMap key set tolerates listeners being added or removed
		// meanwhile; an exception from one listener propagates and the remaining listeners are not
		// called.
		for (EventListener listener : listeners.keySet()) {
			listener.onNewEvent(entry);
		}
		
		return entry;
	}

	@Override
	@Transactional
	public EventLog recordEvent(EventType type, String message, Device device) {
		EventLog entry = new EventLog(type, message);
		// Unlike the other overload, the device is stored exactly as passed, without being
		// reloaded.
		entry.setDevice(device);
		
		entityManager.persist(entry);
		entityManager.flush();
		
		for (EventListener listener : listeners.keySet()) {
			listener.onNewEvent(entry);
		}
		
		return entry;
	}	
	
	@Override
	public List<EventLog> searchEvents(EventLogSearchCriteria criteria, int startRow,
			int maxRows) {
		// maxRows of zero or less is rejected before any query is built.
		if (maxRows <= 0) throw new IllegalArgumentException(MessageStrings.get(""));
		
		Map<String, Object> filters = buildFilters(criteria);
		
		StringBuilder query = new StringBuilder(MessageStrings.get(""));
		query.append(buildWhereClause(filters));
		query.append(MessageStrings.get(""));

		log.info(MessageStrings.get("")+query.toString());
		Query jpaQuery = entityManager.createQuery(query.toString());
		
		// Parameters are numbered from 1 in map insertion order, matching the fragment order in
		// the where clause: with only deviceName and eventType set, deviceName is bound to 1 and
		// eventType to 2.
		int i = 1;
		for (Object value : filters.values()) {
			jpaQuery.setParameter(i++, value);
		}
		
		jpaQuery.setFirstResult(startRow);
		jpaQuery.setMaxResults(maxRows);
		@SuppressWarnings("unchecked")
		List<EventLog> result = jpaQuery.getResultList();
		
		return result;
	}

	/**
	 * Used as a concurrent set, with each listener as both key and value, so adding the same
	 * listener twice stores it once; ConcurrentHashMap rejects null keys.
	 */
	private Map<EventListener, EventListener> listeners = new ConcurrentHashMap<EventListener, EventListener>();

	@Override
	public void notifyDeviceUpdate(DeviceChangeTracker tracker) {
		for (EventListener listener : listeners.keySet()) {
			listener.onDeviceUpdate(tracker);
		}
	}
	
	@Override
	public int countEvents(EventLogSearchCriteria criteria) {
		Map<String, Object> filters = buildFilters(criteria);
		
		// Uses the same filters and parameter order as searchEvents but without the trailing
		// fragment or paging, and expects a single numeric result.
		StringBuilder query = new StringBuilder(MessageStrings.get(""));
		query.append(buildWhereClause(filters));

		log.info(MessageStrings.get("")+query.toString());
		Query jpaQuery = entityManager.createQuery(query.toString());
		
		int i = 1;
		for (Object value : filters.values()) {
			jpaQuery.setParameter(i++, value);
		}
		
		Number result = (Number) jpaQuery.getSingleResult();
		log.info(MessageStrings.get("")+result.intValue());
		return result.intValue();
	}
	
	
	@Override
	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addListener(EventListener listener) {
		listeners.put(listener, listener);
		log.info(MessageStrings.get("")+listener);
	}	
	
	@Override
	public List<EventLog> getRecentEvents(int maxRows) {
		return EventLog.findRecentEventsForSystem(entityManager, maxRows);
	}	
	
	private Map<String, Object> buildFilters(EventLogSearchCriteria criteria) {
		// LinkedHashMap keeps insertion order (device name, from date, to date, event type,
		// message filter), and that order fixes the parameter numbers.
		Map<String, Object> filters = new LinkedHashMap<String, Object>();
		if (criteria.deviceName != null)
			filters.put(MessageStrings.get(""), criteria.deviceName);

		if (criteria.fromDate != null)
			filters.put(MessageStrings.get(""), criteria.fromDate);

		if (criteria.toDate != null)
			filters.put(MessageStrings.get(""), criteria.toDate);

		if (criteria.description != null) {
		}

		if (criteria.eventType != null)
			filters.put(MessageStrings.get(""), criteria.eventType);
		
		if (criteria.messageFilter != null) {
			// The message filter is wrapped in a fixed prefix and suffix before being bound.
			filters.put(MessageStrings.get(""), MessageStrings.get("")+criteria.messageFilter+MessageStrings.get(""));
		}
		
		return filters;
	}
	
	private String buildWhereClause(Map<String, Object> filters) {
		StringBuilder result = new StringBuilder();
		// The first fragment is preceded by one fixed string and each later one by another; an
		// empty map gives an empty string, so the query has no added conditions.
		boolean first = true;
		for (Entry<String, Object> entry : filters.entrySet()) {
			if (first) { 
				result.append(MessageStrings.get("")); first=false;
			} else {
				result.append(MessageStrings.get(""));
			}
			
			result.append(entry.getKey());
		}
		return result.toString();
	}
}
