/*
 * Keeps an SSH status poll running against one managed device for as long as keepAlive keeps being
 * called. run wakes every few seconds until the timeout passes. Whenever the device is managed and
 * no device operation targets it, run opens a connection whose session is handed to
 * runHeartbeatLoop. That loop runs a status command, parses its output into a change tracker and
 * publishes it as a device update, stopping on timeout, on failure or when the device is no longer
 * managed. While the loop holds a session, getAdminUrl can push a random nonce to the device
 * through it and append it to the web UI address.
 */
package com.alvavia.service.device.firmware;

import com.veltavo.util.BinaryUtils;
import com.jcraft.jsch.Session;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceFeatures;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.heartbeat.HeartbeatMessageParser;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashSet;

import javax.persistence.EntityManager;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

/**
 * 
 * Job that polls a managed device over SSH and records its status until it times out.
 *
 */
public class DeviceHeartbeatJob implements Job {
    private static LogProvider log = Logging.getLogProvider(DeviceHeartbeatJob.class);

    private Device device;

    /**
     * Time of the last keepAlive, or of construction; volatile so a call from another thread is
     * seen by the polling loops.
     */
    private volatile long lastHeartbeat = System.currentTimeMillis();

    /**
     * With these values the job times out once more than 10 s pass since lastHeartbeat, so about
     * two 5 s polls without a keepAlive end it.
     */
    private long timeoutMillis = 10000;
    private long pollIntervalMillis = 5000;
    /**
     * Set while runHeartbeatLoop holds an SSH session and cleared in its finally block;
     * getAdminUrl reads it under the same lock.
     */
    private Session session;
 
    /**
     * Always IN_PROGRESS, so JobManager.addJob never sees this job as finished and rejects another
     * job under the same name while this one stays registered.
     */
    @Override
    public TaskStatus getStatus() {
        return TaskStatus.IN_PROGRESS;
    }

    /**
     * UNBOUNDED makes JobManager start this job on its unbounded executor, so a long-lived poll
     * does not take a slot from the configured executor.
     */
    @Override
    public ConcurrencyMode getConcurrencyMode() {
        return ConcurrencyMode.UNBOUNDED;
    }

    /**
     * Builds the address of the device web UI and, while an SSH session is open, appends a random
     * nonce that was first sent to the device.
     * 
     * @return the address of the device web UI
     * @throws Exception
     */
    public String getAdminUrl() throws Exception {
        //The TCP port for WebUI connections
        int port = ServiceRegistry.getSystemSettings().getDefaultDeviceHttpPort();
        String scheme = ServiceRegistry.getSystemSettings().isDeviceWebUiUsesHttps() ? unnamed.a.a("") : unnamed.a.a("");
        String webUiUrl = scheme + unnamed.a.a("") + device.getIpaddr() + unnamed.a.a("") + Integer.toString(port);

        StringBuilder url = new StringBuilder(webUiUrl);
        Session session;
        // Takes one snapshot of the session so the null check and the command below use the same
        // value even if the loop clears the field meanwhile.
        synchronized (this) {
            session = this.session;
        }

        DeviceFeatures features = DeviceFeatures.forVersion(this.device.getVersion());
        //Only for managed devices whose version supports it, and only while an SSH session is open
        if ((device.getMcStatus() == Device.MCStatus.MANAGED) && (features.supportsNonce()) && (session != null)) {
            byte nonceBytes[] = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            String nonce = BinaryUtils.bytesToHex(nonceBytes);
            String cmd = String.format(unnamed.a.a(""), nonce);

            // The nonce is appended only if the device accepted it with exit code 0; otherwise the
            // plain address is returned.
            if (0 == SshSessionTask.execCommand(session, cmd, System.out, System.err)) {
                url.append(unnamed.a.a("") + nonce);
                log.info(unnamed.a.a(""));
            } else {
                log.warn(unnamed.a.a(""));
            }
        }
        return url.toString();
    }

