/*
 * Builds upgrade groups for a list of devices inside a nested Seam conversation, then upgrades
 * each group with the firmware chosen for it. init skips devices that are unmanaged or have no
 * version. It buckets the rest by product and version, each bucket holding the firmware the device
 * manager offers for that pair, then folds buckets whose firmware lists agree into one group.
 * Callers read the groups through getUpgradeGrouping and set a firmware id on each. execute
 * resolves that id through the injected EntityManager, upgrades the group's devices and calls
 * cancel to clear the state, so init must run before execute.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.jboss.seam.security.Identity;

import unnamed.MessageStrings;

@Name("deviceFirmwareUpgradeAction")
@Scope(value = ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceFirmwareUpgradeAction {

    @In
    private FacesMessages facesMessages;

    @In(required = true, create = false)
    private Identity identity;

    @Logger
    private static Log log;

    public Collection<FirmwareUpgradeGroup> getUpgradeGrouping() {
        return upgradeGrouping;
    }

    /**
     * Becomes true only after init has built the groups; init clears it at its start, and cancel
     * clears it, including at the end of execute.
     */
    private boolean enabled = false;

    private List<FirmwareUpgradeGroup> upgradeGrouping;

    @Begin(nested = true)
    public String init(List<Device> devices) {

        // Reset first so that isEnabled reports false when init returns early.
        enabled = false;

        if (devices == null || devices.isEmpty()) {
            facesMessages.add(StatusMessage.Severity.ERROR, MessageStrings.get(""));
            // A null outcome keeps the current page and no groups are built.
            return null;
        }
        // LinkedHashMap keeps the product/version keys in first-seen order, which fixes the order
        // of the merge pass below and of the resulting groups.
        Map<String, FirmwareUpgradeGroup> groupingMap = new LinkedHashMap<String, FirmwareUpgradeGroup>();

        DeviceManager deviceManager = ServiceRegistry.getDeviceDiscoveryService();
        for (Device device : devices) {
            if (!device.getMcStatus().isManaged()) {
                facesMessages.add(StatusMessage.Severity.INFO,
                        MessageStrings.get(""),
                        device.getHostname(), device.getHwaddr());
                continue;
            }

            String version = device.getVersion();
            if(version == null)
            {
                facesMessages.add(StatusMessage.Severity.INFO,
                        MessageStrings.get(""),
                        device.getHostname(), device.getHwaddr());
                continue;
            }

            // Devices that share both product and version share one bucket and one firmware
            // lookup.
            String key = "" + device.getProduct() + MessageStrings.get("") + device.getVersion();
            try
            {
                FirmwareUpgradeGroup group = groupingMap.get(key);
                if (group == null) {
                    // findFirmware runs once per new key; if it throws ParseException the bucket
                    // is never stored, so the next device with the same key retries the lookup.
                    group = new FirmwareUpgradeGroup(version, deviceManager.findFirmware(device.getProduct(), version));
                    groupingMap.put(key, group);
                }
                group.addDevice(device);
            }
            catch(ParseException e)
            {
                // The device is only reported and is left out of every group.
                facesMessages.add(StatusMessage.Severity.INFO,
                        MessageStrings.get(""),
                        device.getHostname(), device.getHwaddr(), e.getMessage());
                continue;
            }

        }

        // Each bucket joins the first target group whose firmware list is compatible with its own,
        // otherwise it becomes a target itself; the first bucket always becomes a target because
        // the inner loop has nothing to run over.
        List<FirmwareUpgradeGroup> targetGroups = new ArrayList<FirmwareUpgradeGroup>();

        for (Map.Entry<String, FirmwareUpgradeGroup> entry : groupingMap.entrySet()) {
            boolean found = false;

            for (FirmwareUpgradeGroup target : targetGroups) {
                found = true;

                // A bucket with no firmware never merges, since the later steps can only clear
                // found or skip.
                if (entry.getValue().firmwareList.isEmpty())
                    found = false;

                //Check if entry firmware list is equal or superset of target version list
                FirmwareFileInfo higherVersionAddItem = null;

                // Each firmware of the target must also be offered to the entry, or else be the
                // entry's own version.
                for (FirmwareFileInfo element : target.firmwareList) {
                    if (entry.getValue().firmwareList.contains(element) ||
                            entry.getValue().version.equals(element.getVersion()))
                        continue;

                    found = false;
                    break;
                }

                //Check if target version list is superset of entry firmware list

                if (found) {
                    // Each entry firmware missing from the target must be the target's own
                    // version; the last such file is added to the target after merging. Example:
                    // if the target is at 1.0 offering [1.1, 2.0] and the entry is at 1.1 offering
                    // [2.0], then 1.1 passes as the entry's version and 2.0 is shared, so the
                    // devices merge with nothing added. If the target is at 1.1 offering [2.0] and
                    // the entry is at 1.0 offering [1.1, 2.0], the 1.1 file is added to the
                    // target.
                    for (FirmwareFileInfo element : entry.getValue().firmwareList) {
                        if (target.firmwareList.contains(element))
                            continue;

                        if(target.version.equals(element.getVersion())){
                            higherVersionAddItem = element;
                        }
                        else {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    // target.devices is non-null here because every bucket received at least one
                    // device.
                    target.devices.addAll(entry.getValue().devices);
                    if (higherVersionAddItem != null)
                        target.firmwareList.add(higherVersionAddItem);
                    break;
                }
            }

            if (!found) {
                targetGroups.add(entry.getValue());
            }
        }
        upgradeGrouping = targetGroups;
        enabled = true;

        return MessageStrings.get("");
    }

    public boolean isEnabled() {
        return enabled;
    }

    @End
    public void cancel() {
        upgradeGrouping = null;
        enabled = false;
    }

    @End
    public void execute() {
        log.info(MessageStrings.get(""));
        DeviceManager deviceManager = ServiceRegistry.getDeviceDiscoveryService();
        for (FirmwareUpgradeGroup group : upgradeGrouping) {
            // Groups without a selection are skipped, and this is logged as an error only when
            // firmware was offered to them.
            if (group.selectedfirmwareFileInfoId == null) {
                if(group.firmwareList.isEmpty())
                    continue;

                log.error(MessageStrings.get(""), group.getVersion());
                continue;
            }
            // The id is resolved through em, which Seam creates on demand.
            FirmwareFileInfo fi = FirmwareFileInfo.getFirmwareFileInfoById(em, group.selectedfirmwareFileInfoId);
            try {
                log.info(MessageStrings.get(""), group.getDevices(), fi);
                deviceManager.upgradeDevices(group.getDevices(), fi);
            } catch (Exception e) {
                log.error(MessageStrings.get(""), e);
            }
        }
        facesMessages.add(MessageStrings.get(""));

        // cancel clears the groups and the enabled flag; @End then ends the nested conversation.
        cancel();
    }

    /**
     * Created only by init through the private constructor; it holds one version's devices, the
     * firmware offered to them and the id chosen for them.
     */
    public class FirmwareUpgradeGroup {
        private List<FirmwareFileInfo> firmwareList;
        private Long selectedfirmwareFileInfoId;
        private String version;
        private String message;
        private List<Device> devices;

        public List<FirmwareFileInfo> getFirmwareList() {
            return firmwareList;
        }

        /**
         * init calls this right after creating a group, so devices is non-null for every group
         * that init returns.
         */
        public void addDevice(Device device) {
            if (devices == null)
                devices = new ArrayList<Device>(5);
            devices.add(device);
        }

        public Long getSelectedfirmwareFileInfoId() {
            return selectedfirmwareFileInfoId;
        }

        private FirmwareUpgradeGroup(String version, List<FirmwareFileInfo> firmwareList) {
            this.version = version;
            this.firmwareList = firmwareList;
        }

        public List<Device> getDevices() {
            return devices;
        }

        public String getMessage() {
            return message;
        }

        public void setSelectedfirmwareFileInfoId(Long selectedfirmwareFileInfoId) {
            this.selectedfirmwareFileInfoId = selectedfirmwareFileInfoId;
        }

        public String getVersion() {
            return version;
        }
    }

    @In(required = false, create = true)
    private EntityManager em;
}
