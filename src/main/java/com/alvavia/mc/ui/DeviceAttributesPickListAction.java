/*
 * Conversation-scoped backing for a pick list that moves device attributes between an available
 * and a selected list. An AttributesPickListConfig supplies all attributes, the user's current
 * selection and the default names, and stores the result. DeviceDetailsAttributesConfig is the
 * implementation shown, backed by the current user's preferences; callers obtain it through
 * getDeviceDetailsConfig and pass it to init. init copies all attributes, moves the selected ones
 * across in saved order, and enables the dialog. restoreDefault repeats this with the default
 * names. save writes the selected names back through the config.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.settings.UserPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.commons.beanutils.BeanUtils;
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

@Name("deviceAttributesPickListAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceAttributesPickListAction {

    /**
     * Passed through unchanged for the page to read.
     */
    private String reRender;
    private List<Attribute> availableAttributes;
    private List<Attribute> selectedAttributes;

    private AttributesPickListConfig config;
    /**
     * Set to false while init runs, so the page sees the dialog only once both lists are ready.
     */
    private boolean enabled = false;

    @In(required=true,create=false)
    private User currentuser;

    @Logger
    private static Log log;

    public List<Attribute> getAvailableAttributes() {
        return availableAttributes;
    }

    public List<Attribute> getSelectedAttributes() {
        return selectedAttributes;
    }

    @In
    private FacesMessages facesMessages;

    @Begin(nested=true)
    public void init(AttributesPickListConfig cfg, String reRender) {
        enabled = false;
        this.config = cfg;
        this.reRender = reRender;

        // A copy, because shuffleAttributes removes entries from it.
        availableAttributes = new ArrayList<Attribute>(cfg.getAllAttributes());

        selectedAttributes = shuffleAttributes(availableAttributes, cfg.getSelectedAttributeNames());

        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @End
    public void cancel() {
        this.selectedAttributes = null;
        this.availableAttributes = null;
        enabled = false;
    }

    public void setSelectedAttributes(List<Attribute> selectedAttributes) {
        this.selectedAttributes = selectedAttributes;
    }

    public void setAvailableAttributes(List<Attribute> availableAttributes) {
        this.availableAttributes = availableAttributes;
    }

    /**
     * For each name, the first available attribute with that name is removed from the available
     * list and appended to the selected list, so the selection follows the order of the names.
     * Names with no match are skipped. Example: available [a, b, c] with names [c, a] gives
     * selected [c, a] and leaves available [b]. The break right after the removal means the
     * iterator is not used again.
     */
    private List<Attribute> shuffleAttributes(List<Attribute> availableAttributes, String [] selectedAttributeNames) {
        List<Attribute> selectedAttributes = new ArrayList<Attribute>(selectedAttributeNames.length);

        for (String name: selectedAttributeNames) {
            for (Iterator<Attribute> it = availableAttributes.iterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                if (name.equals(attr.getName())) {
                    availableAttributes.remove(attr);
                    selectedAttributes.add(attr);
                    break;
                }
            }
        }

        return selectedAttributes;
    }

    public void restoreDefault() {
        // A fresh copy of all attributes, so earlier moves by the user are discarded.
        availableAttributes = new ArrayList<Attribute>(config.getAllAttributes());

        selectedAttributes = shuffleAttributes(availableAttributes, config.getDefaultAttributeNames());
    }

    @End
    public void save() {
        try {
            // An empty selection is refused with an error, and nothing is stored.
            if (selectedAttributes.isEmpty()) {
                facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""));
                return;
            }

            // This local array shadows the field and holds the names in the selected order.
            String[] selectedAttributes = new String[this.selectedAttributes.size()];

            for (int i = 0; i < this.selectedAttributes.size(); i++) {
                selectedAttributes[i] = this.selectedAttributes.get(i).getName();
            }

            config.saveSelection(selectedAttributes);

            // The config is dropped only after a successful store.
            this.config = null;
            this.enabled = false;
            facesMessages.add(MessageStrings.get(""));
        } catch (Exception e) {
            log.error(MessageStrings.get(""), e);
            facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), e.getMessage());
        }
    }

    /**
     * A source of attributes and a store for the chosen names; the action depends only on these
     * four calls.
     */
    interface AttributesPickListConfig {
        public List<Attribute> getAllAttributes();
        public void saveSelection(String[] selectedAttributeNames);
        public String[] getSelectedAttributeNames();
        public String[] getDefaultAttributeNames();
    }

    /**
     * Settings for one device-details list. The group view keeps a plain array preference, while
     * the single-device view keeps a serialized DeviceDetailsPanelState with one array property
     * per list.
     */
    private class DeviceDetailsAttributesConfig implements AttributesPickListConfig {
        private String[] selectedAttributeNames;

        /**
         * Captured from the outer action's injected user when the instance is created.
         */
        private final User currentuser = DeviceAttributesPickListAction.this.currentuser;

        //which customization scope to use
        private UserPreferences.UserPreferencesKey customizationScope = UserPreferences.UserPreferencesKey.DEVICE_DETAILS_VIEW;
        private String[] defaultAttributeNames;
        
        /**
         * The groupView flag fixes the preference key, and with it the storage format that
         * saveSelection uses.
         */
        DeviceDetailsAttributesConfig(boolean groupView, String listKey) {
            this.customizationScope = groupView ? 
                    UserPreferences.UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW : UserPreferences.UserPreferencesKey.DEVICE_DETAILS_VIEW;
            this.listKey = listKey;
            
            allAttributes = ServiceRegistry.getDeviceAttributesService().getAttributesByCategory(null);

            // Group view removes field properties and string-typed attributes from the list in
            // place before reading the saved names.
            if (groupView) {
                //group view: skip field properties and string attributes
                Iterator<Attribute> it = allAttributes.iterator();
                while (it.hasNext()) {
                    Attribute attr = it.next();
                    if (Attribute.DeviceAttributeCategory.FIELDPROPERTY == attr.getCategory()) {
                        //skip field properties
                        it.remove();
                    } else if (Attribute.DeviceAttributeDataType.STRING == attr.getDataType()) {
                        //skip string data fields
                        it.remove();
                    }
                }
                
                selectedAttributeNames = ServiceRegistry.getUserSettingsService().getPreferenceArray(currentuser, customizationScope);
                
                defaultAttributeNames = UserPreferences.DEFAULT_GROUP_ATTRIBUTE_NAMES;
            } else {
                // The stored preference is parsed into a panel state, and a state built from null
                // supplies the default names. listKey names the array property that BeanUtils
                // reads from each.
                DeviceDetailsPanelState ddps = new DeviceDetailsPanelState(ServiceRegistry.getUserSettingsService().getPreference(currentuser, customizationScope));
                DeviceDetailsPanelState defaultPanelSettings = new DeviceDetailsPanelState(null);
                
                try {
                    selectedAttributeNames = BeanUtils.getArrayProperty(ddps, listKey);
                    defaultAttributeNames = BeanUtils.getArrayProperty(defaultPanelSettings, listKey);
                } catch (Exception e) {
                    // An unreadable property name is reported with listKey attached.
                    throw new IllegalArgumentException(MessageStrings.get("")+listKey, e);
                }
            }
        }
       
        
        private List<Attribute> allAttributes;
        private String listKey;
            
        @Override
        public List<Attribute> getAllAttributes() {
            return allAttributes;
        }

        @Override
        public void saveSelection(String[] selectedAttributeNames) {
            // The scope chosen in the constructor decides the storage format.
            if (customizationScope == UserPreferences.UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW) {
                ServiceRegistry.getUserSettingsService().setPreferenceArray(currentuser, customizationScope, selectedAttributeNames);
            } else {
                //listKey names the property of DeviceDetailsPanelState that holds the list
                DeviceDetailsPanelState ddps = new DeviceDetailsPanelState(ServiceRegistry.getUserSettingsService().getPreference(currentuser, customizationScope));

                try {
                    // Only the listKey property changes; the rest of the stored panel state is
                    // written back as read, through toJSONString.
                    BeanUtils.setProperty(ddps, listKey, selectedAttributeNames);
                } catch (Exception e) {
                    throw new IllegalArgumentException(MessageStrings.get("")+listKey);
                }
                ServiceRegistry.getUserSettingsService().setPreference(currentuser, customizationScope, ddps.toJSONString());
            }
        }

        @Override
        public String[] getSelectedAttributeNames() {
            return selectedAttributeNames;
        }


        @Override
        public String[] getDefaultAttributeNames() {
            return defaultAttributeNames;
        }
    }

    /**
     * Each call builds a new config and reads the current user's preferences again.
     */
    public DeviceDetailsAttributesConfig getDeviceDetailsConfig(boolean groupView, String listKey) {
        return new DeviceDetailsAttributesConfig(groupView, listKey);
    }

    public String getReRender() {
        return reRender;
    }
    
}