    @Override
    public void run() {
        // The device given to the constructor may belong to another persistence context, so it is
        // fetched again by id before refresh is used on it.
        DeviceConnection connection = ServiceRegistry.getContext().getBean(DeviceConnection.class);

        // Re-attach  the device to this EntityManager
        device = connection.entityManager.find(Device.class, device.getId());

        // Anonymous subclass that shares the bean's EntityManager and settings and routes the
        // opened session into runHeartbeatLoop.
        DeviceConnection heartbeatConnection = new DeviceConnection(connection.identity) {
            //SSH username and password
            {
                entityManager = connection.entityManager;
                systemSettings = connection.systemSettings;
                this.username = "";
                this.password = null;
                setDevice(DeviceHeartbeatJob.this.device);
            }

            @Override
            protected void executeOnSession(Session session) throws Exception {
                runHeartbeatLoop(session, entityManager);
            }
        };

        // Each pass re-reads the device; a heartbeat connection is started only when the device is
        // managed and no discovery-service operation is on it, so the poll does not compete with
        // another operation on the same device.
        while (!isTimedOut()) {
            //Refresh so we don't use a cached version of the Device object
            connection.entityManager.refresh(device);
            if (device.getMcStatus() == Device.MCStatus.MANAGED)
                if (!hasActiveJobForDevice()) {
                    heartbeatConnection.run();
                }
            try {
                Thread.sleep(pollIntervalMillis);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and ends the job without waiting for the timeout.
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    /**
     * Sleeps before each poll, so the first status command runs one interval after the session
     * opens.
     */
    private void runHeartbeatLoop(Session sshSession, EntityManager entityManager) {
        this.session = sshSession;
        try {
            while (!isTimedOut() ) {
                Thread.sleep(pollIntervalMillis);
                //Refresh so we don't use a cached version of the Device object
                entityManager.refresh(device);
                // Stops polling as soon as the device leaves the MANAGED state.
                if (device.getMcStatus() != Device.MCStatus.MANAGED) {
                    break;
                }
                DeviceChangeTracker deviceStatus = new DeviceChangeTracker(device);
                String cmd = unnamed.a.a("");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int exitCode;
                // Standard output and error go to one buffer; only a positive exit code is treated
                // as failure, and that output goes into the exception message.
                if ((exitCode = SshSessionTask.execCommand(sshSession, cmd, out, out)) > 0) {
                    throw new Exception(String.format(unnamed.a.a(""), cmd, exitCode, new String(out.toByteArray())));
                }
                // Parsed values are written into the tracker, which is then passed to the event
                // log service as a device update.
                new HeartbeatMessageParser().parse(deviceStatus, out.toByteArray(), new HashSet<>());
                ServiceRegistry.getEventLogService().notifyDeviceUpdate(deviceStatus);
            }
        }
        catch (Exception e) {
            // Any failure, including an interrupted sleep, ends the loop and is logged only at
            // debug level.
            log.debug(unnamed.a.a(""), e);
        }
        finally {
            log.info(unnamed.a.a("") + device);
            // Clearing the session under the lock stops getAdminUrl from sending nonces over a
            // session that is no longer in use.
            synchronized (this) {
                session = null;
            }
        }
    }

    /**
     * Pushes the timeout forward; a call at time T keeps both loops running until just after T +
     * 10000 ms.
     */
    public void keepAlive() {
        lastHeartbeat = System.currentTimeMillis();
    }

    public DeviceHeartbeatJob(Device device) {
        super();
        this.device = device;
    }

    /**
     * Uses equals against the device of every operation the discovery service reports, whatever
     * that operation's status.
     */
    private boolean hasActiveJobForDevice() {
        for (DeviceOperation next : ServiceRegistry.getDeviceDiscoveryService().getOperations()) {
            if (next.getDevice().equals(device)) {
                return true;
            }
        }
        return false;
    }

  /**
   * True once the current time is strictly past lastHeartbeat + timeoutMillis; with lastHeartbeat
   * 1000 and timeout 10000 it turns true only after 11000. Each call also logs the deadline and
   * the current time at info level.
   */
  private boolean isTimedOut() {
      long deadline = lastHeartbeat + timeoutMillis;
      log.info(unnamed.a.a("") + new Timestamp(deadline) + unnamed.a.a("") + new Timestamp(System.currentTimeMillis()));
      return (lastHeartbeat + timeoutMillis < System.currentTimeMillis());
  }
}
