package com.alvavia.service.device.heartbeat;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * Handles the status messages of devices, each in a transaction of its own.
 */
public class HeartbeatProcessor implements HeartbeatHandler {
    private final TransactionTemplate transactionTemplate;

    public HeartbeatProcessor(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public Object createMBean() {
        return this;
    }
}
