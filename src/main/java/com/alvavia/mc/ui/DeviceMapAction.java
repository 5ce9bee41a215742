/*
 * Backs a device map page inside a nested Seam conversation. init gathers the devices to show from
 * an explicit list or a group, builds a domain key from the request's server name and port, looks
 * up a stored map sign-up key for that domain, and loads the user's saved panel layout. The page
 * then reads getDeviceMarkerMap, which turns each selected device into a JSON marker carrying
 * position, status and links computed by getDeviceMarkerLinks. save writes the edited key back
 * into the per-domain JSON in system settings, saveDeviceOnMap stores coordinates for one device,
 * and onDeviceUpdate requests a refresh only while that device's info window is open.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.settings.UserPreferences;
import com.alvavia.service.system.SystemSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.MessageStrings;

@Name(value = "deviceMapAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceMapAction {

	/**
	 * Set true only at the end of a successful init; cancel clears it again.
	 */
	private boolean enabled;

	private String signUpKey;

	private String domainURL;

	/**
	 * True when init finds a non-empty key stored for domainURL, or when the server name matches
	 * LOCALHOST_URL ignoring case.
	 */
	private boolean signUpKeyPresent;

	/**
	 * JSON text of the panel layout; init loads it from user preferences and every setPanelParams
	 * call writes it back.
	 */
	private String panelParams;

	private List<Device> selectedDevices;

	/**
	 * Id of the device whose info window is open; null means none, which makes onDeviceUpdate skip
	 * refreshes.
	 */
	private Long infoWindowSelection;

	/**
	 * Kept as text and parsed with new Long in saveDeviceOnMap, so non-numeric text there throws
	 * NumberFormatException.
	 */
	private String deviceId;

	private Double latitude;

	private Double longitude;

	/**
	 * Becomes true only after save has persisted the settings; nothing in this class resets it.
	 */
	private boolean mapSignUpKeyUpdated;
	
	private static final String LOCALHOST_URL = "";

	@In
	private FacesMessages facesMessages;

	@In(required = false, create = true)
	private EntityManager em;

	@Logger
	private static Log log;

	/**
	 * selectedDevices starts as an empty list so that init can append group members to it.
	 */
	public DeviceMapAction() {
		enabled = false;
		signUpKey = null;
		selectedDevices = new ArrayList<Device>();
		infoWindowSelection = null;
	}
	
	public Double getLatitude() {
		return latitude;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSelectedDevices(List<Device> selectedDevices) {
		this.selectedDevices = selectedDevices;
	}

	/*
	 * Called by the device update event
	 */
	@Observer(value = DeviceEventListener.onDeviceUpdate, create = false)
	public void onDeviceUpdate(DeviceChangeTracker deviceMonitor,
			DeviceEventSessionListener listener) {
		/*
		 * Only refresh infowindow if it is currently shown
		 */
		if (infoWindowSelection != null
				&& infoWindowSelection.equals(deviceMonitor.getDevice()
						.getId())) {
			// The re-render target and the oncomplete call are both queued on the listener, so the
			// client redraws and then runs the script.
			listener.addReRender(MessageStrings.get(""));
			listener.addOnCompleteCall(MessageStrings.get(""));
		}
	}

	/**
	 * Starts from an empty JSON object and replaces it with panelParams when that is set; invalid
	 * JSON is logged and the empty object kept. The two numbers read with optDouble fall back to
	 * 0.8 when missing or not numeric, and they are formatted together with the full settings
	 * text.
	 */
	public String getShowModalPanelParams() {
		JSONObject panelSettings = new JSONObject();

		if (panelParams != null)
			try {
				panelSettings = new JSONObject(panelParams);
			} catch (JSONException e) {
				log.error(MessageStrings.get(""), e,
						new Object[0]);

			}

		return String.format(MessageStrings.get(""),
				panelSettings.toString(), panelSettings.optDouble(
						MessageStrings.get(""), 0.8), panelSettings.optDouble(
						MessageStrings.get(""), 0.8));
	}

	/*
	 * Saves the current latitude and longitude for the device with deviceId
	 */
	public void saveDeviceOnMap() {
		// deviceId, latitude and longitude must all be set before this runs; the device is
		// reloaded through the entity manager before its location is stored.
		DeviceManager ds = ServiceRegistry.getDeviceDiscoveryService();
		Long devId = new Long(this.getDeviceId());
		Device dev = Device.findDeviceById(em, devId);
		ds.setLocation(dev, this.getLatitude(), this.getLongitude());
	}

	/**
	 * Produces one JSON entry per selected device, keyed by its id as a string; the undirected
	 * link map is built once before the loop and looked up for each device.
	 */
	public String getDeviceMarkerMap() throws JSONException {
		JSONObject devMarkers = new JSONObject();
		Map<Device, List<Device>> deviceLinks = getDeviceMarkerLinks();
		Map<String, Object> deviceMap = new HashMap<String, Object>();
		for (Device d : selectedDevices) {
			deviceMap.clear(); // reuse temp property structure
			deviceMap.put(MessageStrings.get(""), d.getIpaddr()
					+ MessageStrings.get("") + d.getHostname());
			deviceMap.put(MessageStrings.get(""), d.getLatitude());
			deviceMap.put(MessageStrings.get(""), d.getLongitude());
			deviceMap.put(MessageStrings.get(""), false);
			// The position flag is true only when both latitude and longitude are non-null.
			if (d.getLatitude() != null && d.getLongitude() != null)
				deviceMap.put(MessageStrings.get(""), true);
			else
				deviceMap.put(MessageStrings.get(""), false);
			deviceMap.put(MessageStrings.get(""), d.getWlanOpMode());
			String connStatus = "";
			// Any status outside the four listed cases leaves connStatus as an empty string.
			switch (d.getMcStatus()) {
			case MANAGED:
				connStatus = MessageStrings.get("");
				break;
			case DISCOVERED:
				connStatus = MessageStrings.get("");
				break;
			case DELETED:
				connStatus = MessageStrings.get("");
				break;
			case ERROR:
				connStatus = MessageStrings.get("");
				break;
			default:
				break;
			}
			deviceMap.put(MessageStrings.get(""), connStatus);
			// deviceLinks.get returns null for a device missing from the link map, which
			// getDeviceLinksJSON turns into an empty array.
			deviceMap.put(MessageStrings.get(""), getDeviceLinksJSON(d,
					deviceLinks.get(d)));
			devMarkers.put(d.getId().toString(), deviceMap);
		}
		return devMarkers.toString();
	}

	/**
	 * Each linked device becomes an object holding its id and a fixed properties object; a null
	 * list yields an empty array.
	 */
	private JSONArray getDeviceLinksJSON(Device dev, List<Device> linkedDevices)
			throws JSONException {
		JSONArray links = new JSONArray();
		if (linkedDevices == null)
			return links;

		for (Device linked : linkedDevices) {
			JSONObject link = new JSONObject();
			JSONObject linkProps = new JSONObject();
			linkProps.put(MessageStrings.get(""), MessageStrings.get(""));
			link.put(MessageStrings.get(""), linked.getId());
			link.put(MessageStrings.get(""), linkProps);
			links.put(link);
		}
		return links;
	}

	public void setSignUpKeyPresent(boolean signUpKeyPresent) {
		this.signUpKeyPresent = signUpKeyPresent;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	@End
	public void cancel() {
		enabled = false;
	}

	/**
	 * Copies the stored per-domain key JSON into a map, turning JSON nulls into Java null, then
	 * sets or replaces the entry for domainURL with signUpKey and saves the whole object. For
	 * example, a stored {a: k1} saved under domain b becomes {a: k1, b: newKey}. Any failure is
	 * logged, and mapSignUpKeyUpdated then keeps its old value.
	 */
	public void save() throws Exception {
		log.info(MessageStrings.get(""), new Object[0]);
		SystemSettings ss = ServiceRegistry.getSystemInfo().createState();
		// When no settings object is returned, nothing is saved and no completion is logged.
		if (ss != null) {
			try {
				JSONObject signUpKeysJson;
				Map<String, Object> signUpKeysMap = new HashMap<String, Object>(
						1);
				String signUpKeys = ss.getGoogleSignUpKeys();
				if (signUpKeys != null) {
					signUpKeysJson = new JSONObject(signUpKeys);
					signUpKeysMap = new HashMap<String, Object>(signUpKeysJson
							.length());
					Iterator<?> keys = signUpKeysJson.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						signUpKeysMap.put(key,
								signUpKeysJson.isNull(key) ? null
										: signUpKeysJson.get(key));
					}
				}
				signUpKeysMap.put(domainURL, signUpKey);
				signUpKeysJson = new JSONObject(signUpKeysMap);
				ss.setGoogleSignUpKeys(signUpKeysJson.toString());
				ServiceRegistry.getSystemInfo().saveState(ss);
				mapSignUpKeyUpdated = true;
			} catch (Throwable t) {
				log.error(MessageStrings.get("") + domainURL,
						t, new Object[0]);
			}
			log.info(MessageStrings.get(""), new Object[0]);
		}
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getSignUpKey() {
		return signUpKey;
	}

	/**
	 * The parameter is a primitive long, so this setter can select a device but can never clear
	 * the selection back to null.
	 */
	public void setInfoWindowDeviceId(long infoWindowSelection) {
		this.infoWindowSelection = infoWindowSelection;
	}

	public Device getInfoWindowDisplayedDevice() {
		if (infoWindowSelection != null)
			return Device.findDeviceById(em, infoWindowSelection);
		return null;
	}

	public String getDomainURL() {
		return domainURL;
	}

	public void setDomainURL(String domainURL) {
		this.domainURL = domainURL;
	}

	public List<SelectItem> getSelectedDevices() {
		List<SelectItem> devList = new ArrayList<SelectItem>();
		// one SelectItem per selected device, keyed by its ID
		for (Device d : selectedDevices) {
			devList.add(new SelectItem(d.getId(), d.getIpaddr()
					+ MessageStrings.get("") + d.getHostname() + MessageStrings.get("")));
		}
		return devList;
	}

	public boolean isSignUpKeyPresent() {
		return signUpKeyPresent;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Writes through to the user's stored preferences on every call, so the layout survives beyond
	 * this conversation.
	 */
	public void setPanelParams(String panelParams) {
		this.panelParams = panelParams;
		ServiceRegistry.getUserSettingsService().setPreference(
				UserSettings.getCurrent().getUser(),
				UserPreferences.UserPreferencesKey.DEVICE_MAP_PANEL, this.panelParams);
	}

	public void setSignUpKey(String signUpKey) {
		// Surrounding whitespace is dropped before storage, so a key entered as " k " is saved as
		// "k".
		if (signUpKey != null)
			signUpKey = signUpKey.trim();
		this.signUpKey = signUpKey;
	}

	/**
	 * Starts from the service's map of access points to their clients and adds the reverse edges.
	 * For each device and each device linked to it, the device is appended to the linked device's
	 * list if it is not already there; for example {AP: [C], C: []} becomes {AP: [C], C: [AP]}.
	 * This relies on every linked device having its own list in the map.
	 */
	private Map<Device, List<Device>> getDeviceMarkerLinks() {
		Map<Device, List<Device>> deviceLinks = ServiceRegistry.getDeviceDiscoveryService()
				.getClientsByAccessPoint(selectedDevices);

		Iterator<Device> deviceIterator = deviceLinks.keySet().iterator();
		// create undirected graph by adding sources to all links in lists
		while (deviceIterator.hasNext()) {
			Device device = deviceIterator.next();
			List<Device> links = deviceLinks.get(device);
			Iterator<Device> linkIterator = links.iterator();
			while (linkIterator.hasNext()) {
				Device linked = linkIterator.next();
				List<Device> linkedLinks = deviceLinks.get(linked);
				if (!linkedLinks.contains(device)) {
					linkedLinks.add(device);
					// this should not affect iteration
					deviceLinks.put(linked, linkedLinks);
				}
			}
		}
		return deviceLinks;
	}

	/**
	 * A non-empty devices argument takes priority. Otherwise each group member is reloaded through
	 * the entity manager and appended to the current list. If there are still no devices, an error
	 * message is queued and the null outcome keeps the user on the page with enabled false.
	 */
	@Begin(nested = true)
	public String init(List<Device> devices, Group group) {
		enabled = false;
		signUpKeyPresent = false;

		if (devices != null && devices.size() > 0)
			this.selectedDevices = devices;
		else if (group != null)
			for (Device d : group.getDevices()) {
				Device dev = Device.findDeviceById(em, d.getId());
				this.selectedDevices.add(dev);
			}
		if (selectedDevices == null || selectedDevices.isEmpty()) {
			facesMessages
					.add(StatusMessage.Severity.ERROR, MessageStrings.get(""), new Object[0]);
			return null;
		}
		HttpServletRequest request = (HttpServletRequest) FacesContext
				.getCurrentInstance().getExternalContext().getRequest();
		// This string is the lookup key for the per-domain sign-up keys, both here and in save.
		domainURL = request.getServerName() + MessageStrings.get("")
				+ request.getServerPort();
		/*
		 * allow localhost to skip the check
		 */
		if (LOCALHOST_URL.equalsIgnoreCase(request.getServerName())) {
			signUpKeyPresent = true;
		} else {
			SystemSettings ss = ServiceRegistry.getSystemSettings();
			if (ss != null) {
				String signupKeyJsonStr = ss.getGoogleSignUpKeys();
				try {
					JSONObject signUpKeysJson;
					if (signupKeyJsonStr != null) {
						signUpKeysJson = new JSONObject(signupKeyJsonStr);
						// isNull is true for both an absent entry and a null one, so only a stored
						// string reaches the cast; an empty stored key leaves signUpKeyPresent
						// false.
						if (!signUpKeysJson.isNull(domainURL)) {
							signUpKey = (String) signUpKeysJson
									.get(domainURL);
							if (!signUpKey.isEmpty())
								signUpKeyPresent = true;
						} else
							log.info(MessageStrings.get("") + domainURL
									+ MessageStrings.get(""), new Object[0]);
					}
				} catch (Throwable t) {
					log.error(MessageStrings.get("") + domainURL
							+ MessageStrings.get("") + t.getMessage(),
							new Object[0]);
				}
			}
		}
		panelParams = ServiceRegistry.getUserSettingsService().getPreference(
				UserSettings.getCurrent().getUser(),
				UserPreferences.UserPreferencesKey.DEVICE_MAP_PANEL);
		// Reached only after devices were found; the lookup errors above are logged and do not
		// stop the page.
		enabled = true;
		return MessageStrings.get("");
	}

	public boolean isMapSignUpKeyUpdated() {
		return mapSignUpKeyUpdated;
	}
}
