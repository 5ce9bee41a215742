/*
 * Backs the page-scoped device list view. It builds the device table as JSON for the grid, tracks
 * the selected device ids and the selected group, and stores column widths, column order, sort
 * order and the details-panel layout in the user's preferences. Group changes, searches, column
 * and sort changes and device updates call scheduleTableRefresh, which builds getDeviceTableJSON
 * and queues it on the session listener at most once per request event. Group summaries are
 * computed in the background by a GroupDetailsReport job given to the JobManager; the page's read
 * of its values registers the listener that re-renders it when the job ends. Device details and
 * history are cached per request in a DeviceDetailsCache created by a Seam factory.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.mc.ui.converter.ByteCountConverter;
import com.alvavia.mc.ui.converter.DistanceConverter;
import com.alvavia.mc.ui.converter.PerMilleConverter;
import com.alvavia.mc.ui.converter.TimeDurationConverter;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.AttributeQueryResult;
import com.alvavia.service.device.AttributeValue;
import com.alvavia.service.device.Attribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.DeviceDiscoveryService;
import com.alvavia.service.device.DeviceField;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter.FilterOperator;
import com.alvavia.service.device.DeviceReportService;
import com.alvavia.service.device.firmware.Job;
import com.alvavia.service.device.firmware.JobManager;
import com.alvavia.service.device.grouping.DeviceGroupCriteriaImpl;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;
import com.alvavia.service.settings.UserPreferences.UserPreferencesKey;
import com.alvavia.service.settings.UserSettingsServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.persistence.EntityManager;

import org.apache.commons.lang.time.FastDateFormat;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;

import unnamed.MessageStrings;

/**
 * Backing bean of the Devices page, scoped to the page.
 */
