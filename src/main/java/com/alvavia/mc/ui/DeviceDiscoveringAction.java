/*
 * Seam component, scoped to the conversation and restricted to logged-in users, that starts device
 * discovery. startDiscovery fetches the discovery service, starts a scan, switches maintenance
 * mode on and posts a status message. Any exception is logged and shown as an error message that
 * includes the exception's own text.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name("deviceDiscover")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceDiscoveringAction
{
    @Logger
    private static Log log;

    @In
    private FacesMessages facesMessages;

    public DeviceDiscoveringAction()
    {
    }

    public boolean getDiscoveryEnabled()
    {
        // Returns a constant and checks no condition.
        return true;
    }

    public void startDiscovery()
    {
        DeviceManager discoveringService = ServiceRegistry.getDeviceDiscoveryService();
        try
        {
            // Maintenance mode is set only after the scan starts, so a failing startScan leaves it
            // unchanged and goes straight to the error path.
            discoveringService.startScan(null);
            discoveringService.setMaintenanceMode(true);
            facesMessages.add(MessageStrings.get(""), new Object[0]);
        }
        catch (Exception e)
        {
            log.error(MessageStrings.get(""), e, new Object[0]);
            facesMessages.add(StatusMessage.Severity.ERROR, String.format(MessageStrings.get(""), e.getMessage()), new Object[0]);
        }
    }
}
