/*
 * Builds ContentSource proxies whose calls run on an SSH session to a device. createProxy wraps an
 * SshRemoteCommand for the device in a JDK dynamic proxy. On each call the handler reloads the
 * device, runs a one-off DeviceConnection in the calling thread, and inside its session callback
 * sets the command's session, invokes the real method and clears the session again. The result is
 * passed out through a one-element array, and a failed task becomes a RuntimeException carrying
 * the task message.
 */
package com.alvavia.service.device.firmware;

import com.jcraft.jsch.Session;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.MessageStrings;

public class RemoteProxyFactory {

    private class DeviceProxyJSchInvocationHandler implements InvocationHandler {

        private SshRemoteCommand target;

        private DeviceProxyJSchInvocationHandler(final SshRemoteCommand target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, final Method method,
                final Object[] args) throws Throwable {
            // For this one method, answer by identity of the proxy and the
            // first argument
            if (method.getName().equals(MessageStrings.get(""))) {
                return (proxy == args[0]) ? Boolean.TRUE : Boolean.FALSE;
            }

            DeviceConnection connection = ServiceRegistry.getContext().getBean(
                    DeviceConnection.class);
            // Reloads the device by id so the connection works on the current persisted state
            // rather than the instance given to createProxy.
            target.device = connection.entityManager.find(Device.class,
                    target.device.getId());

            // The one-element array lets the anonymous subclass hand the method's result back to
            // this frame.
            final Object[] results = new Object[1];

            DeviceConnection task = new DeviceConnection(connection.identity) {
                {
                    // Copies the bean's entity manager and settings into a fresh connection bound
                    // to the device, so each call gets its own connection object.
                    this.entityManager = connection.entityManager;
                    this.systemSettings = connection.systemSettings;
                    
                    username = "";
                    password = null;
                    
                    setDevice(target.device);
                }

                @Override
                protected void executeOnSession(Session session)
                        throws Exception {
                    target.session = session;
                    try {
                        results[0] = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Reflection wraps the method's exception; rethrowing with the cause's
                        // message lets the connection report the real failure text.
                        if (e.getCause() != null) {
                            throw new Exception(e.getCause().getMessage(), e
                                    .getCause());
                        }
                        throw e;
                    } finally {
                        // Clearing the session afterwards means the command holds a session only
                        // during a proxied call.
                        target.session = null;
                    }
                }
            };
            task.run();

            // A FAILED status becomes a RuntimeException with the task message appended; otherwise
            // the captured result is returned, which stays null if the session callback never ran.
            if (task.getStatus() == Job.TaskStatus.FAILED) {
                throw new RuntimeException(
                        MessageStrings.get("")
                                + task.getMessage());
            }
            // Returns the result of the invoked method
            return results[0];
        }
    }

    /**
     * @param device
     *            Device the command is run on
     * @return Proxy that runs each call in an SSH session to the device
     */
    public ContentSource createProxy(Device device) {
        SshRemoteCommand command = new SshRemoteCommand();
        command.device = device;

        return (ContentSource) Proxy.newProxyInstance(ContentSource.class
                .getClassLoader(), new Class[] { ContentSource.class },
                new DeviceProxyJSchInvocationHandler(command));
    }
}
