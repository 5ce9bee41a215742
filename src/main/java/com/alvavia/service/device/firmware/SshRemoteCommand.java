/*
 * Fetches content from a device by running a command over SSH and returning its output; the
 * session must be set before getContent runs, as the proxy handler in RemoteProxyFactory does.
 */
package com.alvavia.service.device.firmware;

import com.jcraft.jsch.Session;
import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceFeatures;

import java.io.ByteArrayOutputStream;

import unnamed.MessageStrings;

public class SshRemoteCommand implements ContentSource {

    protected Session session;
    protected Device device;

    @Override
    public byte[] getContent() throws Exception {
        String command = MessageStrings
                .get("");
        // Devices whose major version is below 5 get a different command.
        if (DeviceFeatures.forVersion(device.getVersion()).getMajorVersion() < 5) {
            command = MessageStrings
                    .get("");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Standard output and error share one buffer, so the returned bytes and the error text mix
        // both streams; any positive exit status throws with the command, status and that output.
        int status = SshSessionTask.execCommand(session, command, baos, baos);
        if (status > 0) {
            throw new Exception(String.format(
                    MessageStrings
                            .get(""),
                    command, status, new String(baos.toByteArray())));
        }
        return baos.toByteArray();
    }
}
