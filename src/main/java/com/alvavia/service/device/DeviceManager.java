/*
 * Declares the device operations a Spring bean offers: scanning for and connecting devices,
 * provisioning, firmware upgrades, reboot, unmanaging, location and address updates, and
 * summaries. It extends ApplicationListener, so an implementation also receives Spring application
 * events, and DeviceDiscoveryService. Methods marked @Transactional run inside a Spring
 * transaction when called through the Spring proxy. Long-running actions return a DeviceOperation,
 * whose progress can be followed through listeners registered with addProgressListener.
 */
package com.alvavia.service.device;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.device.firmware.DeviceHeartbeatJob;
import com.alvavia.service.device.firmware.DeviceOperation;

import java.net.InetAddress;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

public interface DeviceManager extends ApplicationListener, DeviceDiscoveryService {
    boolean isScanRunning();

    void updateWlanClients();

    DeviceOperation connectDevice(Device device);

    /**
     * Scan progress is read back with isScanRunning and getScanCompletionPercentage and can be
     * stopped with cancelScan.
     */
    void startScan(List<String> addresses);

    @Transactional
    void checkDevices();

    int getScanCompletionPercentage();

    @Transactional
    void applyChanges(DeviceChangeTracker deviceChanges, String name, String firstPropertyValue, String secondPropertyValue);

    @Transactional
    void reconnectDevice(Device device);

    DeviceSummary getSummary();

    /**
     * Groups the given devices under the access point device each belongs to.
     */
    Map<Device, List<Device>> getClientsByAccessPoint(List<Device> devices);

    @Transactional
    DeviceOperation provisionDevice(Device device, String username, String password) throws Exception;

    @Transactional
    DeviceOperation upgradeDevice(Device device, FirmwareFileInfo firmware, String username, String password) throws Exception;

    @Transactional
    DeviceOperation unmanageDevice(Device device) throws Exception;

    @Transactional
    void setMaintenanceMode(boolean maintenanceMode);

    @Transactional
    void setAddress(Device device, InetAddress address);

    @Transactional
    void storeDiscoveredDevice(Device device, List<LiteStationDevice.NetAddress> addresses);

    @Transactional
    void setLocation(Device device, Double lat, Double lng);

    List<DeviceOperation> getOperations();

    List<FirmwareFileInfo> findFirmware(String model, String version) throws ParseException;

    void addProgressListener(DeviceOperation.DeviceOperationProgressListener progressListener);

    @Transactional
    void upgradeDevices(List<Device> devicesToUpgrade, FirmwareFileInfo version) throws Exception;
    
    @Transactional
    DeviceOperation reboot(Device device);

    void cancelScan();

    /**
     * Returns the heartbeat job kept for one device.
     */
    DeviceHeartbeatJob getHeartbeatJob(Device device);
}
