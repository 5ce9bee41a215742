package com.alvavia.mc.ui.devices;

import com.alvavia.mc.ui.CategoryHandler;
import com.alvavia.mc.ui.CategoryTree;
import com.alvavia.mc.ui.CategoryTreeNode;

import org.richfaces.model.TreeNodeImpl;

/**
 * Category of the navigation tree that shows the device view.
 */
public class DeviceTree implements CategoryHandler {

	/** Category name, also the view id of the category without its suffix. */
	private static final String CATEGORY = "/devices";

	private static final String LABEL = "Devices";

	public String getCategoryName() {
		return CATEGORY;
	}

	/**
	 * The category is a single node: its view is shown by the category tree on selection.
	 */
	public void nodeSelected(CategoryTreeNode node) {
	}

	public TreeNodeImpl<CategoryTreeNode> buildNavigationTree(CategoryTree.TreeNodeIdAllocator idAllocator) {
		TreeNodeImpl<CategoryTreeNode> node = new TreeNodeImpl<CategoryTreeNode>();
		node.setData(new CategoryTreeNode(CategoryTreeNode.TYPE_LEVEL_1, CATEGORY, LABEL, null));
		return node;
	}
}
