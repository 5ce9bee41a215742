/*
 * Bridges device events raised on server threads to one browser page through Ajax4jsf push
 * polling. The session-scoped ViewEventDispatcher registers one dynamic proxy with
 * DeviceEventListenerProxy and turns each proxied call into a DeferredCall on every active page
 * listener. Queued calls, pending region ids and the oncomplete script and arguments are drained
 * in processAction, which replays the calls and writes the regions, data and script into the Ajax
 * response. triggerEvent wakes the page's push listener either directly from a background thread
 * or, inside a JSF request, through a render-phase ViewEventPublisher. Region groups filled
 * through AjaxRegionManager decide which component ids filterEvent re-renders for a device.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.firmware.DeviceOperation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.ServletContext;

import org.ajax4jsf.cache.CacheException;
import org.ajax4jsf.cache.CacheLoader;
import org.ajax4jsf.cache.LRUMapCache;
import org.ajax4jsf.component.AjaxActionComponent;
import org.ajax4jsf.context.AjaxContext;
import org.ajax4jsf.event.PushEventListener;
import org.ajax4jsf.webapp.PollEventsManager;
import org.ajax4jsf.webapp.PushEventsCounter;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.richfaces.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import unnamed.MessageStrings;

/**
 * Its DeviceEventListener methods run when a DeferredCall replays them inside processAction, so
 * they execute on the request thread that builds the response.
 */
public class DeviceEventSessionListener implements ActionListener, DeviceEventListener {

	private static String COMPONENT_ID_PREFIX = "";

	/**
	 * Script fragments collected by addOnCompleteCall; getOnCompleteScript swaps in an empty
	 * buffer after each processAction.
	 */
	private StringBuffer onCompleteScript;

	/**
	 * Arguments that indexed placeholders in the script refer to; guarded by locking the list
	 * itself and cleared when packed into component data.
	 */
	private List<Object> completeCallArgs;

	/**
	 * Page id from createPageContext; it keys pageContextMap and is the suffix that init returns.
	 */
	private String id;

	/**
	 * True while processAction drains deferredCalls, so triggerEvent does not push again for work
	 * that replayed calls add.
	 */
	private boolean isProcessing;

	/**
	 * Thread-safe queue filled from event threads by deferCall and addWork and emptied only in
	 * processAction.
	 */
	private LinkedBlockingQueue<Runnable> deferredCalls;

	private final Logger logger;

	/**
	 * Set by registerPushListener; while null, deferCall drops events and checkActive reports the
	 * page inactive.
	 */
	private PushEventListener a4jListener;

	/**
	 * Time of the last processAction, which checkActive compares against.
	 */
	private long lastProcessingMillis;
	
	public class AjaxRegionManager {
		
		@SuppressWarnings("unused")
		public String registerRegion(String region) {
			// Creates the group if absent; the returned id equals the region argument.
			return getRegionGroup(region).id;
		}
		
		/**
		 * Binds componentId to device d in the region's group and returns the id so it can be used
		 * inline; a null device matches every device in filterEvent.
		 */
		public String registerRegion(String region, String componentId, Device d) {
			getRegionGroup(region).add(componentId, d);
			return componentId;
		}
	}
	
	/**
	 * After the render response phase, notifies the page's push listener when regions, script or
	 * calls are pending, so the next poll completes.
	 */
	public class ViewEventPublisher implements PhaseListener {
		private static final long serialVersionUID = 1L;

		public void afterPhase(PhaseEvent event) {
			DeviceEventSessionListener listener = getInstance();
			if ((!listener.reRender.isEmpty() ||
					listener.onCompleteScript.length() != 0 || 
					listener.deferredCalls.size() != 0) &&
					listener.a4jListener != null) {
				listener.a4jListener.onEvent(event);
			}
		}

		public void beforePhase(PhaseEvent event) {
			
		}

		public PhaseId getPhaseId() {
			return PhaseId.RENDER_RESPONSE;
		}
	}

    //how long a push poll waits for events
	private static long VIEW_EVENT_TIMEOUT_MS = 30 * 1000;
	
	/**
	 * Keyed by region id; add, filterEvent, clearListeners and getRegionGroup lock on this map
	 * itself.
	 */
	private Map<String, RegionGroup> regionGroups = new HashMap<String, RegionGroup>();       
	
	/**
	 * When updateDelayMillis is positive, filterEvent skips the group if it was updated within
	 * that many milliseconds.
	 */
	private class RegionGroup {
		String id;
		
		Map<String, Device> regionToDeviceMap;
		
		int updateDelayMillis;
		
