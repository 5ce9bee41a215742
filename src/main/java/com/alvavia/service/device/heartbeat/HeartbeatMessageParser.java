package com.alvavia.service.device.heartbeat;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceChangeTracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads the status message of a device: text with one value a line, <code>name=value</code>.
 * Empty lines and lines starting with <code>#</code> are skipped. The value named
 * {@link #DEVICE_ID} is the hardware address of the device.
 */
public class HeartbeatMessageParser {

    /** name of the value holding the hardware address of the device */
    public static final String DEVICE_ID = "hwaddr";

    /**
     * @return the values of the message by name, in the order of the message
     */
    Map<String, String> read(byte[] message) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(message), "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
                continue;
            }
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return values;
    }

    /**
     * @return the hardware address the message gives for its device
     * @throws IllegalArgumentException
     *             if the message gives none
     */
    public String parseDeviceId(byte[] message) throws IOException {
        String id = read(message).get(DEVICE_ID);
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("no " + DEVICE_ID + " in the status message of the device");
        }
        return id;
    }

    /**
     * Applies the values of the message to the device of the tracker, recording the changes in it.
     * 
     * @param skippedNames
     *            names of values to leave out
     */
    public void parse(DeviceChangeTracker tracker, byte[] message, Set<String> skippedNames) throws IOException {
        Map<String, String> values = read(message);
        values.keySet().removeAll(skippedNames);
        ServiceRegistry.getDeviceAttributesService().applyOptions(tracker, values);
    }
}
