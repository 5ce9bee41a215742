/*
 * Session-scoped helper for device ping views. It looks up a device by id through the entity
 * manager and, when the device exists, returns copies of two session-held queues of ping times and
 * ping values. startPingAll asks the discovery service to check devices and reports true.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.DeviceReportService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name(value = "devicePing")
@Scope(ScopeType.SESSION)
@Restrict("#{identity.loggedIn}")
public class DevicePingAction {

	/**
	 * Both services are fetched from the registry once, when the component is constructed.
	 */
	DeviceReportService service = 
		 ServiceRegistry.getDeviceAttributesService();
	Queue<String> devPingTimeQ;
	Queue<String> devPingValueQ;
	@Logger
	private static Log log;
	DeviceManager provService = ServiceRegistry.getDeviceDiscoveryService();
	@In(required = false, create = true)
	private EntityManager em;

	public DevicePingAction() {
		devPingTimeQ = new LinkedList<String>();
		devPingValueQ = new LinkedList<String>();
	}
		

	/**
	 * em.find returns null for an unknown id, which both ping getters turn into an empty list.
	 */
	public Device getDevice(Long devid) {
		log.debug(MessageStrings.get("") +devid+MessageStrings.get(""), new Object[0]);
		return em.find(Device.class, devid);
	}
	/**
	 * Returns a copy of the queue so callers cannot change it; the same queue is returned for
	 * every existing device id.
	 */
	public List<String>getDevicePingTime(Long devid){
		log.info(MessageStrings.get("") +devid, new Object[0]);
		Device d = getDevice(devid);
		if(d == null)
			return new ArrayList<String>();
		log.info(MessageStrings.get("") +getDevice(devid).getIpaddr(), new Object[0]);
		return new ArrayList<String>(devPingTimeQ);
	}
	public List<String>getDevicePingValue(Long devid){
		Device d = getDevice(devid);
		if(d == null)
			return new ArrayList<String>();
		return new ArrayList<String>(devPingValueQ);
	}
	public boolean startPingDevice(Device device) {
		return false;
	}

	public boolean startPingAll() {
		provService.checkDevices();
		return true;
	}

}
