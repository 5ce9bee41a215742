/*
 * Runs background work on devices through a JobManager: discovery scans, connect, reboot, remove,
 * provisioning and firmware upgrade operations, and periodic health checks. Operations are built
 * by newDeviceTask or as upgrade tasks, then passed to scheduleOperation, which attaches the
 * registered progress listeners and adds each job under a name built from the device's hardware
 * address. checkDevices and reconnectDevice use cached stats times, last connect times and attempt
 * counts to put silent devices into the error state and to reschedule connects with exponential
 * back-off. Devices found by the scanner are handed to the discovery service's
 * storeDiscoveredDevice. Status changes are reported to the event log through DeviceChangeTracker
 * objects.
 */
package com.alvavia.service.device;

import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.FirmwareFileInfo.FlashType;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.Device.MCStatus;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.archive.PingService;
import com.alvavia.service.device.archive.WlanClientStore.WlanClientInfo;
import com.alvavia.service.device.firmware.ContentSource;
import com.alvavia.service.device.firmware.DeviceConnection;
import com.alvavia.service.device.firmware.DeviceConnection.OperationMode;
import com.alvavia.service.device.firmware.DeviceHeartbeatJob;
import com.alvavia.service.device.firmware.DeviceOperation;
import com.alvavia.service.device.firmware.DeviceOperation.DeviceOperationProgressListener;
import com.alvavia.service.device.firmware.DeviceOperationJob;
import com.alvavia.service.device.firmware.FirmwareUpgradeTask;
import com.alvavia.service.device.firmware.SshFirmwareUpgradeTask;
import com.alvavia.service.device.firmware.SshFirmwareUpgradeTask.GroupContext;
import com.alvavia.service.device.firmware.Job;
import com.alvavia.service.device.firmware.Job.TaskStatus;
import com.alvavia.service.device.firmware.JobManager;
import com.alvavia.service.device.firmware.JobManager.DuplicateJobInstanceException;
import com.alvavia.service.device.firmware.RemoteProxyFactory;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent;
import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent.ConfigPropertyName;
import com.alvavia.service.system.SystemSettings;
import com.veltavo.util.BinaryUtils;
import com.veltavo.service.DeviceDiscoveryListener;
import com.veltavo.service.DiscoveryService;
import com.veltavo.service.LiteStationScanner;

import unnamed.MessageStrings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.BeanUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * DeviceManagerImpl background job manager, starts and schedules device operations such as provisioning and upgrade
 */
public class DeviceManagerImpl implements ApplicationListener, DisposableBean, DeviceManager {

    /**
     * Receives event log entries and device update notifications; set by the three-argument
     * constructor.
     */
    private EventLogService eventRecorder;

    /**
     * Runs every job this class creates and is queried for running jobs by type or by name; job
     * names decide when a DuplicateJobInstanceException is raised.
     */
    private JobManager  jobScheduler;

    /**
     * May be null, in which case checkDevices skips pinging.
     */
    private PingService pingWatchdog;

    @Autowired(required = true)
    private RemoteProxyFactory remoteProxyFactory;

    /**
     * Forwards each device the scanner discovers to the discovery service, but only while scanner
     * is set, so callbacks after destroy are dropped.
     */
    private DeviceDiscoveryListener discoveryListener;

    private static LogProvider log = Logging.getLogProvider(DeviceManagerImpl.class);

    /**
     * Each listener here is attached to every operation passed to scheduleOperation after it was
     * added.
     */
    private List<DeviceOperationProgressListener> progressListeners = new ArrayList<DeviceOperationProgressListener>();

    /**
     * Created lazily by startDiscovery and cleared by destroy.
     */
    private LiteStationScanner scanner = null;

    @PersistenceContext
    EntityManager entityManager;

    @Autowired(required = true)
    private DeviceStatsCache statsCache;

    @Autowired(required = true)
    private SystemSettings systemSettings;

    /**
     * A new listener is attached to the operations the discovery service already lists and is also
     * remembered for operations scheduled later.
     */
    @Override
    public void addProgressListener(DeviceOperationProgressListener progressListener) {
        for ( DeviceOperation op : ServiceRegistry.getDeviceDiscoveryService().getOperations() ) {
            op.addProgressListener(progressListener);
        }
        progressListeners.add(progressListener);
    }

    /**
     * Scan job with two modes. With an address list it probes each address twice, half a second
     * apart, and counts progress; without one it flushes scanner packets repeatCount times,
     * sleeping intervalMillis after each. An exception ends the run early, and the status becomes
     * COMPLETED either way.
     */
    public class DeviceDiscoveryTask implements Job {

        int         repeatCount    = 2;

        long        intervalMillis = 5000;

        /**
         * Checked only before each address, so a cancel takes effect before the next probe, not
         * during one.
         */
        boolean     cancelled      = false;

        TaskStatus  status         = TaskStatus.PENDING;

        List<String> ipAddresses;

        /**
         * Raised before an address is probed, so it includes the address in progress.
         */
        int         scannedCount = 0;

