/*
 * Request-scoped view of device operations. Each instance builds a snapshot on creation, mapping
 * each device id to its DeviceOperation taken from the discovery service. The getters read
 * progress text, percent, details and whether any work is active from that snapshot, so each
 * request sees state as it was when the component was created.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.firmware.DeviceOperation;
import com.alvavia.service.device.firmware.DeviceTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name("deviceProgressAction")
@Scope(ScopeType.EVENT)
@Restrict("#{identity.loggedIn}")
public class DeviceProgressAction {

	@Logger
	private static Log log;

	/**
	 * Filled once per instance; operations that start later in the same request are not seen.
	 */
	private Map<Long, DeviceOperation> progressMap = initProgressMap();

	/**
	 * Returns an empty string for a device with no operation; otherwise the total steps and
	 * attempts are joined with fixed message text.
	 */
	public String getDeviceProgressMessage(Long deviceId) {
		String message = "";

		DeviceOperation progBean = progressMap.get(deviceId);

		if (progBean != null) {
			int totalSteps = progBean.getTotalSteps();
			int attempt = progBean.getAttempts();
			message = MessageStrings.get("") + Integer.toString(totalSteps) + MessageStrings.get("") + Integer.toString(attempt);
		}
		return message;
	}

	/**
	 * Devices with no operation get the fixed default text instead of a number.
	 */
	public String getDeviceProgressPercent(Long deviceId) {
		String message = MessageStrings.get("");

		DeviceOperation progBean = progressMap.get(deviceId);

		if (progBean != null) {
			int progress = progBean.getProgress();

			message = Integer.toString(progress);

		}
		return message;
	}

	/**
	 * If two operations name the same device, the later one in the list replaces the earlier.
	 */
	private static Map<Long, DeviceOperation> initProgressMap() {
		List<DeviceOperation> list = ServiceRegistry
				.getDeviceDiscoveryService().getOperations();
		Map<Long, DeviceOperation> progMap = new HashMap<Long, DeviceOperation>();
		for (DeviceOperation p : list) {
			progMap.put(p.getDevice().getId(), p);
		}
		return progMap;
	}

	/**
	 * Returns true as soon as any operation is IN_PROGRESS or PENDING; an empty map gives false.
	 */
	public boolean isInProgressActivity() {
		boolean hasActivity = false;
		for (DeviceOperation devProgress : progressMap.values()) {
			if (devProgress.getStatus() == DeviceTask.TaskStatus.IN_PROGRESS
					|| devProgress.getStatus() == DeviceTask.TaskStatus.PENDING)
				return true;
		}
		return hasActivity;
	}

	public boolean hasProgress(Long deviceId) {
		log.debug(MessageStrings.get("") + deviceId + MessageStrings.get(""),
				new Object[0]);
		return progressMap.get(deviceId) != null;

	}

	public String getDeviceProgressDetails(Long deviceId) {
		String message = "";

		DeviceOperation progBean = progressMap.get(deviceId);
		if (progBean != null) {
			return progBean.getMessage();
		}
		return message;
	}
}
