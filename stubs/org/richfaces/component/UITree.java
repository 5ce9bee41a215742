/* Stand-in for RichFaces 3's org.richfaces.component.UITree (not served by any registry): only the members this project calls. */
package org.richfaces.component;

import java.util.List;

import javax.faces.component.UIComponentBase;

import org.richfaces.component.state.TreeStateAdvisor;
import org.richfaces.model.TreeNode;

/**
 * Tree component over a tree of {@link TreeNode}s. The row key names the
 * current node: the list of child ids from the root to it (a single id names
 * a child of the root, null the root itself).
 */
@SuppressWarnings("rawtypes")
public abstract class UITree extends UIComponentBase {

	private TreeNode value;

	private Object rowKey;

	private TreeStateAdvisor stateAdvisor;

	public void setValue(TreeNode value) {
		this.value = value;
	}

	public void setStateAdvisor(TreeStateAdvisor stateAdvisor) {
		this.stateAdvisor = stateAdvisor;
	}

	public Object getRowKey() {
		return rowKey;
	}

	public void setRowKey(Object rowKey) {
		this.rowKey = rowKey;
	}

	/**
	 * @return the node of the given row key, null when there is none
	 */
	public TreeNode getModelTreeNode(Object rowKey) {
		TreeNode node = value;
		if (node == null || rowKey == null) {
			return node;
		}
		if (rowKey instanceof List<?>) {
			for (Object id : (List<?>) rowKey) {
				node = node.getChild(id);
				if (node == null) {
					return null;
				}
			}
			return node;
		}
		return node.getChild(rowKey);
	}

	/**
	 * @return the current node
	 */
	public TreeNode getTreeNode() {
		return getModelTreeNode(rowKey);
	}

	/**
	 * @return the data of the current node
	 */
	public Object getRowData() {
		TreeNode node = getTreeNode();
		return node != null ? node.getData() : null;
	}

	public boolean isLeaf() {
		TreeNode node = getTreeNode();
		return node == null || node.isLeaf();
	}

	/**
	 * @return whether the state advisor tells the current node is opened
	 */
	public boolean isExpanded() {
		return stateAdvisor != null && Boolean.TRUE.equals(stateAdvisor.adviseNodeOpened(this));
	}
}
