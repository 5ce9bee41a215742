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
    boolean isRunning();

    void start();

    DeviceOperation getLastOperation(Device device);

    void deleteDevices(List<String> deviceIds);

    @Transactional
    void flushStats();

    int getDeviceCount();

    @Transactional
    void applyChanges(DeviceChangeTracker deviceChangeTracker, String userEmail, String txMessage, String faultMessage);

    @Transactional
    void resetStats(Device device);

    DeviceSummary getSummary();

    Map<Device, List<Device>> getDeviceGroups(List<Device> notAdoptedDevices);

    @Transactional
    DeviceOperation provisionDevice(Device device, String userFullName, String sshCredentials) throws Exception;

    @Transactional
    DeviceOperation upgradeDevice(Device provisioningDevice, FirmwareFileInfo maxFirmware, String userFullName, String sshCredentials) throws Exception;

    @Transactional
    DeviceOperation rebootDevice(Device provisioningDevice) throws Exception;

    @Transactional
    void setMaintenanceMode(boolean maintenanceMode);

    @Transactional
    void setAddress(Device device, InetAddress address);

    @Transactional
    void setNetAddresses(Device device, List<LiteStationDevice.NetAddress> addresses);

    @Transactional
    void setLocation(Device device, Double lat, Double lng);

    List<DeviceOperation> getOperations();

    List<FirmwareFileInfo> findFirmware(String model, String version) throws ParseException;

    void addProgressListener(DeviceOperation.DeviceOperationProgressListener firmwareUpgradeProgressUi);

    @Transactional
    void upgradeDevices(List<Device> devicesToUpgrade, FirmwareFileInfo version) throws Exception;
    
    @Transactional
    DeviceOperation reboot(Device device);

    void reloadAll();

    DeviceHeartbeatJob getDeviceInfo(Device device);
}
