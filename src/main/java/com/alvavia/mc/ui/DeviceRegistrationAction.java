/*
 * Drives a conversation-scoped panel that registers a batch of devices with the management
 * service. init loads the user's saved panel preference, builds one ProvisioningItem per device by
 * sorting its version into unsupported, needs-firmware or directly provisionable, and only then
 * sets enabled. While enabled, the shared username, password and SSH port setters copy their
 * values into every item that does not override them. provision saves the panel preference back as
 * JSON, then for each supported item either unmanages, provisions or upgrades the device, turning
 * per-device failures into error messages without stopping the loop; cancel and provision end the
 * conversation.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceFeatures;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.settings.UserPreferences.UserPreferencesKey;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONException;

import unnamed.MessageStrings;

@Name("deviceRegistrationAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceRegistrationAction {

	/**
	 * Set true only at the end of an init that built the list, and cleared by cancel, so
	 * preFillCredentials never walks a list that has not been built yet.
	 */
	private boolean enabled = false;

	@In(required=true, create=false)
	private User currentuser;

	/**
	 * Width and height start at 500 by 230 in the constructor; getMinWidthHeight enlarges them
	 * once per-device rows are shown.
	 */
	private int panelMinHeight;

	private int panelMinWidth;

	@In	private FacesMessages facesMessages;

	@Logger
	private static Log log;

	private boolean rememberCommonAuthDetails = false;
	/**
	 * Set by buildProvisioningItem when at least one device will use the shared credentials, and
	 * by init's caller flow never reset afterwards.
	 */
	private boolean showCommonAuthDetails;
	/**
	 * Set by buildProvisioningItem as soon as any device gets a per-device error or firmware
	 * warning, which makes the panel list devices individually.
	 */
	private boolean showIndividualDevice = false;

	/**
	 * One item per device passed to init, in the same order; null before init and after cancel.
	 */
	private List<ProvisioningItem> provisioningList;

	private String username;

	private String password;

	private Number sshPort;

	public DeviceRegistrationAction() {
		panelMinWidth = 500;
		panelMinHeight = 230;
		showCommonAuthDetails = false;
	}

	public List<ProvisioningItem> getProvisioningList() {
		return provisioningList;
	}

	public void setProvisioningList(List<ProvisioningItem> provisioningList) {
		this.provisioningList = provisioningList;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		preFillCredentials();
	}

	public void setPassword(String password) {
		this.password = password;
		preFillCredentials();
	}

	public String getPassword() {
		return password;
	}

	public Number getSshPort() {
		return sshPort;
	}

	public void setSshPort(Number sshPort) {
		this.sshPort = sshPort;
		preFillCredentials();
	}

	/**
	 * Each shared-credential setter calls this, so items that do not override auth always hold the
	 * latest username, password and port whatever order the form submits them in; items with
	 * overrideAuth keep their own values.
	 */
	private void preFillCredentials() {
		if (enabled) {
			for ( ProvisioningItem item : provisioningList) {
				if (!item.overrideAuth) {
					item.setLoginId(username);
					item.setPassword(password);
					item.setSshPort(sshPort);
				}
			}
		}
	}

	/**
	 * Has a side effect: while per-device rows are shown it overwrites the stored width and
	 * height. For 3 devices the height is 230 + 110 + 90 = 430 and the width 550; for 5 devices it
	 * is 230 + 110 + 150 = 490, capped to 460.
	 */
	public String getMinWidthHeight() {

		if (showIndividualDevice) {
			panelMinWidth = 550;
			panelMinHeight = 230 + 110 + (provisioningList.size() * 30);
			if (panelMinHeight > 460) {
				panelMinHeight = 460;
			}
		}

		// Joins width and height with a separator string into one value for the view.
		return panelMinWidth + MessageStrings.get("") + panelMinHeight;
	}

	public int getPanelMinHeight() {
		return panelMinHeight;
	}

	public void setPanelMinHeight(int panelMinHeight) {
		this.panelMinHeight = panelMinHeight;
	}

	public int getPanelMinWidth() {
		return panelMinWidth;
	}

	public void setPanelMinWidth(int panelMinWidth) {
		this.panelMinWidth = panelMinWidth;
	}

	public boolean isRememberCommonAuthDetails() {
		return rememberCommonAuthDetails;
	}

	public void setRememberCommonAuthDetails(boolean rememberCommonAuthDetails) {
		this.rememberCommonAuthDetails = rememberCommonAuthDetails;
	}

	public boolean isShowCommonAuthDetails() {
		return showCommonAuthDetails;
	}

	public void setShowCommonAuthDetails(boolean showCommonAuthDetails) {
		this.showCommonAuthDetails = showCommonAuthDetails;
	}

	public boolean isShowIndividualDevice() {
		return showIndividualDevice;
	}

	public void setShowIndividualDevice(boolean showIndividualDevice) {
		this.showIndividualDevice = showIndividualDevice;
	}

	/**
	 * Starts a nested conversation. The saved preference is read before the device list is
	 * checked, so remembered values are loaded even when the method returns null with an error and
	 * the view stays put.
	 */
	@Begin(nested=true)
	public String init(List<Device> devices) {

		enabled = false;

		DeviceProvisioningPanelState state = new DeviceProvisioningPanelState(ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_PROVISIONING_PANEL));

		rememberCommonAuthDetails = state.isRememberCommonAuthDetails();

		// The saved port is always restored, while the saved user and password are restored only
		// when the remember flag was stored.
		sshPort = state.getCommonAuthSSHPort();

		if (state.isRememberCommonAuthDetails()) {
			username = state.getCommonAuthUser();
			password = state.getCommonAuthPassword();
		}

		if ( devices == null || devices.isEmpty()) {
			facesMessages.add(StatusMessage.Severity.ERROR, MessageStrings.get(""));
			return null;
		}

		// Items must be built after username and sshPort are loaded, because the ProvisioningItem
		// constructor copies both from this action.
		provisioningList = new ArrayList<ProvisioningItem>(devices.size());

		for (Device device : devices) {
			provisioningList.add(buildProvisioningItem(device));
		}

		// With exactly one device whose own port is known, that port replaces the saved common
		// port in the shared field.
		if (isSingleProvisioningItem() && provisioningList.get(0).device.getSshPort() != null) {
			sshPort = provisioningList.get(0).device.getSshPort();
		}

		// Enabled only now, after every item exists, so credential setters can safely fill them.
		enabled = true;

		return MessageStrings.get("");
	}

	@End
	public void cancel() {
		provisioningList = null;
		enabled = false;
	}

	/**
	 * Ends the conversation whether or not individual devices fail.
	 */
	@End
	public void provision() {

		log.info(MessageStrings.get(""));

		// first persist the panel state
		try {
			// Starts from the stored preference rather than a fresh state, so values not set here
			// keep what was stored.
			DeviceProvisioningPanelState state = new DeviceProvisioningPanelState(ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_PROVISIONING_PANEL));
			state.setRememberCommonAuthDetails(rememberCommonAuthDetails);
			if (isRememberCommonAuthDetails()) {
				state.setCommonAuthUser(username);
				state.setCommonAuthPassword(password);

				// this will be the last known sshport that has been used against more than 1 device.
				if ( !isSingleProvisioningItem())
					state.setCommonAuthSSHPort(sshPort.intValue());
			} else {
				// Forgetting credentials clears the saved user and password but leaves the saved
				// port untouched.
				state.setCommonAuthUser(null);
				state.setCommonAuthPassword(null);
			}
			ServiceRegistry.getUserSettingsService().setPreference(currentuser,
										UserPreferencesKey.DEVICE_PROVISIONING_PANEL,
										state.toJSONString());

		} catch (JSONException e) {
			// A JSON failure is only logged; the devices below are still processed.
			log.error(MessageStrings.get(""), e);
		}

		DeviceManager deviceManager = ServiceRegistry.getDeviceDiscoveryService();

		for ( ProvisioningItem item : provisioningList) {

			try {
				// Skips devices judged unsupported: version too old, no suitable firmware, or an
				// unparseable version.
				if (!item.isSupported()) {
					continue;
				}

				// stopManage acts only on a device that is currently managed; an unmanaged item
				// with stopManage set falls through to provisioning.
				if ( item.isManaged() && item.stopManage) {
					deviceManager.unmanageDevice(item.device);
				} else {

					log.info(item.device + MessageStrings.get("") + item.sshPort + MessageStrings.get("") + item.loginId);

					// The item's port is written onto the device before the manager call so that
					// call uses it.
					item.device.setSshPort(item.sshPort.intValue());

					// Devices with neither firmware nor legacyEnableSSH are provisioned directly;
					// otherwise upgradeDevice runs, with ffi null for legacy devices such as
					// version 3.5.
					if (item.ffi == null && !item.legacyEnableSSH) {
						deviceManager.provisionDevice(item.device,
							item.loginId, item.password);
					} else {
						deviceManager.upgradeDevice(item.device, item.ffi,
							item.loginId, item.password);
					}
				}
			} catch(Exception e) {
				// Catching every exception per item lets the remaining devices still run; each
				// failure becomes its own error message.
				log.error(MessageStrings.get("") + item.device, e);
				String msg = String.format(MessageStrings.get(""), item.device, e.getMessage());
				facesMessages.add(StatusMessage.Severity.ERROR, msg);
			}

		}

		// This final message is added even when some devices failed above.
		facesMessages.add(MessageStrings.get(""));

		log.info(MessageStrings.get(""));

	}

	/**
	 * Sorts a device by its version. Worked cases: no version gives a supported item with a
	 * warning; 2.1 is unsupported; 2.2, 3.3, or 3.4 with a particular feature need a firmware of
	 * at least 3.4; 3.5 is supported with legacyEnableSSH; 4.0 is supported as is.
	 */
	private ProvisioningItem buildProvisioningItem(Device d) {

		ProvisioningItem item = new ProvisioningItem();

		item.device = d;

		try {
			if (d.getVersion() == null) {
				showCommonAuthDetails = true;
				item.isSupported = true;
				item.message = "";
				item.severity = FacesMessage.SEVERITY_WARN;
			} else {

				DeviceFeatures features = DeviceFeatures.parse(d.getVersion());

				int major = features.getMajor();
				int minor = features.getMinor();

				if (major < 2 || (major== 2 && minor < 2)) {
					item.isSupported = false;
					item.message = String.format(MessageStrings.get(""), d.getShortVersion())+MessageStrings.get("");
					item.severity = FacesMessage.SEVERITY_ERROR;
					showIndividualDevice = true;
					return item;

				} else if ( major < 3 || (major == 3 && minor < 4) || (major ==3 && minor ==4 && features.getFeatures().contains(MessageStrings.get("")))) {

					 // Only the first firmware returned for the product and features is
					 // considered.
					 List<FirmwareFileInfo> ffis = ServiceRegistry.getDeviceDiscoveryService().findFirmware(d.getProduct(), features.getFeatures());

					 boolean available = !ffis.isEmpty();
					 if (available) {
							// A first firmware below 3.4, for example 3.3, counts as no firmware
							// and makes the device unsupported.
							DeviceFeatures upgraded = DeviceFeatures.parse(ffis.get(0).getVersion());
							if (upgraded.getMajor() < 3 || (upgraded.getMajor() == 3 && upgraded.getMinor() < 4))
								available = false;
					 }

					 if (!available) {
						 item.isSupported = false;
						 item.message = "";
					 	 item.severity = FacesMessage.SEVERITY_ERROR;
						 showIndividualDevice = true;
						 return item;
					 } else {

						 item.isSupported = true;
						 item.ffi = ffis.get(0);
						 item.message = MessageStrings.get("")
						 					+ String.format(MessageStrings.get(""), item.ffi.getVersion())
						 					+ MessageStrings.get("");
						 item.severity = FacesMessage.SEVERITY_WARN;
						 showIndividualDevice = true;
						 // Uses the device's own minor, so 2.2 and 3.2 get the extra text while
						 // 3.3 does not.
						 if ( minor < 3) {
							 item.message += MessageStrings.get("");
						 }
					 }

				} else {

					// Here the version is at least 3.4, so only 3.x devices such as 3.5 get
					// legacyEnableSSH and 4.x devices do not.
					if ( major < 4) {
						item.legacyEnableSSH = true;
					}

					item.isSupported = true;
					item.message = "";
					item.severity = FacesMessage.SEVERITY_INFO;
				}

				// Only the firmware-upgrade and direct branches reach this point, since the
				// unsupported branches return early.
				if ( d.getMcStatus().isManaged() && item.ffi == null ) { // only devices without a firmware upgrade are stopped
					item.stopManage = true;
				} else {
					showCommonAuthDetails = true;
				}
			}

		} catch (ParseException e) {
			// Severity stays at the field default of ERROR and showIndividualDevice is not set for
			// an unparseable version.
			item.isSupported = false;
			item.message = MessageStrings.get("") + d.getVersion();
		}

		return item;
	}

	public boolean isSingleProvisioningItem() {
		return provisioningList != null && provisioningList.size() == 1;
	}

	/**
	 * True when at least one supported item will use the shared credentials, meaning it neither
	 * overrides auth nor is about to be unmanaged.
	 */
	public boolean isDefaultAuthRequired() {

		for ( ProvisioningItem item : getProvisioningList() ) {
			if ( item.isSupported && !item.overrideAuth && !item.stopManage) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only when every item is marked to be unmanaged; an empty list also gives true.
	 */
	public boolean isDisconnectAll() {

		for ( ProvisioningItem item : provisioningList ) {
			if ( !item.stopManage )
				return false;
		}

		return true;
	}

	/**
	 * A non-static inner class, so each item reads the enclosing action's shared credentials. Its
	 * package-private fields are written directly by buildProvisioningItem and read by provision.
	 */
	public class ProvisioningItem {
		Device device;
		boolean isSupported;
		String loginId;
		String password;
		String message;
		/**
		 * Defaults to ERROR so an item that no branch updates, such as one with an unparseable
		 * version, is still flagged.
		 */
		FacesMessage.Severity severity = FacesMessage.SEVERITY_ERROR;
		FirmwareFileInfo ffi;
		boolean legacyEnableSSH;
		boolean overrideAuth;
		boolean stopManage;
		Number sshPort;

		/**
		 * Copies the shared username and port but not the password; the password arrives later
		 * through preFillCredentials or setOverrideAuth(false).
		 */
		public ProvisioningItem() {
			loginId = DeviceRegistrationAction.this.username;
			sshPort = DeviceRegistrationAction.this.sshPort;
			isSupported = false;
			overrideAuth = false;
			legacyEnableSSH = false;
			ffi = null;
			stopManage = false;
		}

		public boolean isManaged() {
			return device.getMcStatus().isManaged();
		}

		public Device getDevice() {
			return device;
		}

		public boolean isSupported() {
			return isSupported;
		}

		public String getMessage() {
			return message;
		}

		public FacesMessage.Severity getSeverity() {
			return severity;
		}

		public boolean isOverrideAuth() {
			return overrideAuth;
		}

		/**
		 * Turning override off re-copies the shared login, password and port; turning it on clears
		 * login and password and falls back to the device's own port, so the user must enter
		 * per-device credentials.
		 */
		public void setOverrideAuth(boolean overrideAuth) {
			this.overrideAuth = overrideAuth;

			if (!overrideAuth) {
				loginId = DeviceRegistrationAction.this.username;
				password = DeviceRegistrationAction.this.password;
				sshPort = DeviceRegistrationAction.this.sshPort;
			} else {
				loginId = null;
				password = null;
				sshPort = device.getSshPort();
			}

		}

		public boolean isStopManage() {
			return stopManage;
		}

		public void setStopManage(boolean stopManage) {
			this.stopManage = stopManage;
		}

		public String getLoginId() {
			return loginId;
		}

		public void setLoginId(String loginId) {
			this.loginId = loginId;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public Number getSshPort() {
			return sshPort;
		}

		public void setSshPort(Number sshPort) {
			this.sshPort = sshPort;
		}

		public String getPassword() {
			return password;
		}
	}
}
