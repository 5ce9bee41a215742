/*
 * Conversation-scoped action for adding devices, either by scanning address ranges or by entering
 * a single device. scanRange parses ipRange line by line and splits each line into tokens. Tokens
 * matching either subnet pattern are expanded through SubnetUtils; other tokens are kept as single
 * addresses. The resulting list goes to the discovery service. initNewDevice opens the dialog with
 * an empty device in a nested conversation, save stores it and scans its address, and cancel ends
 * the conversation. The scan-state getters poll the discovery service on each call.
 */
package com.alvavia.mc.ui;

import com.veltavo.util.BinaryUtils;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceManager;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.commons.net.util.SubnetUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;

import unnamed.MessageStrings;

@Name("deviceAddAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceAddAction {

    private String ipRange;

    private boolean dialogActive = false;

    private LiteStationDevice newDevice;

    @In
    private FacesMessages facesMessages;

    /**
     * The scan state the page last saw; isPollScanStateChange compares it with the live state.
     */
    private boolean lastScanInProgress = false;
    private static final String IPv4_ADDRESS_REGEXP = "";
    
    
    public boolean isRangeScanInProgress() {
        return ServiceRegistry.getDeviceDiscoveryService().isScanRunning();
    }

    /**
     * Any token that fails to parse aborts the whole call with an error naming that token, and
     * nothing is scanned.
     */
    public String scanRange() throws IOException {
        List<String> scanAddresses = new ArrayList<String>();

        LineNumberReader in = new LineNumberReader(
                new StringReader(ipRange));
        String line;

        while ((line = in.readLine()) != null) {
            String[] tokens = line.split(MessageStrings.get(""));
            for (String token : tokens) {
                token=token.trim();
                if (token.length() > 0) {
                    // The first pattern goes to the single-argument SubnetUtils constructor, which
                    // takes CIDR notation; getAllAddresses yields the usable hosts, so a /30 block
                    // gives two addresses.
                    if(token.matches(MessageStrings.get(""))){
                        try{
                            scanAddresses.addAll(Arrays.asList(new SubnetUtils(token).getInfo().getAllAddresses()));
                        }
                        catch(Exception e){
                            facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), token);
                            return null;
                        }
                    }else if(token.matches(MessageStrings.get(""))){
                        try{
                            // The second form holds an address and a mask joined by a separator;
                            // the two parts feed the address-and-netmask constructor.
                            String[] splitedToken = token.split(MessageStrings.get(""));
                            scanAddresses.addAll(Arrays.asList(new SubnetUtils(splitedToken[0],splitedToken[1]).getInfo().getAllAddresses()));
                        }catch(Exception e){
                            facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), token);
                            return null;
                        }
                    }
                    else{
                        // Any other token is passed on unchanged as a single host and is not
                        // validated here.
                        scanAddresses.add(token);
                    }
                }
            }
        }

        // A failure to start the scan is swallowed, and the navigation outcome is still returned.
        try{
            ServiceRegistry.getDeviceDiscoveryService().startScan(scanAddresses);
        }catch(Exception e){
            // errors are ignored
        }

        return MessageStrings.get("");
    }

    public void save() {
        // A null or matching-placeholder MAC gets a random one; any other value is upper-cased for
        // a uniform form.
        if (newDevice.getHwaddr() == null || MessageStrings.get("").equals(newDevice.getHwaddr())) {
            // no MAC given: assign a random one
            newDevice.setHwaddr(BinaryUtils.formatMac(BinaryUtils.generateRandomMac()));
        } else {
            newDevice.setHwaddr(newDevice.getHwaddr().toUpperCase());
        }

        ServiceRegistry.getDeviceDiscoveryService().storeDiscoveredDevice(newDevice, null);

        facesMessages.add(MessageStrings.get("")+newDevice.getIpaddr()+MessageStrings.get(""));

        DeviceManager discoveryService = ServiceRegistry.getDeviceDiscoveryService();
        try{
            // Scans the new device's address straight away.
            discoveryService.startScan(Collections.singletonList(newDevice.getIpaddr()));
        }catch(Exception e){
            // errors are ignored
        }

        // Resets the form to a fresh device with the dialog still open, ready for another entry.
        initNewDevice();
    }

    public boolean isDialogActive() {
        return dialogActive;
    }

    public int getScanCompletionPercentage() {
        return ServiceRegistry.getDeviceDiscoveryService().getScanCompletionPercentage();
    }

    @Begin(nested = true)
    public String initNewDevice() {
        // Clears pending faces messages before the dialog opens.
        FacesMessages.instance().clear();
        newDevice = new LiteStationDevice();
        newDevice.setHwaddr(MessageStrings.get(""));
        newDevice.setHostname(MessageStrings.get(""));
        dialogActive = true;

        return MessageStrings.get("");
    }

    public void setIpRange(String ipRange) {
        this.ipRange = ipRange;
    }

    public String getIpRange() {
        return ipRange;
    }

    public void cancelScan() {
        ServiceRegistry.getDeviceDiscoveryService().cancelScan();
    }

    public void setLastScanInProgress(boolean lastScanInProgress) {
        this.lastScanInProgress = lastScanInProgress;
    }

    public boolean isLastScanInProgress() {
        // Returns the live service state; the field set by setLastScanInProgress is not consulted.
        return isRangeScanInProgress();
    }

    @End
    public void cancel() {
        newDevice = null;
        dialogActive = false;
    }

    public LiteStationDevice getNewDevice() {
        return newDevice;
    }

    public boolean isPollScanStateChange() {
        return (lastScanInProgress != isRangeScanInProgress());
    }

    public void setNewDevice(LiteStationDevice newDevice) {
        this.newDevice = newDevice;
    }


}