@Name("devicesAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout = 15000)
@Restrict("#{identity.loggedIn}")
public class DevicesAction {

    /**
     * Optional injection used for device lookups by id and for re-loading user managed groups;
     * DeviceDetailsCache copies this reference when it is constructed.
     */
    @In(required = false, create = true)
    private EntityManager em;

    /**
     * Static, so the nested classes use it too, including the static GroupDetailsReport that runs
     * on a job thread.
     */
    @Logger
    private static Log log;

    /**
     * Minimum delay between table refreshes triggered by device updates.
     */
    private long deviceTableRefreshDelayMillis = 30000;
    /**
     * Set by each getDeviceTableJSON build, together with the delay above, which is then replaced
     * by the user's setting in seconds times 1000 (15 seconds gives 15000 ms); onDeviceUpdate
     * compares the two to throttle refreshes.
     */
    private long deviceTableLastUpdateTime;

    /**
     * Kept as an int but exchanged with the page as a string through the getter and setter below;
     * starts at 0.
     */
    private int deviceDetailsReportingPeriod = 0;

    /**
     * Ids of the devices shown by the last table refresh.
     */
    private Set<Long> currentlyDisplayedDevicesInTable = Collections.emptySet();

    /**
     * Collects search rows for the table. The search service calls addRow with an Object[] whose
     * cells line up with attributes by index, and each cell is turned into a string by the
     * converter at the same index.
     */
    public static class JSONDeviceListResult implements DeviceReportService.DeviceSearchResult {
        /**
         * One map per row, appended in the order the service delivers rows; getDeviceTableJSON
         * reads it once the search has returned.
         */
        public JSONArray  jsonArray  = new JSONArray();
        final List<Attribute>    attributes;
        Converter[]       attributeConverter;

        /**
         * Cell i is keyed by the name of attribute i, so row must hold at least attributes.size()
         * cells and the converter array must be at least as long. Converters get null context and
         * component, so they can use only the value.
         */
        public void addRow(Object[] row) {
            HashMap<String, String> jsonObject = new HashMap<String, String>();
            for (int i = 0; i < attributes.size(); i++) {
                jsonObject.put(attributes.get(i).getName(), attributeConverter[i].getAsString(null, null, row[i]));
            }

            jsonArray.put(jsonObject);
        }
        
        
        /**
         * Stores the given list and array references as they are, so the caller must keep the two
         * parallel and unchanged while rows arrive.
         */
        public JSONDeviceListResult (List<Attribute> attributes, Converter[] converters) {
            this.attributes = attributes;
            this.attributeConverter = converters;
        }
    }

    /**
     * Converters cached by attribute name.
     */
    private Map<String, Converter>  attributeConverterMap = new HashMap<String, Converter>();

    /**
     * True when several devices are selected, or a group without a device
     * selection.
     */
    public boolean isDetailsGroupView() {
        // Exactly one selected id always means the single-device view, even when a group is
        // selected. Example: ids [4, 9] gives true; no ids with a group selected gives true; no
        // ids and no group gives false.
        if ((selectedDeviceIds.size() > 1) || ((selectedDeviceIds.size() == 0) && (selectedDeviceGroup != null))) {
            log.debug(MessageStrings.get("") + true);
            return true;
        } else {
            log.debug(MessageStrings.get("") + false);
            return false;
        }
    }

    /**
     * All state comes from field initializers and from Seam injection after construction.
     */
    public DevicesAction() {
    }

    /**
     * Always replaced as a whole and never changed in place; the default empty list is immutable,
     * so code that changes the selection must assign a new list.
     */
    private List<Long>     selectedDeviceIds = Collections.emptyList();

    /**
     * Null means no group is selected, and the table then uses the free-text search filter.
     * search() clears it and onSelectedDeviceGroupChange sets it.
     */
    private Group selectedDeviceGroup = null;

    /**
     * Group details report compiles information about the selected device group.
     */
    private GroupDetailsReport groupDetailsReport = new GroupDetailsReport();

    /**
     * Removes the selected devices from the selected user managed group.
     */
    public void removeSelectedDevicesFromSelectedGroup() {
        // Checks run in order: no group, then a group the user cannot edit. Each reports an error
        // message and returns before any device is touched.
        if (selectedDeviceGroup == null) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get(""));
            return;
        }

        if (!ServiceRegistry.getDeviceGroupService().isUserManagedGroup(selectedDeviceGroup)) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get(""), selectedDeviceGroup.getName());
            return;
        }

        // getSelectedDevices resolves every id through the entity manager. Each removal is logged
        // and also reported to the user with the device's hardware address.
        for (Device device : getSelectedDevices()) {

            ServiceRegistry.getDeviceGroupService().removeDevice(selectedDeviceGroup, device);

            log.debug(String.format(MessageStrings.get(""), device, selectedDeviceGroup.getName()));
            FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, null, MessageStrings.get(""), device.getHwaddr(), selectedDeviceGroup.getName());

        }

        // find() clears the selection, because the removed devices no longer belong to the group
        // being shown.
        find();
    }

    @Observer(DeviceEventListener.selectedDeviceGroupChange)
    public void onSelectedDeviceGroupChange(Group group) {
        selectedDeviceGroup = group;
        clearSearch();
        clearSelection();
        scheduleTableRefresh();
    }

    public Group getSelectedDeviceGroup() {
        return selectedDeviceGroup;
    }

    /**
     * Event scope gives a fresh cache on every request, so cached attribute values and history
     * last for one request only.
     */
    @Factory(value = "devicesAction_deviceDetails", scope = ScopeType.EVENT)
    public DeviceDetailsCache getDeviceDetails() {
        return new DeviceDetailsCache();
    }

    private void clearSelection() {
        selectedDeviceIds = Collections.emptyList();
    }

    /**
     * Always returns null; selection reaches the bean only through the setter below.
     */
    public String getScrollableDataTableSelection() {
        return null;
    }

    public boolean isRebootEnabled(Device device) {
        // Enabled only for a non-null device whose status reports managed.
        return device != null && device.getMcStatus().isManaged();
    }

    public void setDeviceDetailsReportingPeriod(String period) {
        // Null leaves the stored period unchanged. A non-numeric string throws
        // NumberFormatException and also leaves it unchanged.
        if (period != null) {
            deviceDetailsReportingPeriod = Integer.parseInt(period);
        }
    }

    public String getDeviceDetailsReportingPeriod() {
        return String.valueOf(deviceDetailsReportingPeriod);
    }

    @BypassInterceptors
    public String getAttributeRendererType(Attribute attribute) {
        if (attribute == null) {
            return null;
        }
        if (MessageStrings.get("").equals(attribute.getName())
                || MessageStrings.get("").equals(attribute.getName())) {
            return MessageStrings.get("");
        }
        if (MessageStrings.get("").equals(attribute.getName())) {
            return MessageStrings.get("");
        }
        return MessageStrings.get("");
    }

    @Observer(value = DeviceEventListener.onColumnSelectionChange, create = false)
    public void onColumnSelectionChange(String[] attributeNames) {
        TableState tableState = getTableState();
        tableState.setVisibleColumns(attributeNames);
        tableState.setColumnsOrder(attributeNames);
        setTableState(tableState.toString());
        scheduleTableRefresh();
    }

    @Factory(value = "userSettings", scope = ScopeType.SESSION)
    public UserSettings getViewSettings() {
        return new UserSettings(currentuser);
    }

    public void hideSelectedDevices() {
        // Each selected id is loaded and hidden through the discovery service; the selection is
        // then emptied, and no table refresh is scheduled here.
        DeviceDiscoveryService service = ServiceRegistry.getDeviceDiscoveryService();
        for (Long deviceId : selectedDeviceIds) {
            Device device = Device.findDeviceById(em, deviceId);
            service.hideDevice(device);
        }
        selectedDeviceIds = Collections.emptyList();
    }

    private TableState getTableState() {
        log.info(MessageStrings.get(""));
        // Reads the stored preference on every call and falls back to a default state, so each
        // caller gets its own object to change and then save through setTableState.
        return TableState.getTableStateOrDefault(ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_TABLE_STATE));
    }

    private void setTableState(String stateStr) {
        log.info(MessageStrings.get("") + stateStr); //$NON-NLS-1$
        // Stores the whole serialized state, replacing the previous value.
        ServiceRegistry.getUserSettingsService().setPreference(currentuser, UserPreferencesKey.DEVICE_TABLE_STATE, stateStr);
    }

    /**
     * Parses the device ids selected in the table.
     */
    public void setScrollableDataTableSelection(String deviceIds) {
        log.info(MessageStrings.get(""), deviceIds);

        // Null keeps the previous selection, while an input that parses to no ids empties it.
        if (deviceIds == null) {
            return;
        }

        ArrayList<Long> buf = new ArrayList<Long>();

        // If the string contains the marker looked up here, nothing is parsed and the selection
        // becomes empty; otherwise it is split on the separator and each token is parsed.
        if (!deviceIds.contains(MessageStrings.get(""))) {
            for (String deviceIdS : deviceIds.split(MessageStrings.get(""))) {
                if (deviceIdS != null) {
                    // Tokens are parsed as int and widened, so ids beyond int range or non-numeric
                    // tokens throw NumberFormatException; ids equal to -1 are skipped.
                    long deviceId = Integer.parseInt(deviceIdS);
                    if (deviceId != -1) {
                        buf.add(deviceId);
                    }
                }
            }
        }

        // Assigned only after every token has parsed, so a failed parse leaves the old selection
        // in place.
        selectedDeviceIds = buf;
    }

    /**
     * Stores the column widths sent by the grid in the table state.
     */
    public void setSlickGridColumnsJson(String jsonString) {
        try {
            // The grid payload is unwrapped by decodeJson, then merged into the width sub-object
            // of the stored table state, keyed by attribute name.
            JSONArray columns = new JSONArray(decodeJson(jsonString));
            TableState ts = getTableState();
            JSONObject state = ts.jsonState;
            JSONObject slickGridJSON = state.optJSONObject(MessageStrings.get(""));
            if (slickGridJSON == null) {
                slickGridJSON = new JSONObject();
            }
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = (JSONObject) columns.get(i);
                String attributeKey = column.getString(MessageStrings.get(""));
                int width = column.optInt(MessageStrings.get(""), 100);
                // A column already stored is always updated, so resizing it back to 100 overwrites
                // the earlier custom width. Example: a new column at 100 is not stored, while one
                // at 150 is stored as 150.
                if (width!=100 || slickGridJSON.has(attributeKey)) {
                    // widths default to 100, other widths are stored
                    slickGridJSON.put(attributeKey, width);
                }
            }

            // The whole table state, widths included, is written back as one preference string.
            state.put(MessageStrings.get(""), slickGridJSON);
            setTableState(state.toString());

        } catch (JSONException e) {
            // Malformed JSON is logged and nothing is saved.
            log.error(MessageStrings.get(""), e);
        }
    }

    /**
     * The single criterion is wrapped in a one-element array, which replaces any earlier sort
     * order, so only one sort column is kept. A JSONException from parsing reaches the caller, and
     * in that case no refresh is scheduled.
     */
    public void setSlickGridSortOrderJson(String jsonString) throws JSONException {
        UserSettings us = UserSettings.getCurrent();

        JSONObject sortCriterion = new JSONObject(jsonString);

        JSONArray criteriaArray = new JSONArray();
        criteriaArray.put(sortCriterion);

        us.setDeviceTableSortOrder(criteriaArray.toString());
        scheduleTableRefresh();

    }

    /**
     * Removes the first and last character and applies a replacement before
     * the string is parsed as JSON.
     */
    private static String decodeJson(String json) {
        // Expects the payload wrapped in one extra character at each end; a string shorter than
        // two characters makes substring throw.
        json = json.substring(1, json.length() - 1);
        json = json.replace(MessageStrings.get(""), MessageStrings.get(""));
        return json;
    }

    public String getSlickGridColumnsJson() throws JSONException {

        // getAttributeList builds a new list, so inserting the status column at the front changes
        // only this local copy.
        List<Attribute> attributes = getAvailableDeviceAttributes();
        attributes.add(0, DeviceField.MC_STATUS);

        TableState ts = getTableState();

        JSONObject state = ts.jsonState;
        JSONObject slickGridJSON = state.optJSONObject(MessageStrings.get(""));
        if (slickGridJSON == null) {
            slickGridJSON = new JSONObject();
        }

        JSONArray array = new JSONArray();
        for (Attribute a : attributes) {
            JSONObject c = new JSONObject();
            c.put(MessageStrings.get(""), a.getName());
            c.put(MessageStrings.get(""), a.getDescription());
            c.put(MessageStrings.get(""), a.getName());

            // Uses the stored width or 100 by default; a stored width of zero or less leaves the
            // width key out of the column.
            int width = slickGridJSON.optInt(a.getName(), 100);
            if (width > 0) {
                c.put(MessageStrings.get(""), width);
            }
            c.put(MessageStrings.get(""), true);
            array.put(c);
        }
        return array.toString();
    }

    public List<Device> getSelectedDevices() {
        // One entity manager lookup per id, in selection order; an id with no matching device
        // gives a null entry.
        List<Device> devices = new ArrayList<Device>();
        for (Long deviceId : selectedDeviceIds) {
            devices.add(getDevice(deviceId));
        }
        return devices;
    }

    public void reboot(Device device) {

        try {
            // Any failure is turned into an error message for the user, with the device and the
            // exception text, instead of being thrown.
            ServiceRegistry.getDeviceDiscoveryService().reboot(device);

        } catch (Exception e) {

            String message = String.format(MessageStrings.get(""), device, e.getMessage());

            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, message);
        }

    }

    private void clearSearch() {
        // An empty string instead of null keeps the filter value non-null, so getDeviceTableJSON
        // still searches across the attributes.
        searchFilter.setValue("");
    }

    public void search() {

        clearSelection();

        // Dropping the group makes the next table build use the search filter instead of the
        // group's criteria.
        selectedDeviceGroup = null;

        scheduleTableRefresh();
    }

    /**
     * Device table content for SlickGrid.
     * 
     * @return the table rows as JSON, keyed by the selected group's name
     * @throws JSONException
     */
    public String getDeviceTableJSON() throws JSONException {

        // If attributeFilter stays null, no search runs and the table comes back with no rows.
        List<Attribute> attributeFilter = null;
        FilterOperator operator = FilterOperator.EQUAL;
        Object filterValue = null;
        List<Attribute> attributes = getAvailableDeviceAttributes();

        // ID is inserted last, so the columns are ID, status, then the user's columns. Index 0
        // must be ID because the id converter is placed there below.
        attributes.add(0, DeviceField.MC_STATUS);
        attributes.add(0, DeviceField.ID);

        Group group = getSelectedDeviceGroup();

        if (group != null) {
            if (ServiceRegistry.getDeviceGroupService().isUserManagedGroup(group)) {
                // re-load user managed groups from the entity manager
                group = em.find(selectedDeviceGroup.getClass(), group.getId());
            }
            // em.find gives null for a group that no longer exists, and the table is then empty.
            if (group != null) {
                DeviceFilter df = getDeviceGroupSearchCriteria(group);
                // A null filter means a group with no filter attribute and no devices, which also
                // gives an empty table.
                if (df != null) {
                    attributeFilter = Collections.singletonList(df.attribute);
                    operator = df.operator;
                    filterValue = df.filterValue;
                }
            } 
        } else {
            // Without a group, the search filter decides the query, and an unset operator falls
            // back to CONTAINS.
            operator = searchFilter.getOperator();
            if (operator == null) {
                operator = FilterOperator.CONTAINS;
            }

            filterValue = searchFilter.getValue();
            if (filterValue != null) {
                // With no attribute chosen, the value is matched against every table column, ID
                // and status included.
                if (searchFilter.getAttribute() == null) {
                    attributeFilter = attributes;
                } else {
                    attributeFilter = Collections.singletonList(searchFilter.getAttribute());
                }
            } else {
                // A null value gives an empty attribute filter, so the search still runs but
                // filters on no attribute; showDevicesForStatus relies on this for unknown
                // statuses.
                attributeFilter = Collections.emptyList();
            }

        }

        SortField[] sortFields = null;
        // The sort order saved by setSlickGridSortOrderJson; null means the search gets no sort
        // fields.
        String json = UserSettings.getCurrent().getDeviceTableSortOrder();

        if (json != null) {
            sortFields = TableState.fromSortOrderString(json);
        }

        HashSet<Long> displayedDeviceIds = new HashSet<Long>();
        Converter[] attributeConverters = new Converter[attributes.size()];
        // The set given to the id converter is the same set that becomes
        // currentlyDisplayedDevicesInTable after the search, which onDeviceUpdate checks.
        attributeConverters[0] = new FacesUtils.IdConverter(displayedDeviceIds);
        for (int c = 1; c < attributes.size(); c++) {
            // the first column holds the id converter set above
            attributeConverters[c] = getAttributeConverter(attributes.get(c));
        }

        JSONDeviceListResult jsonListResult = new JSONDeviceListResult(attributes, attributeConverters);

        if (attributeFilter != null) {
            // The service sends its rows to jsonListResult.addRow, with cells ordered like
            // attributes.
            ServiceRegistry.getDeviceAttributesService().search(attributes, attributeFilter, filterValue, operator.name(), sortFields, jsonListResult);
        }

        // Bookkeeping runs even when no search ran, so an empty table also resets the displayed
        // set and the throttle clock.
        currentlyDisplayedDevicesInTable = displayedDeviceIds;
        deviceTableRefreshDelayMillis = UserSettings.getCurrent().getDeviceTableRefreshDelaySeconds().longValue() * 1000;
        deviceTableLastUpdateTime = System.currentTimeMillis();

        // The rows are keyed by the group name, or by a fixed key when no group is selected.
        String groupName = (getSelectedDeviceGroup() != null) ? getSelectedDeviceGroup().getName() : MessageStrings.get("");

        JSONObject jsonTableResult = new JSONObject();

        jsonTableResult.put(groupName, jsonListResult.jsonArray);

        return jsonTableResult.toString();

    }

    /**
     * Returns the cached converter for the attribute, creating it on first use.
     */
    @BypassInterceptors
    public Converter getAttributeConverter(Attribute a) {
        // Read without locking: the map is never changed after it is published and is replaced as
        // a whole below.
        Converter c = attributeConverterMap.get(a.getName());

        if (c != null) {
            return c;
        }

        // The first matching rule wins. Specific names are checked first, then two name suffixes
        // that select byte counts; the DATE data type is checked only for names that matched none
        // of these.
        if (a.getName().equals("")) {
            c = new TimeDurationConverter();
        } else if (a.getName().equals(MessageStrings.get(""))) {
            c = new PerMilleConverter();
        } else if (a.getName().endsWith(MessageStrings.get("")) || a.getName().endsWith(MessageStrings.get("")) ) {
            c = new ByteCountConverter();
        } else if (a.getName().equals("")) {
            c = new DistanceConverter();
        } else if (a.getName().equals(MessageStrings.get(""))) {
            c = new Converter() {

                // The signal value is shown as the bar value from FacesUtils, then a separator,
                // then the raw value; null stays null.
                FacesUtils utils = new FacesUtils();

                @Override
                public String getAsString(FacesContext context, UIComponent component, Object value) {
                    return (value == null) ? null : "" + utils.getSignalPctBarValue(value) + MessageStrings.get("") + value; //$NON-NLS-1$
                }

                @Override
                public Object getAsObject(FacesContext context, UIComponent component, String value) {
                    return value;
                }
            };

        } else if (a.getDataType().equals(Attribute.DeviceAttributeDataType.DATE)) {
            c = new Converter() {

                // FastDateFormat is thread-safe, so one instance can serve every call to this
                // shared cached converter.
                FastDateFormat df = FastDateFormat.getInstance(MessageStrings.get(""));  
                
                @Override
                public String getAsString(FacesContext context, UIComponent component, Object value) {
                    if (value == null)
                        return null;

                    if (value instanceof Date) {
                        return df.format((Date) value);
                    }
                    
                    return (value==null) ? null : "" + value;
                }

                @Override
                public Object getAsObject(FacesContext context, UIComponent component, String value) {
                    return value;
                }
            };
        } else {
            // Attributes that match no rule get the null converter.
            c = new FacesUtils.NullConverter();
        }

        // Copy-on-write: a reader sees either the old map or the new one, never one being changed.
        // Two threads creating a converter for the same name may both build one, and the later
        // write wins.
        synchronized (attributeConverterMap) {
            Map<String, Converter> copy = new HashMap<String, Converter>(attributeConverterMap);
            copy.put(a.getName(), c);
            attributeConverterMap = copy;
        }

        return c;
    }

    public void addSelectedDevicesToGroup(String groupName) {
        // Matches static groups by exact name. Several groups with the same name each receive the
        // devices; an unknown name changes nothing and reports nothing.
        List<Group> deviceGroups = ServiceRegistry.getDeviceGroupService().findStaticGroups();

        for (Group deviceGroup : deviceGroups) {
            if (deviceGroup.getName().equals(groupName)) {
                for (Device device : getSelectedDevices()) {

                    ServiceRegistry.getDeviceGroupService().addDevice(deviceGroup, device);

                    log.debug(String.format(MessageStrings.get(""), device, deviceGroup.getName()));
                    FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, null, MessageStrings.get(""), device.getHwaddr(), groupName);
                }
            }
        }

    }

    /**
     * Selects the criteria group of the devices in progress.
     */
    public void showInProgressDevices() {
        // Selects the first criteria group whose name matches the fixed name, through the same
        // path as a group change, so search and selection are cleared and a refresh is scheduled.
        // No match does nothing.
        List<Group> deviceGroups = ServiceRegistry.getDeviceGroupService().findCriteriaGroups();

        for (Group deviceGroup : deviceGroups) {
            if ("".equals(deviceGroup.getName())) {
                onSelectedDeviceGroupChange(deviceGroup);
                return;
            }
        }
    }

    @Factory(value = "devicesAction_availableDeviceAttributes", scope = ScopeType.EVENT)
    public List<Attribute> getAvailableDeviceAttributes() {
        log.debug(MessageStrings.get(""));
        return getAttributeList(getTableState().getColumnsOrder());
    }

    private void scheduleTableRefresh() {
        // at most one refresh is scheduled per event
        String deviceTableRefreshFlag = MessageStrings.get("");
        // The flag lives in the event context, so repeated calls in one request queue only one
        // table payload.
        if (Contexts.getEventContext().get(deviceTableRefreshFlag) != null) {
            log.debug(MessageStrings.get(""));
            return;
        } else {
            try {
                // The table JSON is built now and queued whole. The flag is set only after a
                // successful build, so a JSONException lets a later call in the same request try
                // again.
                DeviceEventSessionListener.getInstance().addOnCompleteCall(MessageStrings.get(""), getDeviceTableJSON());
                Contexts.getEventContext().set(deviceTableRefreshFlag, true);
            } catch (JSONException e) {
                log.error(MessageStrings.get(""), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * A job the JobManager may run on another thread. The page side sets devices and
     * attributeList; run computes values and counts and then asks the listener registered by
     * getAttributeValues to re-render the view.
     */
    public static class GroupDetailsReport implements Job {

        /**
         * True only while run executes; getDeviceGroupDetails checks it to avoid queuing a second
         * job.
         */
        private boolean inProgress = false;

        public int getTotalDeviceCount() {
            // Counts every device last given to the report, managed or not.
            return devices.size();
        }

        private void clear() {
            // Drops the listener and the values but keeps the devices and the counts from the last
            // run.
            this.listener = null;
            this.values = Collections.emptyList();
        }

        @Override
        public TaskStatus getStatus() {
            return null;
        }

        @Override
        public ConcurrencyMode getConcurrencyMode() {
            return ConcurrencyMode.UNBOUNDED;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {

            inProgress = true;

            try {
                // Only devices with MANAGED status count as reporting. Values are queried for the
                // whole device list only when at least one of them is managed.
                reportingDeviceCount = 0;
                for (Device d : devices) {
                    if (d.getMcStatus() == Device.MCStatus.MANAGED) {
                        reportingDeviceCount++;
                    }
                }

                DeviceReportService service = ServiceRegistry.getDeviceAttributesService();
                if (reportingDeviceCount > 0) {
                    values = (List<DeviceAttributeValue>) (List<?>) service.getAttributeValues(devices,
                            attributeList);

                } else {
                    this.values = Collections.emptyList();
                }
                // The timestamp and the flag are reset even when no values were fetched.
                this.updateDate = new Date();
                this.requiresRefresh = false;

                // A re-render is requested only if the page has already read the values and so
                // registered where to send it.
                if (this.listener != null && this.reRender != null) {
                    log.info(MessageStrings.get(""), reRender);
                    this.listener.addReRender(this.reRender);
                }
            } catch (Exception e) {
                // On failure the previous values stay in place; the finally block always clears
                // inProgress so a later call can queue the job again.
                log.error(MessageStrings.get(""), e);
            } finally {
                inProgress = false;
            }

        }

        List<Device>          devices    = Collections.emptyList();
        List<DeviceAttributeValue>     values     = Collections.emptyList();
        List<Attribute> attributeList;
        Date                  updateDate = new Date();
        int                   reportingDeviceCount = 0;
        boolean               requiresRefresh = false;

        public int getReportingDeviceCount() {
            return reportingDeviceCount;
        }

        public Date getUpdateDate() {
            return updateDate;
        }

        String reRender;
        DeviceEventSessionListener listener;
        
        /**
         * Reading the values also registers the listener and the re-render target used when the
         * next run finishes; the returned list is the stored list itself.
         */
        public List<AttributeValue> getAttributeValues(DeviceEventSessionListener l, String reRender) {
            this.listener = l;
            this.reRender = reRender;
            @SuppressWarnings("unchecked")
            List<AttributeValue> attributeValues = (List<AttributeValue>) (List<?>) this.values;
            return attributeValues;
        }

    }

    @Factory(value = "devicesAction_deviceGroupDetails", scope = ScopeType.EVENT)
    public GroupDetailsReport getDeviceGroupDetails() {
        // The same report instance is always returned; when the summary is turned off it is
        // returned unchanged and no job is queued.
        if (!UserSettings.getCurrent().isEnableGroupSummary()) {
            // group summary disabled by the user
            return groupDetailsReport;
        }

        List<Device> devices = null;

        // A multi-device selection wins over the selected group.
        if (selectedDeviceIds.size() > 1) {
            devices = getSelectedDevices();

        } else if (selectedDeviceGroup != null) {

            if (ServiceRegistry.getDeviceGroupService().isUserManagedGroup(selectedDeviceGroup)) {
                // re-load user managed groups from the entity manager
                selectedDeviceGroup = em.find(selectedDeviceGroup.getClass(), selectedDeviceGroup.getId());

                // The group was deleted: the selection is now null as well, and the report is
                // cleared.
                if (selectedDeviceGroup == null) {
                    groupDetailsReport.clear();
                    return groupDetailsReport;
                }
            }

            // aggregate values from the group
            try {
                // Loading the group's devices can fail; the failure goes to the session listener
                // as an error message, and the report is cleared.
                devices = selectedDeviceGroup.getDevices();
            } catch (Exception e) {
                DeviceEventSessionListener.getInstance().addErrorMessage(MessageStrings.get("") + e.getMessage());
                groupDetailsReport.clear();
                return groupDetailsReport;
            }

            if (devices.isEmpty()) {
                groupDetailsReport.clear();
                return groupDetailsReport;
            }

        } else {

            // no selection, nothing to do.
            return groupDetailsReport;
        }

        // rebuild only when a refresh is required or the devices changed
        if (groupDetailsReport.requiresRefresh || groupDetailsReport.devices == null || groupDetailsReport.devices.size() != devices.size()
                || !groupDetailsReport.devices.containsAll(devices)) {
            // The summary's attributes come from the group details preference; with none
            // configured the report is cleared.
            List<Attribute> attributes = getAttributeList(UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW);

            if (attributes.isEmpty()) {
                groupDetailsReport.clear();
                return groupDetailsReport;
            }

            groupDetailsReport.attributeList = attributes;
            groupDetailsReport.devices = devices;

            // While a run is going the new devices and attributes are stored, but no second job is
            // queued.
            if (!groupDetailsReport.inProgress) {
                try {
                    // The job is registered under this bean's toString; a duplicate registration
                    // is logged instead of thrown.
                    ServiceRegistry.getContext().getBean(JobManager.class).addJob(this.toString(), groupDetailsReport);

                } catch (JobManager.DuplicateJobInstanceException e) {
                    log.error(MessageStrings.get(""), e); 
                }
            }
        }
        return groupDetailsReport;

    }

    /**
     * Interprets the passed device group and sets the filter criteria.
     * 
     * @param dg The group to interrogate
     * @return null if the group has no devices, otherwise a tuple to define
     *         search criteria. The filter value may be a collection.
     */
    public static DeviceFilter getDeviceGroupSearchCriteria(Group dg) {
        Object filterValue = null;
        List<Attribute> attributeFilter = new ArrayList<Attribute>();
        FilterOperator operator = FilterOperator.EQUAL;

        // work out search criteria for our query
        if (dg instanceof DeviceGroupCriteriaImpl) {
            DeviceGroupCriteriaImpl dgc = (DeviceGroupCriteriaImpl) dg;
            // A criteria group with a filter attribute becomes a single-attribute filter with its
            // own operator and value.
            if (dgc.getFilterAttributeName() != null) {
                operator = dgc.getFilterOperator();

                filterValue = dgc.getFilterValue();
                attributeFilter = getAttributeList(new String[] { dgc.getFilterAttributeName() });

                return new DeviceFilter(attributeFilter.get(0), filterValue, operator);
            }
        } 
        
        {   // default is the group's list of devices
            // Every other group, including criteria groups with no filter attribute, is filtered
            // by its device list: no devices gives null, otherwise ID EQUAL to that list.
            List<Device> devices = dg.getDevices();
            if (devices.isEmpty()) {
                return null;
            }
            
            return new DeviceFilter(DeviceField.ID, dg.getDevices(), FilterOperator.EQUAL);
        }
    }

    public static List<Attribute> getAttributeList(String[] columnsOrder) {
        // The outer loop follows columnsOrder, so the result keeps the requested order. Example:
        // requested [b, a] with the service listing a, b gives [b, a]; unknown names are skipped.
        List<Attribute> deviceAttributes = ServiceRegistry.getDeviceAttributesService().getAttributesByCategory(null);
        List<Attribute> attributes = new ArrayList<Attribute>(columnsOrder.length);

        for (String a : columnsOrder) {

            for (Attribute deviceAttribute : deviceAttributes) {
                if (a.equals(deviceAttribute.getName())) {
                    attributes.add(deviceAttribute);
                }
            }
        }

        return attributes;
    }

    /**
     * Device details cached for the current event.
     */
    public class DeviceDetailsCache {

        /**
         * Copied from the outer bean when the factory creates the cache, so the cache keeps the
         * user and entity manager of that moment.
         */
        private User currentuser;
        private EntityManager em;

        public DeviceDetailsCache() {
            this.em = DevicesAction.this.em;
            this.currentuser = DevicesAction.this.currentuser;
        }

        /**
         * Returns the current values of the named attributes of the device.
         * The values of each device are fetched once and cached.
         */
        @SuppressWarnings("unchecked")
        private List<AttributeValue> getCurrentAttributeValues(Device device, String[] keys) {

            // A null device gives null, not an empty list.
            if (device == null)
                return null;

            // Values are cached per device for the request, so several lookups for the same device
            // cost one report.
            List<AttributeValue> attributeValues = (List<AttributeValue>) (List<?>) attributesCache.get(device);

            if (attributeValues == null) {
                DeviceReportService service = ServiceRegistry.getDeviceAttributesService();

                List<Attribute> attributes = service.getAttributesByCategory(null);
                // Builds a report for all attributes of this one device and uses its single entry.
                AttributeQueryResult r = service.buildReport(Collections.singletonList(device), attributes);

                attributeValues = r.entries.get(0).values;

                attributesCache.put(device, (List<DeviceAttributeValue>) (List<?>) attributeValues);
            }

            // Results follow the order of keys; a key with no value is left out, and null entries
            // are skipped.
            List<AttributeValue> result = new ArrayList<AttributeValue>(keys.length);
            for (String key : keys) {

                for (AttributeValue a : attributeValues) {

                    if (a == null)
                        continue;

                    if (a.getAttribute().getName().equals(key)) {
                        result.add(a);
                    }
                }
            }

            return result;
        }

        /**
         * Both caches live only as long as this per-request object.
         */
        private Map<Device, List<EventLog>>          historyCache    = new HashMap<Device, List<EventLog>>(3);
        private Map<Device, List<DeviceAttributeValue>> attributesCache = new HashMap<Device, List<DeviceAttributeValue>>(3);

        public List<EventLog> getHistory(Device d) {
            // A null device gives null; otherwise the device's 10 most recent events are loaded
            // once and cached.
            if (d == null)
                return null;

            List<EventLog> entries = historyCache.get(d);

            if (entries == null) {
                log.info(MessageStrings.get("") + d);
                entries = EventLog.findRecentEventsForDevice(this.em, d, 10);
                historyCache.put(d, entries);
            }

            return entries;
        }

        public List<AttributeValue> getAttributeValueList1(Device d) {
            // The panel layout is read again from the user's preferences on every call, and the
            // first attribute list picks the values.
            DeviceDetailsPanelState layout = new DeviceDetailsPanelState(ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW));
            String[] attributeList1 = layout.getAttributeList1();

            return getCurrentAttributeValues(d, attributeList1);
        }

        public List<AttributeValue> getAttributeValueList2(Device d) {
            DeviceDetailsPanelState layout = new DeviceDetailsPanelState(ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW));
            String[] attributeList2 = layout.getAttributeList2();

            return getCurrentAttributeValues(d, attributeList2);
        }

        public List<AttributeValue>  getAirMaxInfoAttributeValues(Device device) {
            // Fetches two fixed attributes of the device through the shared per-device cache.
            String[] attributes = { MessageStrings.get(""), MessageStrings.get("") };
            return getCurrentAttributeValues(device, attributes);
        }
        public boolean isAirMaxEnabled(Device device) {

            String[] attributes = { MessageStrings.get("") };

            // True only if the first value found equals the expected string; a missing attribute
            // or a null device gives false.
            List<AttributeValue> currentAttributeValues = getCurrentAttributeValues(device, attributes);

            if (currentAttributeValues != null && !currentAttributeValues.isEmpty()
                    && currentAttributeValues.get(0).getValue().equals(MessageStrings.get(""))) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class DeviceTableAttributeConfig implements DeviceAttributesPickListAction.AttributesPickListConfig {

        /**
         * Reads the table state once, when the config object is created.
         */
        TableState tableState = getTableState();

        public String[] getSelectedAttributeNames() {
            return tableState.getColumnsOrder();
        }

        public List<Attribute> getAllAttributes() {
            return ServiceRegistry.getDeviceAttributesService().getAttributesByCategory(null);
        }

        public void saveSelection(String[] attributeNames) {
            // The cast passes the array as one event argument instead of spreading it into the
            // varargs parameter.
            Events.instance().raiseEvent("", (Object) attributeNames);
        }

        @Override
        public String[] getDefaultAttributeNames() {
            return UserSettingsServiceImpl.DEFAULT_DEVICE_TABLE_ATTRIBUTES;
        }
    }
    /**
     * @return the column selection configuration of the device table
     */
    public DeviceTableAttributeConfig getDeviceTableConfig() {
        // A new config with a fresh snapshot of the table state on each call.
        return new DeviceTableAttributeConfig();
    }

    public Device getDevice(Long deviceId) {
        log.debug(MessageStrings.get("") + deviceId + MessageStrings.get(""));
        // Returns null when no device has this id.
        return em.find(Device.class, deviceId);
    }

    private void find() {
        // Only clears the selection; the group lookup below does not change any field.
        clearSelection();

        Group deviceGroup = selectedDeviceGroup;
        if (deviceGroup != null) {
            log.info(MessageStrings.get("") + selectedDeviceGroup.getName());

            if ((deviceGroup.getId() != -1L) && (deviceGroup instanceof DeviceGroupStaticImpl)) {
                deviceGroup = DeviceGroup.findDeviceGroupById(em, deviceGroup.getId());
            }
        }
    }

    public void keepAlive() {
        // Only the single-device view keeps a heartbeat alive, using the first selected device;
        // this also covers one device selected inside a group.
        if (isDetailsGroupView())
            return;

        List<Device> selectedDevices = getSelectedDevices();
        if (selectedDevices.isEmpty())
            return;

        Device device = selectedDevices.get(0);
        ServiceRegistry.getDeviceDiscoveryService().getHeartbeatJob(device).keepAlive();
    }

    public void showDevicesForStatus(String status) {
        // Known statuses become the ordinal of the matching status as a string, matched with EQUAL
        // on the status column. Any other status sets a null value, so the table search uses no
        // attribute filter.
        searchFilter.setAttribute(DeviceField.MC_STATUS);

        if (MessageStrings.get("").equals(status)) {
            searchFilter.setValue(String.valueOf(Device.MCStatus.MANAGED.ordinal()));
        } else if (MessageStrings.get("").equals(status)) {
            searchFilter.setValue(String.valueOf(Device.MCStatus.DISCOVERED.ordinal()));
        } else if (MessageStrings.get("").equals(status)) {
            searchFilter.setValue(String.valueOf(Device.MCStatus.ERROR.ordinal()));
        } else {
            searchFilter.setValue(null);
        }
        searchFilter.setOperator(FilterOperator.EQUAL);
        search();
    }

    public Map<String, String> getDeviceStatistics() {
        DeviceDiscoveryService.DeviceSummary summary = ServiceRegistry.getDeviceDiscoveryService().getSummary();

        // Insertion order is kept, so the page shows total, adopted, discovered and error counts
        // in that order.
        Map<String, String> result = new LinkedHashMap<String, String>(4);
        result.put(MessageStrings.get(""), String.valueOf(summary.deviceCount));
        result.put(MessageStrings.get(""), String.valueOf(summary.adoptedCount));
        result.put(MessageStrings.get(""), String.valueOf(summary.discoveredCount));
        result.put(MessageStrings.get(""), String.valueOf(summary.errorCount));

        return result;
    }

    @Observer(value = DeviceEventListener.onDeviceUpdate, create = false)
    public void onDeviceUpdate(DeviceChangeTracker tracker, DeviceEventSessionListener listener) {
        // A status change forces a refresh and a details re-render whatever the throttle says.
        boolean detailsRequireRefresh = tracker.getChanges().contains(DeviceField.MC_STATUS);

        // Only updates to devices in the last built table count. Example: with a 30000 ms delay
        // and the last build 10 s ago, a non-status change is ignored.
        if (currentlyDisplayedDevicesInTable.contains(tracker.getDevice().getId())) {
            // refresh at most once per refresh delay, unless the details require a refresh
            if (deviceTableLastUpdateTime <= (System.currentTimeMillis() - deviceTableRefreshDelayMillis) || detailsRequireRefresh) {
                scheduleTableRefresh();
                if (isDetailsGroupView()) {
                    // Forces the summary to rebuild even when its device list is unchanged.
                    groupDetailsReport.requiresRefresh = true;
                    getDeviceGroupDetails();
                }
            }
        }

        if (detailsRequireRefresh) {
            // Sent for every status change, even for devices not in the table.
            listener.addReRender("");
        }
    }

    public boolean removeSelectedDevicesFromSelectedGroupEnabled() {
        // The same conditions the remove action checks, plus a non-empty selection.
        return (selectedDeviceIds.size() > 0) && (selectedDeviceGroup != null) && (ServiceRegistry.getDeviceGroupService().isUserManagedGroup(selectedDeviceGroup));
    }

    /**
     * @return the attributes named in the user's preference for the key
     */
    private List<Attribute> getAttributeList(UserPreferencesKey key) {
        // Resolves the user's stored attribute names for the key, keeping their order.
        return getAttributeList(ServiceRegistry.getUserSettingsService().getPreferenceArray(currentuser, key));
    }

    /**
     * Required and never created here, so a logged-in user must already be in context when the
     * bean is injected.
     */
    @In(required = true, create = false)
    private User currentuser;

    // remember which values the user searches for
    private DeviceGroupAddAction.FilterDefinitionBean searchFilter = new DeviceGroupAddAction.FilterDefinitionBean();

    /**
     * The page binds to this same bean, so the values it enters are what search() and
     * getDeviceTableJSON read.
     */
    public DeviceGroupAddAction.FilterDefinitionBean getSearchFilter() {
        return searchFilter;
    }

    public FilterOperator[] getFilterOperators() {
        return FilterOperator.values();
    }

    public String getAdminURL(Device device) {
        // A device with no IP address gives an error message and null instead of a URL.
        if (device.getIpaddr() == null) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get(""));
            return null;
        }

        try {
            // Any failure getting the heartbeat job or its URL is reported to the user and gives
            // null.
            return ServiceRegistry.getDeviceDiscoveryService().getHeartbeatJob(device).getAdminUrl();
        } catch (Exception e) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get("") + e.getMessage());
            return null;
        }
    }

    /**
     * Layout state of the details panel, kept in the user's preferences.
     */
    public String getDetailsPanelLayoutState() {
        // Built from the current preference each time; nothing is cached on the bean.
        DeviceDetailsPanelState detailsPanelState = new DeviceDetailsPanelState(
                ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW));
        return detailsPanelState.getLayoutState();
    }

    /**
     * 
     * @param layoutState JSON string
     */
    public void setDetailsPanelLayoutState(String layoutState) {
        DeviceDetailsPanelState detailsPanelState = new DeviceDetailsPanelState(
                ServiceRegistry.getUserSettingsService().getPreference(currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW));
        try {
            // A JSON error is logged, and the unchanged layout is still written back below.
            detailsPanelState.setLayoutState(layoutState);
        } catch (JSONException e) {
            log.error(MessageStrings.get(""), e); 
        }
        ServiceRegistry.getUserSettingsService().setPreference(currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW, detailsPanelState.toJSONString());
    }

}