		long lastUpdateMillis;
		@Override
		public String toString() {
			return regionToDeviceMap.toString();
		}
		void add(String componentId, Device d) {
			synchronized (regionGroups) {
				regionToDeviceMap.put(componentId, d);
			}
		}
	}
	
	public DeviceEventSessionListener() {
		reRender = new ConcurrentHashMap<String, String>();
		onCompleteScript = new StringBuffer();
		completeCallArgs = new ArrayList<Object>(5);
		deferredCalls = new LinkedBlockingQueue<Runnable>();
		logger = LoggerFactory.getLogger(DeviceEventSessionListener.class);
		//Initialize last event processing timestamp
		lastProcessingMillis = System.currentTimeMillis();
		isProcessing = false;
	}

	/**
	 * Seam serializes calls to this session component with a 15 second timeout; it is the
	 * InvocationHandler behind the proxy that fans device events out to the session's pages.
	 */
	@Name("viewEventDispatcher")
    @Scope(ScopeType.SESSION)
    @Synchronized(timeout=15000)
    @BypassInterceptors
    public static class ViewEventDispatcher implements InvocationHandler {
		private final Logger logger;
        private DeviceEventListener listenerProxy;
        /**
         * Static, so the counter and the page ids it yields are shared by the dispatchers of all
         * sessions.
         */
        private static int windowId = 0;
        /**
         * Weak references let page listeners dropped by page scope be collected; invoke prunes the
         * dead entries.
         */
        private Map<String, WeakReference<DeviceEventSessionListener>> pageContextMap =
        	new ConcurrentHashMap<String, WeakReference<DeviceEventSessionListener>>();

        public ViewEventDispatcher() {
            logger = LoggerFactory.getLogger(ViewEventDispatcher.class);
        }

        /**
         * Reuses an id already stored in the page context so a restored page keeps it; otherwise
         * takes the next windowId, e.g. 4 becomes "5".
         */
        @Factory(value="deviceEventSessionListener", scope=ScopeType.PAGE)
        public DeviceEventSessionListener createPageContext() {
            DeviceEventSessionListener listener = new DeviceEventSessionListener();
            listener.id = (String) Contexts.getPageContext().get(MessageStrings.get(""));
            if (listener.id == null) {
                listener.id = String.valueOf(++windowId);
                Contexts.getPageContext().set(MessageStrings.get(""), listener.id);
            }
            pageContextMap.put(listener.id, new WeakReference<DeviceEventSessionListener>(listener));
            return listener;
        }

        /**
         * At session end, unregisters this session's proxy and saves the current user settings.
         */
        @Destroy
		public void onDestroy() {
            if (logger.isInfoEnabled()) {
                logger.info(MessageStrings.get(""));
            }
            deviceEventListenerProxy().removeListener(listenerProxy);
            UserSettings.getCurrent().save();
		}

		/**
		 * Registers one proxy per session, then, once per servlet context, replaces the poll
		 * events manager's cache by reflection with an LRU cache of blocking counters.
		 */
		@Create
        public void onCreate() {
			if (logger.isInfoEnabled()) {
                logger.info(MessageStrings.get(""));
            }

			listenerProxy = (DeviceEventListener) Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[] { DeviceEventListener.class },
                    this);
	        deviceEventListenerProxy().addListener(listenerProxy);

			// Attach event consumer to poll manager for tracking is filtered event deliver
			ServletContext servletContext = (ServletContext) FacesContext
					.getCurrentInstance().getExternalContext().getContext();
			// The flag attribute is set only after the replacement succeeds, so a failed attempt
			// is tried again when the next session is created.
			if (servletContext.getAttribute(getClass().getName()) == null) {
				PollEventsManager eventsManager = (PollEventsManager) servletContext
						.getAttribute(PollEventsManager.EVENTS_MANAGER_KEY);
				if (eventsManager == null) {
					throw new FacesException(MessageStrings.get(""));
				}
				CacheLoader cacheLoader = new CacheLoader() {
					public Object load(Object request, Object context)
							throws CacheException {
						return new PushEventsCounter() {
							private static final long serialVersionUID = 7129738123966587253L;

							// Waking the poll thread that waits in isPerformed lets a pushed event
							// end the wait early.
							public void onEvent(EventObject event) {
								synchronized (this) {
									super.onEvent(event);
									this.notify();
								}
							}

							// Blocks up to VIEW_EVENT_TIMEOUT_MS for an event; if none arrived,
							// posts a synthetic event itself before returning the counter's state.
							public boolean isPerformed() {
								synchronized (this) {
									if (!super.isPerformed()) {
										// Waiting until an event arrives or the timeout is reached
										try {
											this.wait(VIEW_EVENT_TIMEOUT_MS);
										} catch (InterruptedException e) {
											logger.error(MessageStrings.get(""), e);
											// Restores the interrupt flag that wait cleared.
											Thread.currentThread().interrupt();
										}
									}
								}
								if (!super.isPerformed()) {
									// No trigger events, generate it by ourself
									onEvent(new EventObject(MessageStrings.get("")));
								}
								return super.isPerformed();
							}
						};
					}
				};
				LRUMapCache cache = new LRUMapCache(cacheLoader);
				try {
					// The cache field is located by name and made accessible because the manager
					// does not expose it.
					Field fldCache = eventsManager.getClass().getDeclaredField(MessageStrings.get(""));
					fldCache.setAccessible(true);
					fldCache.set(eventsManager, cache);
				} catch (Exception e) {
					// Failed to set a new cache !
					throw new FacesException(MessageStrings.get(""), e);
				}
				servletContext.setAttribute(getClass().getName(), true);
			}
		}

