package com.alvavia.mc.ui;

import org.richfaces.model.TreeNodeImpl;

/**
 * Category of the navigation tree that is a single node: its view is shown by the category
 * tree on selection.
 */
public abstract class SingleNodeCategory implements CategoryHandler {

	/** Category name, also the view id of the category without its suffix. */
	private final String category;

	private final String label;

	protected SingleNodeCategory(String category, String label) {
		this.category = category;
		this.label = label;
	}

	public String getCategoryName() {
		return category;
	}

	public void nodeSelected(CategoryTreeNode node) {
	}

	public TreeNodeImpl<CategoryTreeNode> buildNavigationTree(CategoryTree.TreeNodeIdAllocator idAllocator) {
		TreeNodeImpl<CategoryTreeNode> node = new TreeNodeImpl<CategoryTreeNode>();
		node.setData(new CategoryTreeNode(CategoryTreeNode.TYPE_LEVEL_1, category, label, null));
		return node;
	}
}
