/*
 * Tests CategoryTree and DeviceGroupsAction, both created through Seam, against a
 * DeviceGroupService proxy installed in the service registry before each test and removed after
 * it. The proxy answers from the groupings map, copying the list on each call. A test can
 * therefore change the map after a tree is built to show what the service returns later. The tests
 * check the tree layout and keys, how selection switches categories, and that only an essid change
 * rebuilds and refreshes the network groups. They also check that created, renewed and removed
 * groups update the static and criteria node.
 */
package com.alvavia.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.service.ServiceRegistryBeans;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ajax4jsf.component.html.HtmlAjaxOutputPanel;
import org.ajax4jsf.component.html.Include;
import org.jboss.seam.Component;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.richfaces.component.html.HtmlTree;
import org.richfaces.event.NodeSelectedEvent;
import org.richfaces.model.TreeNode;

/**
 * The category tree and the device groups tree built from the device group service.
 */
public class NavigationTreeTest {

	/**
	 * Keyed by attribute name for getAttributeGrouping, plus "static" and "criteria" for the two
	 * finders.
	 */
	private final Map<String, List<Group>> groupings = new HashMap<String, List<Group>>();

	/**
	 * The group of all devices, id 100; it is also put in the essid list so the tree must leave it
	 * out there.
	 */
	private final Group all = group(100, "All Devices");

	/**
	 * The registry state returned by replace, given back in restore.
	 */
	private Object savedContext;

	/**
	 * A static group with no devices whose id is set in an instance initializer, as read groups
	 * carry one.
	 */
	private static Group group(final long key, String name) {
		return new DeviceGroupStaticImpl(name, new ArrayList<Device>()) {
			{
				setId(key);
			}
		};
	}

