/* Stand-in for RichFaces 3's org.richfaces.model.TreeNodeImpl (not served by any registry): only the members this project calls. */
package org.richfaces.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tree node keeping its children in a map, in the order they were added.
 */
public class TreeNodeImpl<T> implements TreeNode<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private T data;

	private TreeNode<T> parent;

	private final Map<Object, TreeNode<T>> children = new LinkedHashMap<Object, TreeNode<T>>();

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public TreeNode<T> getParent() {
		return parent;
	}

	public void setParent(TreeNode<T> parent) {
		this.parent = parent;
	}

	public void addChild(Object identifier, TreeNode<T> child) {
		children.put(identifier, child);
		child.setParent(this);
	}

	public TreeNode<T> getChild(Object identifier) {
		return children.get(identifier);
	}

	public Iterator<Map.Entry<Object, TreeNode<T>>> getChildren() {
		return children.entrySet().iterator();
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}
}
