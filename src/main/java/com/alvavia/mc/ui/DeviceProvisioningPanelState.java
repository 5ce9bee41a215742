/*
 * Wraps a JSONObject holding the provisioning panel's common authentication settings: user,
 * password, SSH port and a remember flag. It is parsed from stored JSON text and written back with
 * toString or toJSONString. Null or unparsable input starts from an empty object, so each getter
 * returns its default until a setter writes a value.
 */
package com.alvavia.mc.ui;

import java.util.HashMap;

import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.MessageStrings;

public class DeviceProvisioningPanelState {

	private static final String commonAuthUser = "commonAuthUser";

	private static final String commonAuthPassword = "commonAuthPassword";

	private static final String commonAuthSSHPort = "commonAuthSSHPort";

	private static final String rememberCommonAuthDetails = "rememberCommonAuthDetails";

	JSONObject jsonState = null;

	private static JSONObject defaultState() {
		return new JSONObject(new HashMap<String, Object>(3));
	}
	
	/**
	 * Bad JSON is absorbed rather than thrown, so callers always receive a usable object.
	 */
	public DeviceProvisioningPanelState(String stateJSON) {
		try {
			if(stateJSON != null) {
				jsonState = new JSONObject(stateJSON);
			} else {
				jsonState = defaultState();
			}
		} catch (JSONException e) {
			//something went wrong, so set to default
			jsonState = defaultState();
		}

	}

	public void setCommonAuthUser(String authUser) throws JSONException{
		jsonState.put(commonAuthUser, authUser);
	}

	public String getCommonAuthUser() {
		return jsonState.optString(commonAuthUser, MessageStrings.get(""));
	}

	public void setCommonAuthPassword(String authPassword) throws JSONException{
		jsonState.put(commonAuthPassword, authPassword);
	}

	public String getCommonAuthPassword() {
		return jsonState.optString(commonAuthPassword, "");
	}

	public boolean isRememberCommonAuthDetails() {
		// optBoolean gives false when the flag is absent or not a boolean.
		return jsonState.optBoolean(rememberCommonAuthDetails);
	}

	public void setRememberCommonAuthDetails(boolean rememberCommonAuthDetails) throws JSONException{
		jsonState.put(DeviceProvisioningPanelState.rememberCommonAuthDetails, rememberCommonAuthDetails);
	}

	public int getCommonAuthSSHPort() {
		// Falls back to 22 when the port is absent or not numeric.
		return jsonState.optInt(commonAuthSSHPort, 22);
	}

	public void setCommonAuthSSHPort(int commonAuthSSHPort) throws JSONException{
		jsonState.put(DeviceProvisioningPanelState.commonAuthSSHPort, commonAuthSSHPort);
	}

	@Override
	public String toString() {
		return jsonState.toString();
	}

	public String toJSONString() {
		return jsonState.toString();
	}
}
