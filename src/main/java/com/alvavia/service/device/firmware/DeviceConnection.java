package com.alvavia.service.device.firmware;

import com.jcraft.jsch.Session;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceChangeTracker;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.zip.CRC32;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

/**
 * Operation over an SSH session to a device: takes a device under management, connects to a
 * managed device, reboots it or takes it out of management, as its {@link OperationMode} says.
 * <p>
 * The server logs into a device it manages with the key pair of its {@link IdentitySource}; when
 * it takes a device under management it logs in with the user and password given by the user and
 * adds the public key of the server to the keys the device trusts.
 */
public class DeviceConnection extends SshSessionTask {

    /**
     * What a {@link DeviceConnection} does once connected.
     */
    public enum OperationMode {
        /** take the device under management */
        SETUP,
        /** connect to a managed device, marking it reachable */
        CONNECT,
        /** reboot the device */
        REBOOT,
        /** take the device out of management */
        REMOVE
    }

    private static LogProvider log = Logging.getLogProvider(DeviceConnection.class);

    /** shell command adding a public key (argument) to the keys of the login user */
    private static final String ADD_KEY_COMMAND = "mkdir -p ~/.ssh && chmod 700 ~/.ssh"
            + " && echo '%s' >> ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys";

    /** shell command removing the lines holding a public key (argument) from the keys of the login user */
    private static final String REMOVE_KEY_COMMAND = "if [ -f ~/.ssh/authorized_keys ]; then"
            + " grep -v -F '%s' ~/.ssh/authorized_keys > ~/.ssh/authorized_keys.new;"
            + " mv ~/.ssh/authorized_keys.new ~/.ssh/authorized_keys; fi";

    /** shell command rebooting the device */
    private static final String REBOOT_COMMAND = "reboot";

    private OperationMode mode = OperationMode.CONNECT;

    /** seconds a device waits before it reboots on request */
    private int rebootDelay = 10;

    /** output of the last command this connection ran on the device */
    public String result;

    public DeviceConnection(IdentitySource identity) {
        this.identity = identity;
    }

    public void setMode(OperationMode mode) {
        this.mode = mode;
    }

    /**
     * Sets the user this connection logs into the device as.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets the password of the user; without one the connection logs in with the key pair of the
     * server.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public int getRebootDelay() {
        return rebootDelay;
    }

    @Override
    public int getAttempts() {
        return getDevice().getConnectAttemptCount();
    }

    @Override
    public int getTotalSteps() {
        return 1;
    }

    @Override
    public String getLabel() {
        return mode.name();
    }

    @Override
    protected void executeOnSession(Session session) throws Exception {
        switch (mode) {
        case SETUP:
            runOrThrow(session, String.format(ADD_KEY_COMMAND, publicKeyText()));
            markReachable(true);
            break;
        case CONNECT:
            markReachable(false);
            break;
        case REBOOT:
            runOrThrow(session, REBOOT_COMMAND);
            break;
        case REMOVE:
            runOrThrow(session, String.format(REMOVE_KEY_COMMAND, publicKeyBody()));
            break;
        }
    }

    private void runOrThrow(Session session, String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exitStatus = runRemoteCommand(session, command, out, out);
        result = new String(out.toByteArray());
        if (exitStatus > 0) {
            throw new Exception(String.format("%s on %s: exit status %d, %s", mode, getDevice(), exitStatus, result));
        }
        log.debug(String.format("%s on %s: %s", mode, getDevice(), result));
    }

    /**
     * Records that the device answered: managed, connected now, no failed attempts.
     */
    private void markReachable(boolean setup) {
        Device device = entityManager.find(Device.class, getDevice().getId());
        DeviceChangeTracker changes = new DeviceChangeTracker(device);
        Device.MCStatus oldStatus = device.getMcStatus();
        changes.updateMcStatus(Device.MCStatus.MANAGED);
        device.setLastConnectTime(new Date());
        device.setConnectAttemptCount(0);
        if (setup) {
            device.setAuthKey(publicKeyId());
        }
        entityManager.flush();
        setDevice(device);
        ServiceRegistry.getEventLogService().notifyDeviceUpdate(changes);

        if (setup) {
            reportEvent(EventType.DEVICE_PROVISIONING_SUCCESS, String.format("%s is managed", device.getHostname()));
        } else if (oldStatus == Device.MCStatus.ERROR) {
            reportEvent(EventType.DEVICE_ERROR_STATE_TRANSITION, String.format("%s answers again", device.getHostname()));
        }
    }

    private String publicKeyText() {
        return new String(identity.publicKey).trim();
    }

    /** the key itself, without its type and comment */
    private String publicKeyBody() {
        String[] parts = publicKeyText().split("\\s+");
        return parts.length > 1 ? parts[1] : parts[0];
    }

    /** the id of the public key of the server, as the SSH session configuration holds it */
    private String publicKeyId() {
        CRC32 crc = new CRC32();
        crc.update(identity.publicKey);
        return Long.toString(crc.getValue());
    }
}
