/*
 * Creates a new device group inside a nested Seam conversation, either as a static group with an
 * empty device list or as a criteria group built from a single attribute/operator/value filter.
 * initNewDeviceGroup begins the conversation, and the setters collect the name, the dynamic flag
 * and the filter. save then passes these to the device group service and posts the outcome as a
 * message. Turning the dynamic flag on creates a fresh filter and turning it off drops it.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.Attribute;

import java.util.ArrayList;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name("deviceGroupAddAction")
@Scope(value = ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceGroupAddAction {
     private boolean isDynamic = false;

    @Logger
    private static Log log;

    @In(create = false, required = true)
    private DeviceGroupsAction deviceGroupsAction;

    private FilterDefinitionBean filter;
    
    private String newDeviceGroupName;

    @In
    FacesMessages facesMessages; 	

    public boolean isDynamic() {
        return isDynamic;
    }

    @End
    public String cancel() {
        return MessageStrings.get("");
    }

    /**
     * Replaces the filter on every call, so switching dynamic off and on again discards the
     * earlier attribute, operator and value.
     */
    public void setDynamic(boolean dynamic) {
        this.isDynamic = dynamic;
        if (!dynamic)
            this.filter = null;
        else
            this.filter = new FilterDefinitionBean();
    }

   	public void setNewDeviceGroupName(String groupName) {
		this.newDeviceGroupName = groupName;
	}

    @Begin(nested = true)
    public String initNewDeviceGroup() {
        return MessageStrings.get("");
    }

    public FilterDefinitionBean getFilter() {
        return filter;
    }

    @End
    public String save() {
        Group res = null;
        try {
            if (isDynamic) {
                // The operator starts as CONTAINS but can be set to null; value is not checked and
                // is passed through as it is.
                if (filter.attribute == null || filter.operator == null) {
                	facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""),null);
                    return null;
                }
                DeviceGroupService.DeviceFilter f = new DeviceGroupService.DeviceFilter(filter.attribute, filter.value, filter.operator);
                res = ServiceRegistry.getDeviceGroupService().createCriteriaGroup(
                        newDeviceGroupName, f);
            } else {
                // Static groups start with no devices; none are chosen here.
                res = ServiceRegistry.getDeviceGroupService().createStaticGroup(
                        getNewDeviceGroupName(), new ArrayList<>());
            }
            facesMessages.add(MessageStrings.get("")+res.getName()+MessageStrings.get(""));
        } catch (final Exception ex) {
        	// Any exception thrown while creating the group or building the success message is
        	// caught and reported as one error message.
        	facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""),null);
            return MessageStrings.get("");
        }

        return MessageStrings.get("");
    }

    public void setFilter(FilterDefinitionBean filter) {
        this.filter = filter;
    }


    public String getNewDeviceGroupName() {
		return newDeviceGroupName;
	}

	/**
	 * Static, so it holds no reference to the action; it keeps the pending filter parts until save
	 * turns them into a DeviceFilter.
	 */
	public static class FilterDefinitionBean {

        private DeviceGroupService.DeviceFilter.FilterOperator operator = DeviceGroupService.DeviceFilter.FilterOperator.CONTAINS;
        private String value;
        private Attribute attribute;

        public String getValue() {
            return value;
        }

        public DeviceGroupService.DeviceFilter.FilterOperator getOperator() {
            return operator;
        }

        public void setAttribute(Attribute attribute) {
            this.attribute = attribute;
        }

        public void setOperator(DeviceGroupService.DeviceFilter.FilterOperator operator) {
            this.operator = operator;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Attribute getAttribute() {
            return attribute;
        }
    }
}