        @Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// One method name is answered here by comparing the proxy with the first argument;
			// every other call is queued on each active page and returns null.
			if (method.getName().equals(MessageStrings.get(""))) {
				return proxy == args[0] ? Boolean.TRUE : Boolean.FALSE;
			}
			DeviceEventSessionListener listener = null;
			for (Map.Entry<String, WeakReference<DeviceEventSessionListener>> entry : pageContextMap
					.entrySet()) {
                if ((listener = entry.getValue().get()) != null && listener.checkActive()) {
					listener.deferCall(method, args);
				} else {
					logger.info(MessageStrings.get("") + entry.getKey());
					// Removing during iteration is allowed because pageContextMap is a
					// ConcurrentHashMap; an entry removed for inactivity returns through
					// registerPushListener.
					pageContextMap.remove(entry.getKey());
				}
			}
			return null;
		}

		private DeviceEventListenerProxy deviceEventListenerProxy() {
			return (DeviceEventListenerProxy) Component
					.getInstance(DeviceEventListenerProxy.class, true);
		}

		@Factory(value = "ajaxRegionManager", scope = ScopeType.EVENT)
		public AjaxRegionManager createAjaxRegionManager() {
			return getInstance().getAjaxRegionManager();
		}

		/**
		 * Stores the push listener and puts the page back in the map, since invoke may have
		 * removed it while inactive.
		 */
		public void registerPushListener(EventListener a4jListener) {
			DeviceEventSessionListener pageDispatcher = getInstance();
			pageDispatcher.a4jListener = (PushEventListener) a4jListener;
			pageContextMap.put(pageDispatcher.id,
					new WeakReference<DeviceEventSessionListener>(
							pageDispatcher));

		}
	}

	/**
	 * Used as a concurrent set: each pending region id maps to itself.
	 */
	private Map<String, String> reRender;

	public void onChange(DeviceOperation operation) {
		addReRender(MessageStrings.get(""));
	}

	public void onDeviceAdd(Group group, Device device) {
		deviceGroupsAction().onDeviceAdd(group, device);
	}

	public void onDeviceGroupCreate(Group group) {
		deviceGroupsAction().onDeviceGroupCreate(group);
		scheduleAjaxRegionRefresh("");
	}

	public void onDeviceRemove(Group group, Device device) {
		deviceGroupsAction().onDeviceRemove(group, device);
	}

	public void onDeviceUpdate(DeviceChangeTracker changeTracker) {
		// Raises a Seam event with the change tracker and this page listener as arguments.
		Events.instance().raiseEvent("", changeTracker, this);
	}

	public void onDeviceGroupRemove(Group group) {
		deviceGroupsAction().onDeviceGroupRemove(group);
		scheduleAjaxRegionRefresh("");
	}

	public void onNewEvent(EventLog log) {
		addReRender("");
		addOnCompleteCall(MessageStrings.get(""));
		// System update events add a second region and a second script call on top of the first
		// pair.
		if (log.getEventType() == EventLog.EventType.SYSTEM_UPDATE) {
			// system updates get an extra refresh
			addReRender("");
			addOnCompleteCall(MessageStrings.get(""));
		}
	}

	public void scheduleAjaxRegionRefresh(String region) {
		// Only regions already registered as groups are re-rendered.
		if (regionGroups.containsKey(region)) {
			addReRender(region);
		}
	}

	/**
	 * Deferred so the message is added during processAction, in the request whose response carries
	 * it.
	 */
	public void addErrorMessage(final String message) {
		Runnable errorTask = new Runnable() {
			public void run() {
				FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, message);
				addReRender(MessageStrings.get(""));
			}
		};
		addWork(errorTask);
	}

	/**
	 * Stores arg at the next index and fills placeholder {0} with a key ending in that index; e.g.
	 * with two arguments queued, the new one is index 2 and getOnCompleteScriptData maps the same
	 * key to it.
	 */
	public void addOnCompleteCall(String script, Object arg) {
		synchronized (completeCallArgs) {
			completeCallArgs.add(arg);
			int argIdx = completeCallArgs.size() - 1;
			script = MessageFormat.format(script, MessageStrings.get("")
					+ argIdx);
			addOnCompleteCall(script);
		}
	}
	
	public void addOnCompleteCall(String script) {
		onCompleteScript.append(script);
		triggerEvent(reRender);
	}
	public void addReRender(String positionId) {
		// Only a newly added id triggers an event, so repeating an id does not push again.
		if(reRender.put(positionId, positionId) == null) {
			triggerEvent(reRender);
		}
	}
	/**
	 * If no push listener is set and the component id carries the prefix, queued calls stay queued
	 * and only the id is marked; otherwise the queue is drained, and a RuntimeException from one
	 * call is printed without stopping the rest.
	 */
	public synchronized void processAction(ActionEvent event)
			throws AbortProcessingException {
		//Last processing mark
		lastProcessingMillis = System.currentTimeMillis();
		
		if (a4jListener == null
				&& event.getComponent().getId().startsWith(COMPONENT_ID_PREFIX)) {
			addReRender(event.getComponent().getId());
			logger.warn(MessageStrings.get("") + event.getComponent().getId());
		} else {
			try {
				isProcessing = true;
				Runnable call = deferredCalls.poll();
				while (call != null) {
					try {
						call.run();
					} catch (RuntimeException r) {
						r.printStackTrace();
					}
					call = deferredCalls.poll();
				}
			} finally {
				isProcessing = false;
            }
        }
		UIComponent component = event.getComponent();
		// The event component must be an AjaxActionComponent; otherwise the cast throws before the
		// try block.
		AjaxActionComponent ajaxComponent = (AjaxActionComponent) component;
		AjaxContext context = AjaxContext.getCurrentInstance(FacesContext
				.getCurrentInstance());
		// Failures here are only logged; regions and script already taken out are not restored.
		try {
			for (Iterator<String> regionIterator = getReRenderRegions()
					.iterator(); regionIterator.hasNext();) {
				String nextRegion = regionIterator.next();
				context.addComponentToAjaxRender(ajaxComponent, nextRegion);
			}
			ajaxComponent.setData(getOnCompleteScriptData());
			ajaxComponent.setOncomplete(getOnCompleteScript());
		} catch (Exception e) {
			logger.error(MessageStrings.get(""), e);
		}
	}

	private Set<String> getReRenderRegions() {
		// Removing only the copied keys keeps ids added concurrently for the next response.
		Set<String> rerender = new HashSet<String>(reRender.keySet());
		reRender.keySet().removeAll(rerender);
		logger.info(MessageStrings.get(""), rerender);
		return rerender;
	}

	private String getOnCompleteScript() {
		// Swapping in a new buffer hands back everything appended so far.
		String script = onCompleteScript.toString();
		onCompleteScript = new StringBuffer();
		logger.info(MessageStrings.get(""), script);
		return script;
	}

	@SuppressWarnings("unchecked")
	private Object getOnCompleteScriptData() throws JSONException {
		synchronized (completeCallArgs) {
			if (completeCallArgs.isEmpty()) {
				return "";
			}
			Map data = new HashMap();
			int argIdx = 0;
			for (; argIdx < completeCallArgs.size(); argIdx++) {
				data.put(MessageStrings.get("") + argIdx, completeCallArgs
						.get(argIdx));
			}
			completeCallArgs.clear();

			return data;
		}
	}

	public String init() {
		return COMPONENT_ID_PREFIX + id;
	}

	private boolean checkActive() {
		// A page with no processAction for VIEW_EVENT_TIMEOUT_MS plus 5 seconds, 35 seconds in
		// all, loses its push listener and stays inactive until registerPushListener runs again.
		if (System.currentTimeMillis() - lastProcessingMillis > VIEW_EVENT_TIMEOUT_MS + 5000) {
			/* no events for long time - remove listener */
			a4jListener = null;
		}
		return a4jListener != null;
	}

	public void addWork(Runnable work) {
		// Unlike deferCall, queues the work even when no push listener is set.
		deferredCalls.offer(work);
		triggerEvent(work);
	}

	/**
	 * A single tracker or operation argument re-renders only the regions for its device; any other
	 * call triggers a push with the method name as event source.
	 */
	private void deferCall(Method method, Object... args) {
		if (a4jListener != null) {
			DeferredCall deferredCall = new DeferredCall();
			deferredCall.method = method;
			deferredCall.args = args;
			deferredCalls.offer(deferredCall);

			if (args.length == 1 && args[0] instanceof DeviceChangeTracker) {
				filterEvent(MessageStrings.get(""), ((DeviceChangeTracker) args[0])
						.getDevice());
			} else if (args.length == 1 && args[0] instanceof DeviceOperation) {
				filterEvent(MessageStrings.get(""), ((DeviceOperation) args[0])
						.getDevice());
			} else {
				triggerEvent(method.getName());
			}

		}
	}

	@SuppressWarnings("serial")
	private class DeferredCall implements Runnable {
		Method method;

		Object[] args;

		public void run() {
			ReflectionUtils.invokeMethod(method, DeviceEventSessionListener.this, args);
		}
	}

	/**
	 * Re-renders the regions whose id starts with the given prefix and that
	 * are bound to no device or to the given device.
	 */
	private void filterEvent(String prefix, Device device) {
		synchronized (regionGroups) {
			for (Iterator<RegionGroup> iterator = regionGroups.values()
					.iterator(); iterator.hasNext();) {
				RegionGroup regionGroup = iterator.next();
				// E.g. with a 1000 ms delay and a last update 400 ms ago the group is skipped;
				// otherwise its timestamp is refreshed even when no entry matches.
				if (regionGroup.updateDelayMillis > 0
						&& regionGroup.lastUpdateMillis > System
								.currentTimeMillis()
								- regionGroup.updateDelayMillis) {
					// skip too often update for region
					continue;
				}
				regionGroup.lastUpdateMillis = System.currentTimeMillis();
				for (Iterator<Map.Entry<String, Device>> entryIterator = regionGroup.regionToDeviceMap
						.entrySet().iterator(); entryIterator.hasNext();) {
					Map.Entry<String, Device> entry = entryIterator.next();
					/* check if that device related */
					if (entry.getValue() == null
							|| device.getId().equals(entry.getValue().getId()))
						/* that filtered by prefix */
						if (entry.getKey().startsWith(prefix)) {
							addReRender(entry.getKey());
						}
				}
			}
		}
	}

	/**
	 * Inside a JSF request, installs one ViewEventPublisher per view root, marked by an attribute,
	 * so the push happens after rendering; outside one, notifies the push listener directly unless
	 * processing.
	 */
	private void triggerEvent(Object event) {
		FacesContext ctx = FacesContext.getCurrentInstance();
		if (ctx != null) {
			if (ctx.getViewRoot().getAttributes().get(
					ViewEventPublisher.class.getName()) == null) {
				ViewEventPublisher listener = new ViewEventPublisher();
				ctx.getViewRoot().addPhaseListener(listener);
				ctx.getViewRoot().getAttributes().put(
						ViewEventPublisher.class.getName(), listener);
			}
		} else if (a4jListener != null && !isProcessing) {
			a4jListener.onEvent(new EventObject(event));
		}
	}

	/**
	 * Splits the ids on a separator string and drops each region group.
	 */
	public void clearListeners(String positionIds) {
		logger.info(MessageStrings.get(""), positionIds);
		synchronized (regionGroups) {
			for (String positionId : positionIds.split(MessageStrings.get(""))) {
				regionGroups.remove(positionId);
			}
		}
	}

	/**
	 * Looks up the page-scoped listener without creating one.
	 */
	public static DeviceEventSessionListener getInstance() {
		return (DeviceEventSessionListener) Component.getInstance(MessageStrings.get(""), false);
	}

	/**
	 * Creates and registers an empty group on first use of a region.
	 */
	private RegionGroup getRegionGroup(String region) {
		synchronized (regionGroups) {
			RegionGroup regionGroup = regionGroups.get(region);
			if (regionGroup == null) {
				regionGroup = new RegionGroup();
				regionGroup.id = region;
				regionGroup.regionToDeviceMap = new HashMap<String, Device>(3);
				regionGroups.put(region, regionGroup);
			}
			return regionGroup;
		}
	}
	
	private AjaxRegionManager getAjaxRegionManager() {
		return new AjaxRegionManager();
	}
	
	/**
	 * Looks up the DeviceGroupsAction component, creating it if absent.
	 */
	private DeviceGroupsAction deviceGroupsAction() {
		return (DeviceGroupsAction) Component.getInstance(
				DeviceGroupsAction.class, true);
	}

	public void onDestroy() {
		System.out.println(MessageStrings.get(""));
	}

}