        public int getProgress() {
            if ( ipAddresses != null && !ipAddresses.isEmpty() ) {
                // Integer percentage of addresses started: 3 of 8 gives 300 / 8 = 37. It reaches
                // 100 when the last address begins, and stays 0 in packet-flush mode.
                return (scannedCount * 100) / ipAddresses.size();
            }
            return 0;
        }

        private void cancel() {
            this.cancelled = true;
        }

        DeviceDiscoveryTask(int repeatCount, long intervalMillis, List<String> ipAddresses) {
            super();
            this.repeatCount = repeatCount;
            this.intervalMillis = intervalMillis;
            this.ipAddresses = ipAddresses;
        }

        @Override
        public void run() {
            try {
                if (ipAddresses != null) {
                    for (String address : ipAddresses) {
                        if ( cancelled ) {
                            break;
                        }
                        scannedCount++;
                        // A failed host lookup or probe jumps to the catch below and skips all
                        // remaining addresses.
                        scanner.probeAddress(InetAddress.getByName(address));
                        Thread.sleep(500);
                        scanner.probeAddress(InetAddress.getByName(address));
                    }
                } else {
                    // Background mode only flushes received packets repeatCount times, pausing
                    // after each flush.
                    for (int i = 0; i < repeatCount; i++) {
                        scanner.flushPackets();
                        Thread.sleep(intervalMillis);
                    }
                }
            } catch (Exception e) {
                log.error(MessageStrings.get(""), e);
            }
            // Set after the catch, so a run that failed also reports COMPLETED.
            this.status = TaskStatus.COMPLETED;
        }

        @Override
        public TaskStatus getStatus() {
            return status;
        }

        @Override
        public ConcurrencyMode getConcurrencyMode() {
            return ConcurrencyMode.UNBOUNDED;
        }

    }

    /**
     * Builds the same discovery listener as the other constructor but leaves jobScheduler,
     * eventRecorder and pingWatchdog null.
     */
    protected DeviceManagerImpl() {
        this.discoveryListener = new DeviceDiscoveryListener() {
            @Override
            public void onDeviceDiscovered(LiteStationDevice device) {
                // Discoveries after destroy has cleared the scanner are ignored; an error while
                // storing a device is logged rather than passed to the caller.
                if ( scanner != null ) {
                    try {
                        ServiceRegistry.getDeviceDiscoveryService().storeDiscoveredDevice(
                                device,
                                device.getNetAddresses()
                        );
                    } catch ( Throwable t ) {
                        log.error( MessageStrings.get("") + device, t);
                    }
                }
            }
        };
    }

    /**
     * The discovery listener matches the no-argument constructor's; the three services are stored
     * for later use.
     */
    public DeviceManagerImpl(JobManager jobScheduler, EventLogService eventRecorder, PingService pingWatchdog) {
        this.discoveryListener = new DeviceDiscoveryListener() {
            @Override
            public void onDeviceDiscovered(LiteStationDevice device) {
                if ( scanner != null ) {
                    try {
                        ServiceRegistry.getDeviceDiscoveryService().storeDiscoveredDevice(
                                device,
                                device.getNetAddresses()
                        );
                    } catch ( Throwable t ) {
                        log.error( MessageStrings.get("") + device, t);
                    }
                }
            }
        };
        this.jobScheduler = jobScheduler;
        this.eventRecorder = eventRecorder;
        this.pingWatchdog = pingWatchdog;
    }

    @Override
    @Transactional
    public void upgradeDevices(List<Device> devices, FirmwareFileInfo firmware) throws Exception {
        // The image bytes are read once and shared by every device's task.
        final byte[] image = firmware.getFirmwareFile().getData();

        // One GroupContext, sized by the device count, is shared by every task from this call;
        // each task's listener reports to it when that task completes or fails.
        final GroupContext taskGroup = new GroupContext(devices.size());
        taskGroup.tasks = new ArrayList<>(devices.size());
        boolean scheduled = false;
        try {
            for (Device device : devices) {
                final SshFirmwareUpgradeTask task = jobScheduler.getBean(SshFirmwareUpgradeTask.class);
                task.setDevice(device);
                task.setFirmwareImage(image);
                task.setFirmwareName(firmware.getVersion());
                task.setGroupContext(taskGroup);

                // On completion a device that is still managed is reconnected before the group is
                // told; on failure the group is released first. Other statuses are ignored.
                DeviceOperationProgressListener progressListener = new DeviceOperationProgressListener() {
                    @Override
                    public void onChange(DeviceOperation operation) {
                        if (operation.getStatus() == TaskStatus.COMPLETED) {
                            final Device device = operation.getDevice();
                            if (device.getMcStatus().isManaged()) {
                                connectDevice(device);
                            }
                            taskGroup.onTaskFinished();
                        } else if (operation.getStatus() == TaskStatus.FAILED) {
                            taskGroup.release();
                            taskGroup.onTaskFinished();
                        }
                    }
                };
                task.addProgressListener(progressListener);

                // scheduleOperation may throw, for example when the device has no IP address or a
                // job with its name is already held.
                taskGroup.tasks.add(scheduleOperation(task));

                String msg = String.format(MessageStrings.get(""),
                        firmware.getVersion());
                eventRecorder.recordEvent(EventType.DEVICE_FIRMWARE_UPGRADE_SCHEDULED, msg, device);
            }
            scheduled = true;
        } finally {
            // If any device fails to schedule, a warning is logged and the whole group context is
            // cancelled while the exception still propagates to the caller.
            if ( ! scheduled ) {
                log.warn( MessageStrings.get("") );
                taskGroup.cancel();
            }
        }
    }

