package com.alvavia.mc.ui;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.DeviceField;
import com.alvavia.service.device.Group;
import unnamed.MessageStrings;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.richfaces.component.UITree;
import org.richfaces.component.html.HtmlTree;
import org.richfaces.event.NodeExpandedEvent;
import org.richfaces.event.NodeSelectedEvent;
import org.richfaces.model.TreeNode;
import org.richfaces.model.TreeNodeImpl;

/**
 * This class is a managed bean for menu-ul with device groups.
 *
 */
@Name("deviceGroupsAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout = 15000)
@Restrict("#{identity.loggedIn}")
public class DeviceGroupsAction
{

    private TreeNode<NodeData> rootNode = null;
    
    private static final int WATCH_NODE_ID = 3;
    
    private static final int FIRMWARE_NODE_ID = 4;

    @Logger
    private static Log log;
    
    private static final int NETWORK_NODE_ID = 1;
    
    /**
     * Class encapsulating data associated with particular UITree node.
     * 
     */
    public class NodeData
    {
        
        private boolean expanded = false;
        
        private boolean selected = false;
        
        private Group devGroup;
        
        private static final String DEVICE_GROUP_STRING = "devgroup";
        
        private static final String CONTAINER_STRING = "container";
        
        private String type;
        
        private String name;
        
        public String getName()
        {
            return name;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public void setDevGroup(Group devGroup)
        {
            this.devGroup = devGroup;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setExpanded(boolean expanded)
        {
            this.expanded = expanded;
        }

        public void setType(String type)
        {
            this.type = type;
        }
        
        public NodeData(String type, String name, Group devGroup)
        {
            super();
            this.type = type;
            this.name = name;
            this.devGroup = devGroup;
        }

        public Group getDevGroup()
        {
            return devGroup;
        }

        public String getType()
        {
            return type;
        }
        
        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

    }

    /**
     * Private method for selecting the leaf node of tree. It also sets
     * the selected flag of nodeData object.
     * 
     * @param selectedNode TreeNode.
     */
    private void setSelectedNode(TreeNode<NodeData> selectedNode)
    {
        if (this.selectedNode != null)
            this.selectedNode.getData().setSelected(false);
        
        selectedNode.getData().setSelected(true);
        this.selectedNode = selectedNode;
        
        // Update user settings - remember last selected group in the tree.
        UserSettings.getCurrent().setSelectedDeviceGroup(selectedNode.getData().name);
    }
    
    /**
     * Support method for publishing the device group of the selected node.
     * The event is raised only if a node is selected and holds a device group.
     *  
     */
    private void publishSelectionChanged()
    {
        // Populate selected event.
        //
        Group devGroup = null;
        if (selectedNode != null && (devGroup = selectedNode.getData().devGroup) != null)
        {
            // There is some device group on selected node.
            // raise selected device group change event with object devGroup
            // as parameter which includes all information about selected DeviceGroup.
            Events.instance().raiseEvent(DeviceEventListener.selectedDeviceGroupChange, new Object[] {devGroup});
        }
    }
    
    /**
     * Method triggered after user click a tree leaf.
     * It calls publishSelectionChanged() support method to publish
     * performed action.
     * 
     *  @param actionEvent ActionEvent
     *  
     *  @throws AbortProcessingException 
     */
    public void processAction(ActionEvent actionEvent) throws AbortProcessingException
    {
        // Process selection. 
        publishSelectionChanged();
    }
    
    /**
     * Support method implemeting listener changeExpandListener. This listener
     * is set as a parameter of tree node component. It basicaly handle
     * collapsing and expanding tree leaves.
     * 
     * @param event event of the expanded or collapsed tree node
     */
    public void changeExpandListener(NodeExpandedEvent event)
    {
        // init
        HtmlTree tree = (HtmlTree) event.getComponent();

        NodeData nodeData = (NodeData) tree.getRowData();
        
        if (nodeData.isExpanded())
        {
            // actual state is expanded - so set result as not expanded 
            nodeData.setExpanded(false);
        } else
        {
            // actual state is not expanded - so set result as expanded 
            nodeData.setExpanded(true);
        }
    }
    
    /**
     * Method returns list of dynamic, criteria based groups.
     * 
     * @return List<Group>
     */
    public List<Group> getDynamicDeviceGroups()
    {
        return ServiceRegistry.getDeviceGroupService().findCriteriaGroups();
    }

    /**
     * Callback is invoked after a group is successfully created.
     * <p>
     * Calls {@link #addGroupToWatchList(Group)}, see the method comment for details.
     * </p>
     *
     * @param group Device group object newly created device group object, never null
     */
    public void onDeviceGroupCreate(Group group)
    {
        addGroupToWatchList(group);
    }
    
    /**
     * This method queries NodeData object and return information. If given node is expanded
     * or not.
     * 
     * @param uiTree tree whose current node is queried
     * @return Boolean
     */
    public Boolean adviseNodeExpanded(UITree uiTree)
    {
        // Get node from tree
        TreeNode treeNode = uiTree.getTreeNode();
        
        // Expected treeNode's data to be of "NodeData" type
        NodeData nodeData = (NodeData) treeNode.getData();

        return new Boolean(nodeData.isExpanded());
    }

    private TreeNode<NodeData> selectedNode;
    
    public TreeNode<NodeData> getSelectedNode()
    {
        return selectedNode;
    }
    
    /**
     * Method triggered after user click a tree node. For a non-container node it sets
     * a status of clicked node as "selected" and a status "non-selected" for node
     * previously selected. A container node is expanded or collapsed instead.
     * 
     *  @param nodeSelectedEvent NodeSelectedEvent
     */
    public void processSelection(NodeSelectedEvent nodeSelectedEvent)
    {
        // get HtmlTree component
        HtmlTree tree = (HtmlTree) nodeSelectedEvent.getComponent();
        
        // get current row key
        Object currentRowKey = tree.getRowKey();
        
        // get tree node for row key
        TreeNode<NodeData> currentNode = tree.getModelTreeNode(currentRowKey);
        
        // get data contained in this node
        NodeData nodeData = currentNode.getData();
        
        if(!NodeData.CONTAINER_STRING.equals(nodeData.getType()))
        {
            setSelectedNode(currentNode);
        }
        else
        {
            if (tree.isLeaf() || tree.isExpanded())
                nodeData.setExpanded(false);
            else
                nodeData.setExpanded(true);
        }
    }

    /**
     * Indicator variable showing if initial selected node has been
     * already set or not.
     */
    boolean initSelected = false;
    
    /**
     * Stores last position of selected node. It enable to restore
     * initial state the tree when user enters dviceGroups pane.
     */
    private String lastSelectedNodeName = null;
    
    /**
     * Support method which ensure that last selected node is selected
     * after load of dviceGroups pane.
     * 
     */
    public Boolean adviseNodeSelected(UITree uiTree)
    {
        // init
        TreeNode<NodeData> treeNode = uiTree.getTreeNode();
        NodeData nodeData = treeNode.getData();

        // if we are not initially selected
        if (!initSelected)
        {
            if (lastSelectedNodeName == null)
            {
                lastSelectedNodeName = UserSettings.getCurrent().getSelectedDeviceGroup();
                if (lastSelectedNodeName == null)
                    // We have to set default selection to All Devices (when we login for the first time, e.g.).
                    lastSelectedNodeName = "All Devices";
            }
            
            if (lastSelectedNodeName.equals(nodeData.getName()))
            {
                // we are initially selected
                initSelected = true;
                setSelectedNode(treeNode);
                
                // Publish event for initial selected device group.
                publishSelectionChanged();
                
                return Boolean.TRUE;
            }
        }

        return new Boolean(nodeData.isSelected());
    }
    
    /**
     * Method that returns list of static device groups.
     * 
     * @return List<Group>
     */
    public List<Group> getStaticDeviceGroups()
    {
        return ServiceRegistry.getDeviceGroupService().findStaticGroups();
    }
    
    /**
     * Method that returns "All devices" device group object.
     * 
     * @return Group
     */
    public Group getAllDevicesGroup()
    {
        return ServiceRegistry.getDeviceGroupService().getAllDevicesGroup();
    }
    
    /**
     * Support method for onDeviceUpdate() method. In contrast to onDeviceUpdate()
     * it handles update of individual tree node, instead of device update.
     * 
     * @param nodeIndex key of the grouping node under the root node
     * @param attributeName name of the attribute the groups are built from
     * @return true if an expanded node has changed and the tree should be refreshed
     */
    private boolean refreshGroupingTree(int nodeIndex, String attributeName)
    {
        boolean changed = false;
        
        TreeNode<NodeData> uiNode = rootNode.getChild(nodeIndex);
        int lastUIIndex = 1;
        if (uiNode == null)
        {
            log.warn(MessageStrings.get(""), attributeName, nodeIndex);
            return false;
        }

        List<Group> groups = ServiceRegistry.getDeviceGroupService().getAttributeGrouping(attributeName, Attribute.DeviceAttributeCategory.FIELDPROPERTY).getGroups();
        Map<String, Group> indexMap = new LinkedHashMap<String, Group>();
        for (Group g : groups)
        {
            indexMap.put(g.getName(), g);
        }
        
        Iterator<Map.Entry<Object, TreeNode<NodeData>>> it = uiNode.getChildren();

        while (it.hasNext())
        {
            Map.Entry<Object, TreeNode<NodeData>> entry = it.next();
            lastUIIndex = Math.max(lastUIIndex, (Integer) entry.getKey()); // find UI node with the highest index

            TreeNode<NodeData> child = entry.getValue();
            
            NodeData nodeData = child.getData();

            if (nodeData != null)
            {
                Group group;
                if ((group = indexMap.remove(nodeData.getName())) != null)
                {
                    // update group object
                    nodeData.setDevGroup(group);
                }
                else
                {
                    // delete this group
                    changed = uiNode.getData().isExpanded();
                    it.remove();
                }
            }
        }

        // add missing items
        addDeviceGroupNodes(uiNode, indexMap.values(), lastUIIndex + 1);
        if (!indexMap.isEmpty())
        {
            changed |= uiNode.getData().isExpanded();
        }
        
        return changed;
    }
    
    /**
     * This method reloads the network and firmware version nodes of the tree
     * when device attributes they are grouped by have changed.
     * 
     * @param tracker changes applied to a device.
     * @param eventListener listener used to schedule the refresh of the tree region.
     */
    @Observer(value = DeviceEventListener.onDeviceUpdate, create = false)
    public void onDeviceUpdate(DeviceChangeTracker tracker, DeviceEventSessionListener eventListener)
    {
        boolean changed = false;
        
        // we should rather rebuild all UI tree but not in a extra-ineffective way:
        // instead of cheking every device in model, we just build list of possible groups
        // and check whether some of them have been added/deleted
        if (tracker.getChanges().contains(DeviceField.MC_STATUS))
        {
            changed |= refreshGroupingTree(NETWORK_NODE_ID, "essid");

            // attribute change also affects firmware version tree
            changed |= refreshGroupingTree(FIRMWARE_NODE_ID, "shortVersion");
        }
        else
        {
            for (Iterator<Attribute> it = tracker.getChanges().iterator(); it.hasNext(); )
            {
                Attribute attribute = it.next();
                if (attribute.getName().equals("essid"))
                    changed |= refreshGroupingTree(NETWORK_NODE_ID, "essid"); // essid
                else
                    if (attribute.getName().equals("version"))
                        changed |= refreshGroupingTree(FIRMWARE_NODE_ID, "shortVersion"); // shortVersion
            }
        }
        
        if (changed)
            eventListener.scheduleAjaxRegionRefresh(DeviceEventListener.REGION_deviceGroupsTree);
    }

    private void loadDeviceGroupTree()
    {
        Integer nodeIndex;
        
        try
        {
            // DeviceGroupNameComparator object is used for sorting device groups by name.
            DeviceGroupNameComparator dgNameComparator = new DeviceGroupNameComparator();
            
            // Create rootNode through which whole device group tree is accessed.
            rootNode = new TreeNodeImpl<NodeData>();
            
            // Create treeNode for all devices device group.
            TreeNodeImpl<NodeData> allDevicesDevGroupTreeNode = new TreeNodeImpl<NodeData>();
            
            // Create nodeData.
            Group allDevicesGroup = getAllDevicesGroup();
            NodeData nodeData = new NodeData(NodeData.DEVICE_GROUP_STRING, allDevicesGroup.getName(), allDevicesGroup);
            
            // Set data for treeNode.
            allDevicesDevGroupTreeNode.setData(nodeData);
            
            // Set the treeNode parent to be rootNode.
            allDevicesDevGroupTreeNode.setParent(rootNode);
            
            // Add treeNode as a child of rooNode. The key be 2 because we want our tree to be ordered.
            nodeIndex = new Integer(2);
            rootNode.addChild(nodeIndex,
                                allDevicesDevGroupTreeNode);
            
            // Create treeNode for group of groups to be filled with essid groups.
            TreeNodeImpl<NodeData> networkDevGroupsTreeNode = new TreeNodeImpl<NodeData>();
            
            // Create nodeData for group of groups.
            nodeData = new NodeData(NodeData.CONTAINER_STRING, MessageStrings.get(""), null);
            nodeData.setExpanded(true);
            
            // Set nodeData for groups of groups treeNode.
            networkDevGroupsTreeNode.setData(nodeData);
            
            // Set the treeNode parent to be rootNode.
            networkDevGroupsTreeNode.setParent(rootNode);
            
            // Add treeNode as a child of rooNode. The key be 1 because we want our tree to be ordered.
            rootNode.addChild(NETWORK_NODE_ID,
                                networkDevGroupsTreeNode);
            
            // get all groups of essid grouping
            List<Group> groups = ServiceRegistry.getDeviceGroupService()
                    .getAttributeGrouping("essid", Attribute.DeviceAttributeCategory.FIELDPROPERTY).getGroups();
            Collections.sort(groups, dgNameComparator);
            
            // group those groups under networkDevGroupsTreeNode
            addDeviceGroupNodes(networkDevGroupsTreeNode, groups, 1);
            
            // Create treeNode for group of groups to be filled with static and criteria based groups.
            TreeNodeImpl<NodeData> dgCriteriasTreeNode = new TreeNodeImpl<NodeData>();
            
            // Create nodeData for group of groups.
            nodeData = new NodeData(NodeData.CONTAINER_STRING, MessageStrings.get(""), null);
            nodeData.setExpanded(true);
            
            // Set nodeData for groups of groups treeNode.
            dgCriteriasTreeNode.setData(nodeData);
            
            // Set the treeNode parent to be rootNode.
            dgCriteriasTreeNode.setParent(rootNode);
            
            groups = getStaticDeviceGroups();
            groups.addAll(getDynamicDeviceGroups());
            Collections.sort(groups, dgNameComparator);
            
            // group those groups under dgCriteriasTreeNode
            addDeviceGroupNodes(dgCriteriasTreeNode, groups, 1);
            
            // Add treeNode as a child of rooNode. The key be 3 because we want our tree to be ordered.
            rootNode.addChild(WATCH_NODE_ID, dgCriteriasTreeNode);
            
            // Create treeNode for group of groups to be filled with groups of type "firmware".
            TreeNodeImpl<NodeData> firmwareVersionDevGroupsTreeNode = new TreeNodeImpl<NodeData>();
            
            // Create nodeData for group of groups.
            nodeData = new NodeData(NodeData.CONTAINER_STRING, MessageStrings.get(""), null);
            nodeData.setExpanded(true);
            
            // Set nodeData for groups of groups treeNode.
            firmwareVersionDevGroupsTreeNode.setData(nodeData);
            
            // Set the treeNode parent to be rootNode.
            firmwareVersionDevGroupsTreeNode.setParent(rootNode);
            
            // get all groups of shortVersion grouping
            groups = ServiceRegistry.getDeviceGroupService()
                    .getAttributeGrouping("shortVersion", Attribute.DeviceAttributeCategory.FIELDPROPERTY).getGroups();
            Collections.sort(groups, dgNameComparator);
            
            // group those groups under firmwareVersionDevGroupsTreeNode
            addDeviceGroupNodes(firmwareVersionDevGroupsTreeNode, groups, 1);
            
            // Add treeNode as a child of rooNode. The key be 4 because we want our tree to be ordered.
            rootNode.addChild(FIRMWARE_NODE_ID, firmwareVersionDevGroupsTreeNode);
        }
        catch (Exception ex)
        {
            throw new FacesException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Method that returns device group which are associated with particular
     * device group grouped into tree structure.
     * 
     * @return TreeNode<NodeData>
     */
    public TreeNode<NodeData> getDeviceGroupsRoot()
    {
        // the tree is built on first access
        if (rootNode == null)
        {
            loadDeviceGroupTree();
        }

        return rootNode;
    }
    
    /**
     * This method finds a tree node corresponding to the specified device group.
     * 
     * @param parent parent node to scan children into, not null value
     * @param group device group to find, not null value
     * @return tree node corresponding to the device group or null if no such node found
     */
    private TreeNode<NodeData> findTreeNodeForGroup(TreeNode<NodeData> parent, Group group)
    {
        Iterator<Map.Entry<Object, TreeNode<NodeData>>> it = parent.getChildren();

        while (it.hasNext())
        {
            Map.Entry<Object, TreeNode<NodeData>> entry = it.next();

            TreeNode<NodeData> child = entry.getValue();

            if (NodeData.DEVICE_GROUP_STRING.equals(child.getData().getType()))
            {
                // we found device group item, compare what we had found with our target
                if (Objects.equals(child.getData().getDevGroup().getId(), group.getId()))
                {
                    // found
                    log.debug(MessageStrings.get(""), group);
                    return child;
                }
            }
            else
            {
                // look recursively for a device item
                child = findTreeNodeForGroup(child, group);

                if (child != null)
                    return child;
            }
        }
        
        return null;
    }
    
    /**
     * Callback is invoked when a device is removed from a group.
     * <p>
     * It updates the group object stored in the corresponding tree node.
     * </p>
     * 
     * @param group device group where a device is removed from
     * @param device device being removed, not null value
     * 
     * @return indicates whether the affected group should be refreshed or not
     */
    public boolean onDeviceRemove(Group group, Device device)
    {
        TreeNode<NodeData> deviceNode;
        if ((deviceNode = findTreeNodeForGroup(rootNode, group)) != null)
        {
            // update group object
            deviceNode.getData().setDevGroup(group);

            log.info(MessageStrings.get(""), group);
            
            return false;
        }
        
        return false;
    }
    
    /**
     * Callback is invoked when a new device is added to a group.
     * <p>
     * It updates the group object stored in the corresponding tree node.
     * </p>
     * 
     * @param group device group where a device is added
     * @param device device being added, not null value
     * 
     * @return indicates whether the affected group should be refreshed or not
     */
    public boolean onDeviceAdd(Group group, Device device)
    {
        TreeNode<NodeData> deviceNode;
        if ((deviceNode = findTreeNodeForGroup(rootNode, group)) != null)
        {
            // update group object
            deviceNode.getData().setDevGroup(group);

            log.info(MessageStrings.get(""), group);
            
            return false;
        }

        return false;
    }


    /**
     * This callback is invoked after a group is successfully created.
     * <p>
     * It places a node for the newly created device group under the device groups node
     * of the tree, keyed by the group id.
     * </p>
     * 
     * @param group Device group object newly created device group object, never null
     */
    public void addGroupToWatchList(Group group)
    {
        TreeNode<NodeData> parent;
        if ((parent = rootNode.getChild(WATCH_NODE_ID)) != null)
            addDeviceGroupNodes(parent, Collections.singletonList(group), group.getId().intValue());
        else
            log.error(MessageStrings.get(""));
    }
    
    /**
     * This method places device group nodes as children of a parent node, starting at the
     * key specified by the argument. It creates nodes and sets them appropriately into tree structure.
     * The "All Devices" group is skipped.
     * 
     * @param parent parent node to place device group nodes to
     * @param groups device groups to create nodes for
     * @param nextKey key of the first created node
     * @return key following the last created node
     */
    private int addDeviceGroupNodes(TreeNode<NodeData> parent, Collection<Group> groups, int nextKey)
    {
        if (groups != null)
        {
            // place devicegroup as a node
            for (Iterator<Group> it = groups.iterator(); it.hasNext() ;)
            {
                Group group = it.next();

                if ("All Devices".equals(group.getName()))
                    continue;

                NodeData nodeData = new NodeData(NodeData.DEVICE_GROUP_STRING, group.getName(), group);
                TreeNodeImpl<NodeData> deviceNode = new TreeNodeImpl<NodeData>();
                deviceNode.setData(nodeData);
                deviceNode.setParent(parent);
                parent.addChild(new Integer(nextKey), deviceNode);
                nextKey++;
            }
        }
        
        return nextKey;
    }

    /**
     * This methos is meant to remove a UI device group object from the device groups tree.
     * If the removed node is the selected one, the selection is reset.
     * 
     * @param group device group which has been removed
     */
    public void onDeviceGroupRemove(Group group)
    {
        // remove group from the tree
        TreeNode<NodeData> deviceNode = findTreeNodeForGroup(rootNode, group);
        if (deviceNode == null)
            // node not found
            return;
        
        if (deviceNode == selectedNode)
        {
            // removing selected element - now we must select something else
            selectedNode = null;
            
            // reset device target display
            Events.instance().raiseEvent(DeviceEventListener.selectedDeviceGroupChange, new Object[] {null});
        }

        Iterator<Map.Entry<Object, TreeNode<NodeData>>> it = deviceNode.getParent().getChildren();
        while (it.hasNext())
            if (it.next().getValue() == deviceNode)
            {
                it.remove();
                break;
            }
    }

    /**
     * This method deletes the device group of the selected node. Only groups placed
     * directly under the device groups node can be deleted.
     * 
     */
    public void deleteSelectedDeviceGroup()
    {
        if (selectedNode == null)
        {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get(""));
            return;
        }
        
        NodeData dataNode = selectedNode.getData();
        if (!NodeData.DEVICE_GROUP_STRING.equals(dataNode.getType()) || dataNode.getDevGroup() == null)
        {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get(""));
            return;
        }
        
        if (selectedNode.getParent() != rootNode.getChild(WATCH_NODE_ID) ||
            "In-progress".equals(selectedNode.getData().getName()))
        {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, MessageStrings.get(""));
            return;
        }
        
        ServiceRegistry.getDeviceGroupService().deleteGroup(dataNode.devGroup);
        FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, null, MessageStrings.get(""), dataNode.devGroup.getName());
    }
    
    /**
     * This comparator is used for sorting tree node by device group name.
     * 
     */
    private class DeviceGroupNameComparator implements Comparator<Group>
    {
        public int compare(Group first, Group second)
        {
            return first.getName().compareTo(second.getName());
        }
    }
}
