package com.alvavia.service.device.heartbeat;

/**
 * Takes the status messages (heartbeats) of managed devices into the state the server keeps.
 */
public interface HeartbeatHandler {

    /**
     * @return the management (JMX) view of the handler
     */
    Object createMBean();
}