	@Before
	public void groupService() throws Exception {
		// The essid list is out of name order and holds the all-devices group; it is a mutable
		// ArrayList so a test can swap its contents.
		groupings.put("essid", new ArrayList<Group>(Arrays.asList(group(2, "net-b"), all, group(1, "net-a"))));
		groupings.put("shortVersion", new ArrayList<Group>(Arrays.asList(group(3, "v2"))));
		groupings.put("static", Arrays.asList(group(4, "roof")));
		groupings.put("criteria", Arrays.asList(group(5, "lab")));
		// Any method not handled below throws UnsupportedOperationException, so the test fails if
		// the tree asks the service for anything else.
		final DeviceGroupService service = (DeviceGroupService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DeviceGroupService.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAllDevicesGroup":
						return all;
					case "findStaticGroups":
						return new ArrayList<Group>(groupings.get("static"));
					case "findCriteriaGroups":
						return new ArrayList<Group>(groupings.get("criteria"));
					case "getAttributeGrouping":
						// args[0] is the attribute name; only "essid" and "shortVersion" have
						// entries, and the list is copied at call time.
						List<Group> groups = new ArrayList<Group>(groupings.get(args[0]));
						// A lambda stands in for AttributeGrouping, whose single method returns
						// the copied groups.
						return (DeviceGroupService.AttributeGrouping) () -> groups;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		// Every service type asked of the registry gets this proxy.
		savedContext = ServiceRegistryBeans.replace(type -> service);
	}

	@After
	public void restore() throws Exception {
		ServiceRegistryBeans.restore(savedContext);
	}

	/** created as Seam creates it, with its logger */
	private static DeviceGroupsAction action() {
		return (DeviceGroupsAction) Component.getInstance(DeviceGroupsAction.class);
	}

	/**
	 * Lists each child as "key=name" in the tree's iteration order.
	 */
	private static List<String> names(TreeNode<DeviceGroupsAction.NodeData> node) {
		List<String> names = new ArrayList<String>();
		for (Iterator<Map.Entry<Object, TreeNode<DeviceGroupsAction.NodeData>>> it = node.getChildren(); it.hasNext();) {
			Map.Entry<Object, TreeNode<DeviceGroupsAction.NodeData>> e = it.next();
			names.add(e.getKey() + "=" + e.getValue().getData().getName());
		}
		return names;
	}

	@Test
	public void categoryTreeHoldsEachCategoryAndSwitchesOnSelection() {
		CategoryTree categories = (CategoryTree) Component.getInstance(CategoryTree.class);
		TreeNode<CategoryTreeNode> root = categories.getRootNode();
		// The root is built once and returned again on later calls.
		assertSame(root, categories.getRootNode());
		// Categories are keyed 1 to 3, and there is no fourth child.
		assertEquals("/devices", root.getChild(1).getData().getCategory());
		assertEquals("/firmware", root.getChild(2).getData().getCategory());
		assertEquals("/events", root.getChild(3).getData().getCategory());
		assertNull(root.getChild(4));
		assertEquals("/devices", categories.getCurrentCategory());
		// the table view as the restored page binds it
		HtmlAjaxOutputPanel tableView = new HtmlAjaxOutputPanel();
		Include include = new Include();
		tableView.getChildren().add(include);
		// Gives the tree the include whose view id a selection switches.
		categories.setTableView(tableView);

		HtmlTree tree = new HtmlTree();
		tree.setValue(root);
		// Row key 2 selects the firmware node, so the category and the included view follow it.
		tree.setRowKey(2);
		categories.processSelection(new NodeSelectedEvent(tree));
		assertEquals("/firmware", categories.getCurrentCategory());
		assertTrue(include.getViewId(), include.getViewId().startsWith("/firmware"));
		// Key 9 matches no node, and the current category stays as it was.
		tree.setRowKey(9);
		categories.processSelection(new NodeSelectedEvent(tree));
		assertEquals("/firmware", categories.getCurrentCategory());
	}

	@Test
	public void deviceGroupsTreeIsBuiltFromTheGroupings() {
		TreeNode<DeviceGroupsAction.NodeData> root = action().getDeviceGroupsRoot();
		// Top-level keys in order: 2 holds the all-devices group, 1 the networks by essid, 3 the
		// static and criteria groups, 4 the versions.
		assertEquals(Arrays.asList(2, 1, 3, 4), keys(root));
		assertSame(all, root.getChild(2).getData().getDevGroup());
		// sorted by name, without the group of all devices, keyed from 1
		assertEquals(Arrays.asList("1=net-a", "2=net-b"), names(root.getChild(1)));
		// Static and criteria groups are merged under one node and sorted by name, so "lab" comes
		// before "roof".
		assertEquals(Arrays.asList("1=lab", "2=roof"), names(root.getChild(3)));
		assertEquals(Arrays.asList("1=v2"), names(root.getChild(4)));
		assertTrue(root.getChild(1).getData().isExpanded());
		// Child nodes link back to the root as their parent.
		assertSame(root, root.getChild(4).getParent());
	}

	private static List<Object> keys(TreeNode<?> node) {
		List<Object> keys = new ArrayList<Object>();
		for (Iterator<? extends Map.Entry<Object, ?>> it = node.getChildren(); it.hasNext();) {
			keys.add(it.next().getKey());
		}
		return keys;
	}

	@Test
	public void changedEssidRefreshesTheNetworkGroups() {
		DeviceGroupsAction action = action();
		TreeNode<DeviceGroupsAction.NodeData> root = action.getDeviceGroupsRoot();
		Group netA = group(1, "net-a");
		// After the tree is built, the service's networks become net-a (id 1) and net-c (id 6).
		groupings.put("essid", new ArrayList<Group>(Arrays.asList(netA, group(6, "net-c"))));
		List<String> refreshed = new ArrayList<String>();
		// Records the regions the action asks to refresh instead of scheduling them.
		DeviceEventSessionListener listener = new DeviceEventSessionListener() {
			@Override
			public void scheduleAjaxRegionRefresh(String region) {
				refreshed.add(region);
			}
		};

		// An uptime change neither refreshes nor rebuilds the tree.
		action.onDeviceUpdate(change("uptime"), listener);
		assertTrue(refreshed.isEmpty());
		assertEquals(Arrays.asList("1=net-a", "2=net-b"), names(root.getChild(1)));

		action.onDeviceUpdate(change("essid"), listener);
		assertEquals(Arrays.asList("deviceGroupsTree"), refreshed);
		// net-b's key 2 is not reused: the children kept 1 and the new group took the next key, 3.
		assertEquals(Arrays.asList("1=net-a", "3=net-c"), names(root.getChild(1)));
		// The node under key 1 now holds the instance from the new answer, not the one from the
		// first build.
		assertSame(netA, root.getChild(1).getChild(1).getData().getDevGroup());
		// Only the network node is rebuilt; the version groups stay as they were.
		assertEquals(Arrays.asList("1=v2"), names(root.getChild(4)));
	}

	private static DeviceChangeTracker change(String attribute) {
		// A tracker with no device that records one change of the named attribute.
		DeviceChangeTracker tracker = new DeviceChangeTracker(null);
		tracker.recordChange(new DeviceAttribute(attribute), "old", "new");
		return tracker;
	}

	@Test
	public void createdGroupIsWatchedAndRemovedGroupLeavesTheTree() {
		DeviceGroupsAction action = action();
		TreeNode<DeviceGroupsAction.NodeData> root = action.getDeviceGroupsRoot();
		Group created = group(42, "tower");
		action.onDeviceGroupCreate(created);
		// A created group lands under the static and criteria node keyed by its id, 42, not by
		// position.
		assertSame(created, root.getChild(3).getChild(42).getData().getDevGroup());

		Group renewed = group(42, "tower");
		// A different instance with the same id makes onDeviceAdd return false and replaces the
		// group held in the node.
		assertFalse(action.onDeviceAdd(renewed, null));
		assertSame(renewed, root.getChild(3).getChild(42).getData().getDevGroup());

		action.onDeviceGroupRemove(renewed);
		assertNull(root.getChild(3).getChild(42));
		// Removal goes by id: a new instance with id 1 removes net-a from the networks.
		action.onDeviceGroupRemove(group(1, "net-a"));
		assertEquals(Arrays.asList("2=net-b"), names(root.getChild(1)));
		// Top-level nodes stay even after their children are removed.
		assertEquals(Arrays.asList(2, 1, 3, 4), keys(root));

		// a container clicked while no group is selected
		HtmlTree tree = new HtmlTree();
		tree.setValue(root);
		// Key 1 is the networks container, which holds no group, so processing the action leaves
		// no node selected.
		tree.setRowKey(1);
		action.processSelection(new NodeSelectedEvent(tree));
		action.processAction(null);
		assertNull(action.getSelectedNode());
	}
}