    @Override
    public boolean isScanRunning() {
        // Only address-list scans count; the background flush job has a null list and is ignored.
        List<DeviceDiscoveryTask> discoveryTasks = jobScheduler.getJobsOfType(DeviceDiscoveryTask.class);
        for (DeviceDiscoveryTask deviceDiscoveryTask : discoveryTasks) {
            if ( deviceDiscoveryTask.ipAddresses != null && !deviceDiscoveryTask.ipAddresses.isEmpty() ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getScanCompletionPercentage() {
        // Reports the first address-list scan found, or 0 when none is running.
        List<DeviceDiscoveryTask> discoveryTasks = jobScheduler.getJobsOfType(DeviceDiscoveryTask.class);
        for (DeviceDiscoveryTask deviceDiscoveryTask : discoveryTasks) {
            if ( deviceDiscoveryTask.ipAddresses != null && !deviceDiscoveryTask.ipAddresses.isEmpty() ) {
                return deviceDiscoveryTask.getProgress();
            }
        }
        return 0;
    }

    @Override
    public void cancelScan() {
        List<DeviceDiscoveryTask> discoveryTasks = jobScheduler.getJobsOfType(DeviceDiscoveryTask.class);
        // Only address-list scans are flagged; each stops before its next address.
        for (DeviceDiscoveryTask deviceDiscoveryTask : discoveryTasks) {
            if ( deviceDiscoveryTask.ipAddresses != null && !deviceDiscoveryTask.ipAddresses.isEmpty() ) {
                deviceDiscoveryTask.cancel();
            }
        }
    }

    @Override
    public void startScan(List<String> addresses) {
        // The repeat count and interval only take effect when addresses is null; a single address
        // is probed at once without a job.
        startDiscovery(3, 5000L, addresses);
    }

    /**
     * Probes a single address directly, otherwise schedules a discovery job.
     */
    private synchronized void startDiscovery(int repeatCount, long intervalMillis, List<String> ipAddresses) {
        // Synchronized, so concurrent callers create the scanner and register the listener only
        // once.
        if (scanner == null) {
            scanner = createScanner();
            scanner.addListener(discoveryListener);
        }
        // A single address skips the job manager, so isScanRunning never sees it and a failure is
        // only logged.
        if ( ipAddresses != null && ipAddresses.size() == 1) {
            try {
                scanner.probeAddress(InetAddress.getByName(ipAddresses.get(0)));
            } catch ( Exception x) {
                log.error( MessageStrings.get("") + ipAddresses.get(0), x );
            }
            return;
        }
        try {
            // The name is the task class name plus a suffix chosen by whether addresses were
            // given; when addJob rejects it as a duplicate, the request is dropped with a debug
            // message.
            String jobName = DeviceDiscoveryTask.class.getName() + (ipAddresses != null && ipAddresses.size() > 0 ? MessageStrings.get("") : MessageStrings.get(""));
            jobScheduler.addJob(jobName, new DeviceDiscoveryTask(repeatCount, intervalMillis, ipAddresses));
        } catch (DuplicateJobInstanceException x) {
            log.debug( MessageStrings.get("") );
        }
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Only a change to the heartbeat interval is handled; it triggers the same reconnect pass
        // as leaving maintenance mode.
        if (event instanceof ConfigPropertyChangeEvent) {
            ConfigPropertyChangeEvent configPropertyChangeEvent = (ConfigPropertyChangeEvent) event;
            if ( configPropertyChangeEvent.property == ConfigPropertyName.deviceHeartbeatIntervalSeconds ) {
                log.info( MessageStrings.get("") );
                setMaintenanceMode(false);
            }
        }
        return;
    }

    /*
     * @see
     * org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        // The listener is removed before the scanner stops, and the field is nulled so late
        // callbacks are dropped and the next startDiscovery creates a new scanner.
        if ( scanner != null ) {
            scanner.removeListener(discoveryListener);
            scanner.stop();
            scanner = null;
        }
    }

    /**
     * The scanner comes from the discovery service registry and runs on a daemon thread only if
     * start() returns true; it is returned either way, and any exception is wrapped in a
     * RuntimeException.
     */
    private static LiteStationScanner createScanner() {
        try {
            final LiteStationScanner scanner = (LiteStationScanner)DiscoveryService.getInstance( LiteStationScanner.class );
            if ( scanner.start() ) {
                final Thread socketListenerThread = new Thread( scanner, scanner.getName() );
                socketListenerThread.setDaemon(true);
                socketListenerThread.start();
            }
            return scanner;
        } catch (Exception e) {
            throw new RuntimeException(MessageStrings.get(""), e);
        }
    }

    @Override
    @Transactional
    public void checkDevices() {
        // When monitoring is off, nothing runs at all, including background scans and pings.
        if ( ! systemSettings.isDeviceMonitoringEnabled() ) {
            return;
        }

        // This list drives the loop below; the ping watchdog gets its own fresh query.
        List<Device> managedDevices = Device.findManagedDevices(entityManager);

        if ( systemSettings.isDeviceDiscoveryBackgroundScan() ) {
            // Null addresses mean a packet-flush job with one repeat and no pause.
            startDiscovery(1, 0, null);
        }

        if ( pingWatchdog != null && systemSettings.isPingWatchDogEnabled() ) {
            pingWatchdog.pingDevices(Device.findManagedDevices(entityManager));
        }

        final long currentTime = System.currentTimeMillis();

        // Both settings are in seconds; timeout is how long a device may go without stats before
        // it is marked as in error.
        long timeout = systemSettings.getDeviceHeartbeatTimeoutSeconds() * 1000;
        final long reconnectInterval = systemSettings.getDeviceHeartbeatIntervalSeconds() * 1000;

        // When the heartbeat interval exceeds the timeout, the timeout becomes three intervals;
        // interval 60 s and timeout 30 s give 180 s.
        if ( reconnectInterval > timeout ) {
            log.info( MessageStrings.get("") );
            timeout = 3 * reconnectInterval;
        }

        for ( Device d : managedDevices ) {
            // Falls back to the last connect time when the cache holds no stats time for the
            // device.
            Date lastStatsTime = statsCache.getLastStatsTime(d);
            if ( lastStatsTime == null ) {
                lastStatsTime = d.getLastConnectTime();
            }

            if ( lastStatsTime != null ) {
                // not reporting stats for some time
                if ((lastStatsTime.getTime() + timeout) > currentTime) {
                    // A device heard from within the timeout is skipped entirely, with no
                    // reconnect attempt.
                    continue;
                } else {
                    // The ERROR transition and its event happen only once; a device already in
                    // error goes straight on to the reconnect check below.
                    if ( MCStatus.ERROR != d.getMcStatus() ) {
                        for (DeviceOperation op : getOperations()) {
                            if ( ! op.getDevice().equals(d)) {
                                continue;
                            }
                        }

                        // The tracker records the status change, cached stats are dropped,
                        // listeners are notified and a transition entry gives the timeout in
                        // seconds.
                        DeviceChangeTracker deviceChangeTracker = new DeviceChangeTracker(d);
                        deviceChangeTracker.updateMcStatus(MCStatus.ERROR);
                        statsCache.clearStats(d);
                        eventRecorder.notifyDeviceUpdate(deviceChangeTracker);
                        String msg =  String.format( MessageStrings.get(""), ((timeout / 1000)));
                        eventRecorder.recordEvent(EventType.DEVICE_ERROR_STATE_TRANSITION,
                           msg,
                           d
                        );
                        log.debug(String.format(MessageStrings.get(""), d, msg));
                    }
                }
            }

            // A device with neither a stats time nor a connect time is treated as last seen now,
            // so its cycle count is 0.
            if (lastStatsTime == null) {
             // this device has no state
                log.error( String.format(MessageStrings.get(""), d) );
                lastStatsTime = new Date(currentTime);
            }
            // Number of whole heartbeat intervals since the device was last seen.
            long cycleCount = (currentTime - lastStatsTime.getTime()) / reconnectInterval;

            // check if reset is required based on reconnect time
            if (d.getLastConnectTime() != null) {
                // Capped at 20 to bound the shift; the wait after the last connect doubles for
                // each missed interval, starting at one minute. Three missed intervals give 2^3 ×
                // 60000 = 480000 ms, so there is no reconnect until 8 minutes after the last
                // connect.
                cycleCount = cycleCount > 20 ? 20 : cycleCount;
                long timeDiff = ((1L << cycleCount) * 60000L); // increase delay
                if (d.getLastConnectTime().getTime() + timeDiff > currentTime) {
                    // Still inside the back-off window, so the device is left alone this round.
                    continue;
                }
            }

            log.debug( String.format(MessageStrings.get(""), d, (timeout / 1000)));

            // reconnectDevice applies its own attempt-count back-off on top of this one and may
            // still return without scheduling anything.
            reconnectDevice(d);
        }
    }

    @Override
    @Transactional
    public void hideDevice(Device device) {
        // The device is marked DELETED and its stats dropped, but the row stays, so
        // storeDiscoveredDevice can turn it back into DISCOVERED.
        DeviceChangeTracker deviceChangeTracker = new DeviceChangeTracker(device);
        deviceChangeTracker.updateMcStatus(MCStatus.DELETED);
        statsCache.clearStats(device);
        eventRecorder.notifyDeviceUpdate(deviceChangeTracker);
        entityManager.flush();
    }

    @Override
    @Transactional
    public void updateWlanClients() {
        // Only MANAGED devices whose WLAN mode equals one configured string are queried; each
        // one's client list is fetched through a remote content proxy.
        List<Device> devices = Device.findDevicesByStatus(entityManager, MCStatus.MANAGED);
        for (Device device : devices) {
            if ( ! MessageStrings.get("").equals(device.getWlanOpMode()) ) {
                continue;
            }
            try {
                ContentSource contentProxy = remoteProxyFactory.createProxy(device);

                byte[] stationData = contentProxy.getContent();
                ArrayList<WlanClientInfo> wList = new ArrayList<WlanClientInfo>();

                // The bytes are decoded with the platform default charset and read line by line.
                BufferedReader wlanStaReader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream(stationData) ) );
                String wlanStr = wlanStaReader.readLine();

                while (wlanStr != null) {
                    int macStrEndIdx = wlanStr.indexOf( MessageStrings.get("") );

                    // A line yields a client only if the separator occurs after its first
                    // character and the line lacks the skipped prefix; the text before the
                    // separator becomes the MAC.
                    if ( (macStrEndIdx > 0) && ( !wlanStr.startsWith( MessageStrings.get("") )) ){
                        WlanClientInfo station = new WlanClientInfo();
                        station.mac = wlanStr.substring(0, macStrEndIdx);
                        wList.add(station);
                    }
                    wlanStr = wlanStaReader.readLine();
                }
                // Keyed by the access point's hardware address; a failure for one device is
                // logged, leaves its earlier entry alone, and the loop continues.
                statsCache.clientStore.setClients( device.getHwaddr(), wList);
            } catch (Exception x) {
                log.error( MessageStrings.get("") + device, x );
            }
        }
        // The store is saved once after all devices, even if some of them failed.
        statsCache.clientStore.save();
    }

    /**
     * Counts a connect attempt and schedules a connect operation for the device.
     * @param device the device to connect to
     * @return the scheduled operation
     */
    @Override
    @Transactional
    public DeviceOperation connectDevice(Device device) {
        // The counter drives reconnectDevice's back-off and retry limit and is raised before
        // scheduling is tried.
        device.setConnectAttemptCount(device.getConnectAttemptCount() + 1);

        DeviceConnection op = newDeviceTask(device, OperationMode.CONNECT);
        op.setUsername("");

        return scheduleOperation(op);
    }

    @Override
    @Transactional
    public DeviceOperation reboot(Device device) {

        DeviceConnection op = newDeviceTask(device, OperationMode.REBOOT);
        op.setUsername("");

        return scheduleOperation(op);
    }

    @Override
    @Transactional
    public DeviceOperation unmanageDevice(Device device) throws Exception {
        // The device returns to DISCOVERED and its stats and auth key are cleared and flushed
        // before the REMOVE operation is scheduled.
        DeviceChangeTracker deviceChangeTracker = new DeviceChangeTracker(device);
        deviceChangeTracker.updateMcStatus(MCStatus.DISCOVERED);
        statsCache.clearStats(device);
        eventRecorder.notifyDeviceUpdate(deviceChangeTracker);
        device.setAuthKey(null);
        entityManager.flush();

        DeviceConnection op = newDeviceTask(device, OperationMode.REMOVE);
        op.setUsername("");

        return scheduleOperation(op);
    }

    @Override
    public Map<Device, List<Device>> getClientsByAccessPoint(List<Device> deviceFilter) {
        // Only listed devices can appear, both as access points and as clients; client MACs not in
        // the list are dropped, and devices sharing a hardware address collapse to the last one
        // listed.
        Map<String, Device> deviceMap = new HashMap<String, Device>(deviceFilter.size());
        for (Device device : deviceFilter) {
            deviceMap.put(device.getHwaddr(), device);
        }

        Map<String, Set<String>> clientsPerAp = statsCache.clientStore.getClientsByAp();

        Map<Device, List<Device>> map = new HashMap<Device, List<Device>>(deviceMap.size());

        for( Device ap : deviceFilter ) {
            Set<String> clients = clientsPerAp.get(ap.getHwaddr());
            List<Device> clientList = new ArrayList<Device>();
            if ( clients != null ) {
                for ( String client : clients ) {
                    Device clientDevice = deviceMap.get(client);
                    if ( clientDevice != null ) {
                        clientList.add(clientDevice);
                    }
                }
            }
            // Every listed device gets an entry, which is empty when no clients are known.
            map.put(ap, clientList);
        }

        return map;
    }

    @Override
    public List<DeviceOperation> getOperations() {
        return jobScheduler.getJobsOfType(DeviceOperation.class);
    }

    @Override
    @Transactional
    public DeviceSummary getSummary() {
        // DELETED devices are left out of every count; ERROR counts as both adopted and error, and
        // any other status counts only toward the total. DISCOVERED, MANAGED, ERROR and DELETED
        // give a total of 3, 1 discovered, 2 adopted and 1 error.
        final DeviceSummary rv = new DeviceSummary();

        final List<Device> allDevices = Device.findAllDevices(entityManager);
        for ( final Device d : allDevices ) {
            MCStatus mcStatus = d.getMcStatus();
            if ( mcStatus == MCStatus.DELETED ) {
                continue;
            }

            if ( mcStatus == MCStatus.DISCOVERED ) {
                rv.discoveredCount++;
            } else if ( mcStatus == MCStatus.MANAGED || mcStatus == MCStatus.ERROR ) {
                rv.adoptedCount++;

                if ( mcStatus == MCStatus.ERROR ) {
                    rv.errorCount++;
                }
            }
            rv.deviceCount++;
        }
        return rv;
    }

    /**
     * Schedules a reconnect for the device once its back-off delay has passed and moves it to the
     * error state when the retry limit is reached.
     */
    @Override
    @Transactional
    public void reconnectDevice(Device d) {
        final long currentTime = System.currentTimeMillis();

        final long    millisInMinute = 1000 * 60;
        final int     retryCount     = 5;

        // A device never connected gets now as its last connect time, so any recorded attempts
        // start their back-off from this moment.
        if (d.getLastConnectTime() == null) {
            log.error(String.format(MessageStrings.get(""), d));
            d.setLastConnectTime(new Date());
        }

        if ( d.getLastConnectTime() != null )  {
            if ( d.getConnectAttemptCount() > 0 ) {
                // check if we already have connect delay
                int cycleCount = d.getConnectAttemptCount() > 30 ? 30 : d.getConnectAttemptCount();
                // The delay is 2^attempts minutes after the last connect, with attempts capped at
                // 30; 3 attempts give 8 minutes, so any call before lastConnect plus 480000 ms
                // returns without connecting.
                long timeDiff = (1L << cycleCount) * millisInMinute; // increase delay per retry
                Date validConnectDate = new Date(d.getLastConnectTime().getTime() + timeDiff);
                if ( validConnectDate.before(d.getLastConnectTime()) ) {
                    // overflow happened due to long retry count
                    return;
                }
                if ( validConnectDate.getTime() > currentTime ) {
                    log.debug( String.format(MessageStrings.get(""), d, validConnectDate));
                    return;
                }
            }
        }

        // in case of retry == retryCount
        // set device to error state
        if ( d.getConnectAttemptCount() == retryCount ) {
            // Runs only when the count is exactly 5; the connect below is scheduled in either
            // case.
            DeviceChangeTracker deviceChangeTracker = new DeviceChangeTracker(d);
            deviceChangeTracker.updateMcStatus(MCStatus.ERROR);
            eventRecorder.notifyDeviceUpdate(deviceChangeTracker);
            String msg = String.format( MessageStrings.get(""), d.getConnectAttemptCount());
            eventRecorder.recordEvent(EventType.DEVICE_ERROR_STATE_TRANSITION,
                    msg,
                    d
            );
            log.error( String.format(MessageStrings.get(""), d, msg) );
        }

        try {
            // connectDevice raises the attempt count again, so the next back-off is longer; a name
            // clash with a held job only logs a warning.
            connectDevice(d);
        } catch ( DuplicateJobInstanceException x ) {
            log.warn( String.format(MessageStrings.get(""), d, x.getMessage()) );
        }
    }

    @Override
    @Transactional
    public void setMaintenanceMode(boolean maintenanceMode) {
        // enable scheduling for existing managed devices
        List<Device> managedDevices = Device.findManagedDevices(entityManager);
        List<DeviceOperation> operations = getOperations();

        // In maintenance mode MANAGED devices are left alone, but ERROR devices are still
        // connected directly, without reconnectDevice's back-off.
        for (Device device : managedDevices) {
            for (DeviceOperation op : operations) {
                if ( ! device.equals(op.getDevice())) {
                    continue;
                }
            }
            if ( MCStatus.MANAGED == device.getMcStatus() ) {
                if ( ! maintenanceMode ) {
                    reconnectDevice(device);
                }
            } else if (MCStatus.ERROR == device.getMcStatus()) {
                try {
                    connectDevice(device);
                } catch ( DuplicateJobInstanceException x ) {
                    log.warn( String.format(MessageStrings.get(""), device, x.getMessage()) );
                }
            }
        }
    }

    @Override
    @Transactional
    public void applyChanges(DeviceChangeTracker deviceChanges, String name, String firstPropertyValue, String secondPropertyValue) {
        // The name fills a missing or blank description and always replaces the hostname; the two
        // values go to properties looked up by name through the tracker.
        Device device = deviceChanges.getDevice();
        if ( device.getDescription() == null || device.getDescription().trim().isEmpty() ) {
            device.setDescription(name);
        }
        device.setHostname(name);
        deviceChanges.setAttribute(DeviceProperty.findByName(entityManager, ""), firstPropertyValue);
        deviceChanges.setAttribute(DeviceProperty.findByName(entityManager, ""), secondPropertyValue);
        // Any status that counts as managed but is not MANAGED itself is set back to MANAGED and
        // logged as a state transition.
        if ( device.getMcStatus().isManaged() && device.getMcStatus() != MCStatus.MANAGED ) {
            deviceChanges.updateMcStatus(MCStatus.MANAGED);
            String msg = String.format(MessageStrings.get(""));
            eventRecorder.recordEvent(EventType.DEVICE_ERROR_STATE_TRANSITION, msg, device);
        }
        entityManager.persist(device);
        entityManager.flush();
    }

    @Override
    @Transactional
    public void setLocation(Device device, Double latitude, Double longitude) {
        // Nothing changes unless both coordinates are given; each one is set only when it differs
        // from the stored value.
        if ( latitude != null && longitude != null ) {
            if ( ! latitude.equals(device.getLatitude()) ) {
                device.setLatitude(latitude);
            }

            if ( ! longitude.equals(device.getLongitude()) ) {
                device.setLongitude(longitude);
            }
        }
    }

    @Override
    @Transactional
    public DeviceOperation upgradeDevice(Device device, FirmwareFileInfo firmware, String username, String password) throws Exception {
        // A SETUP connection with the given credentials is wrapped in a FirmwareUpgradeTask, and
        // the wrapper is what gets scheduled and returned.
        DeviceConnection task = newDeviceTask(device, OperationMode.SETUP);
        task.setUsername(username);
        task.setPassword(password);

        DeviceOperationJob t = new FirmwareUpgradeTask(task, firmware);

        scheduleOperation(t);

        // Recorded after scheduling, so a scheduling failure leaves no entry.
        eventRecorder.recordEvent(EventType.DEVICE_PROVISIONING_SCHEDULED, MessageStrings.get(""), device);

        return t;
    }

    @Override
    @Transactional
    public DeviceOperation provisionDevice(Device device, String username, String password) throws Exception {
        DeviceConnection task = newDeviceTask(device, OperationMode.SETUP);
        task.setUsername(username);
        task.setPassword(password);

        // Recorded before scheduling, so the entry exists even if scheduling throws.
        eventRecorder.recordEvent(EventType.DEVICE_PROVISIONING_SCHEDULED, MessageStrings.get(""), device);

        return scheduleOperation(task);
    }

    @Override
    @Transactional
    public void setAddress(Device device, InetAddress address) {
        String addressStr = address.getHostAddress();
        // Only a changed address is logged and stored; a device that counts as managed then gets a
        // connect at its new address.
        if ( device.getIpaddr() == null || ! device.getIpaddr().equals(addressStr) ) {

            // log only changes
            String msg = String.format(MessageStrings.get(""),
                    device.getIpaddr(), addressStr);

            ServiceRegistry.getEventLogService().recordEvent(
                    EventType.DEVICE_DISCOVERED,
                    msg,
                    device);

            // update device
            device.setIpaddr(addressStr);

            // and schedule job
            if ( device.getMcStatus().isManaged() ) {
                connectDevice(device);
            }
        }
    }

    /**
     * Stores a discovered device or updates the known device with the same hardware or IP address.
     */
    @Override
    @Transactional
    public synchronized void storeDiscoveredDevice(Device device, List<LiteStationDevice.NetAddress> netAddresses) {
        Device existing;
        List<Device> sameIpDevices;
        // The hardware address is tried first; only if it finds nothing are devices with the same
        // IP examined, and each unmanaged one without a valid MAC gets the new hardware address,
        // the last such one becoming the match.
        if ( (existing = Device.findDeviceByHwaddrOrNull(entityManager, device.getHwaddr())) == null
                && (sameIpDevices = Device.findDevicesByIpAddr(entityManager, device.getIpaddr())) != null ) {
            for (Device candidate : sameIpDevices) {
                if ( ! candidate.getMcStatus().isManaged() && ! BinaryUtils.isValidMac(candidate.getHwaddr()) ) {
                    existing = candidate;
                    candidate.setHwaddr(device.getHwaddr());
                }
            }
        }

        if ( existing == null ) {
            // A new device reporting an APIPA address is given its first listed network address
            // instead.
            if ( LiteStationDevice.isApipaAddress(device.getIpaddr()) && netAddresses != null && !netAddresses.isEmpty() ) {
                device.setIpaddr(netAddresses.get(0).getInetAddress().getHostAddress());
            }
            // Only a device with a hostname is persisted, but the discovery event and change
            // notification are sent either way.
            if ( device.getHostname() != null && !device.getHostname().equals("") ) {
                entityManager.persist(device);
            } else {
                log.error( MessageStrings.get("") + device );
            }
            eventRecorder.recordEvent(EventType.DEVICE_DISCOVERED,
                    String.format(MessageStrings.get(""), device.getHostname()), device);

            // The tracker is moved from DELETED to DISCOVERED and each property is recorded as
            // changed from null; a property that cannot be read is logged and skipped.
            DeviceChangeTracker deviceChangeTracker = new DeviceChangeTracker(device);
            deviceChangeTracker.updateMcStatus(MCStatus.DELETED);
            deviceChangeTracker.updateMcStatus(MCStatus.DISCOVERED);
            for (DeviceProperty property : DeviceProperty.findAll(entityManager)) {
                try {
                    deviceChangeTracker.recordChange(property, null, BeanUtils.getProperty(device, property.getName()));
                } catch ( Exception x ) {
                    log.warn( String.format(MessageStrings.get(""), property), x );
                }
            }
            eventRecorder.notifyDeviceUpdate(deviceChangeTracker);
        } else {
            DeviceChangeTracker deviceChangeTracker = new DeviceChangeTracker(existing);
            // A hidden device that is found again becomes DISCOVERED.
            if ( MCStatus.DELETED == existing.getMcStatus() ) {
                deviceChangeTracker.updateMcStatus(MCStatus.DISCOVERED);
            }
            // Hostname, product and address are taken from the report only while the device is not
            // MANAGED; an unchanged or APIPA address is ignored, and setAddress may reconnect the
            // device.
            if ( ! MCStatus.MANAGED.equals(existing.getMcStatus()) ) {
                existing.setHostname(device.getHostname());
                existing.setProduct(device.getProduct());
                if ( device.getIpaddr() != null && !device.getIpaddr().equals(existing.getIpaddr())
                        && !LiteStationDevice.isApipaAddress(device.getIpaddr()) ) {
                    try {
                        setAddress(existing, InetAddress.getByName(device.getIpaddr()));
                    } catch ( UnknownHostException x ) {
                        log.error( String.format(MessageStrings.get(""), device.getIpaddr(), existing), x );
                    }
                }
            }
            // The version is always updated, the ESSID only when the report has one.
            deviceChangeTracker.setAttribute(DeviceProperty.findByName(entityManager, ""), device.getVersion());
            if ( device.getEssid() != null ) {
                deviceChangeTracker.setAttribute(DeviceProperty.findByName(entityManager, ""), device.getEssid());
            }
            eventRecorder.notifyDeviceUpdate(deviceChangeTracker);
        }
        entityManager.flush();
    }

    /**
     * Returns the heartbeat job of the device, registering a new one when none is running.
     * @param device device
     * @return the heartbeat job
     */
    @Override
    public DeviceHeartbeatJob getHeartbeatJob(Device device) {
        // One heartbeat job per device id, found by its name.
        String jobName = DeviceHeartbeatJob.class.getName() + device.getId();

        Runnable existingJob = jobScheduler.getJob(jobName);
        if ( existingJob == null ) {
            DeviceHeartbeatJob job = new DeviceHeartbeatJob(device);
            // If another caller registered the same name in the meantime, the duplicate exception
            // is swallowed and that job is fetched; if the lookup still finds nothing, the local
            // instance is returned.
            try {
                jobScheduler.addJob(jobName, job);
            } catch ( DuplicateJobInstanceException x ) {
                // expected
            }
            existingJob = jobScheduler.getJob(jobName);
            if ( existingJob == null ) {
                existingJob = job;
            }
        }

        return (DeviceHeartbeatJob)existingJob;
    }

    /**
     * Finds the stored firmware images that match the requested device.
     * @param requested the requested device
     * @param current the current firmware version
     * @throws ParseException
     * @see DeviceManager
     */
    @Override
    public List<FirmwareFileInfo> findFirmware(String requested, String current) throws ParseException {
        final List<FirmwareFileInfo> all = FirmwareFileInfo.getAllFirmwareFileInfo(entityManager);

        final Map<DeviceFeatures, FirmwareFileInfo> map = new HashMap<DeviceFeatures, FirmwareFileInfo>();
        for (FirmwareFileInfo f : all) {
            // Each stored image's version is parsed into features that serve as map keys; an image
            // whose features equal an earlier one's replaces it.
            DeviceFeatures features = DeviceFeatures.parse(f.getVersion());
            // Images of other families pass whatever their flash type.
            if ( MessageStrings.get("").equals(features.getFamily()) ) {
                // matching devices use the 8M flash version only, the others never
                if ( requested.startsWith(MessageStrings.get("")) ) {
                    if ( f.getFlashType() != FlashType.TYPE_8M ) {
                        continue;
                    }
                } else if ( f.getFlashType() == FlashType.TYPE_8M ) {
                    continue;
                }
            }
            map.put(features, f);
        }
        DeviceFeatures def = DeviceFeatures.parse(current);

        // The features of the current version pick the matching keys for the requested device, and
        // results keep the order filter returns.
        List<DeviceFeatures> filter = def.filter(requested, map.keySet());

        List<FirmwareFileInfo> rv = new ArrayList<FirmwareFileInfo>();
        for (DeviceFeatures f : filter) {
            rv.add( map.get(f) );
        }

        return rv;
    }

    /**
     * Registers the progress listeners on the operation and adds it to the job scheduler.
     * @param t the operation to schedule
     * @return the scheduled operation
     */
    private DeviceOperation scheduleOperation(DeviceOperationJob t) {
        Device d = t.getDevice();

        // Both a device and an IP address are required; a missing one throws
        // IllegalArgumentException before anything is registered.
        if ( d == null ) {
            throw new IllegalArgumentException( MessageStrings.get("") );
        }

        if ( d.getIpaddr() == null ) {
            throw new IllegalArgumentException( MessageStrings.get("") + d );
        }

        // The name depends only on the hardware address, so all operations of one device share it,
        // and addJob may raise DuplicateJobInstanceException, which reconnectDevice and
        // setMaintenanceMode catch.
        String connectJobName =  DeviceConnection.class.getName() + MessageStrings.get("") + d.getHwaddr();

        // Listeners are attached before the job is added to the scheduler.
        for (DeviceOperationProgressListener progressListener : progressListeners) {
            t.addProgressListener(progressListener);
        }

        jobScheduler.addJob(connectJobName, t);

        return t;
    }

    /**
     * Creates a device task for the given mode.
     * @param device device
     * @param mode mode
     * @return the new task
     */
    private DeviceConnection newDeviceTask(Device device, OperationMode mode) {
        // The task comes from the job manager's bean lookup; its result is reset to null so no
        // earlier value is carried over.
        DeviceConnection task = jobScheduler.getBean(DeviceConnection.class);
        task.setMode(mode);
        task.setDevice(device);
        task.result = null;
        return task;
    }

}
