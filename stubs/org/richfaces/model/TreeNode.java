/* Stand-in for RichFaces 3's org.richfaces.model.TreeNode (not served by any registry): only the members this project calls. */
package org.richfaces.model;

import java.util.Iterator;
import java.util.Map;

/**
 * A node of a tree: some data, a parent and children keyed by an id.
 */
public interface TreeNode<T> {

	T getData();

	void setData(T data);

	TreeNode<T> getParent();

	void setParent(TreeNode<T> parent);

	void addChild(Object identifier, TreeNode<T> child);

	TreeNode<T> getChild(Object identifier);

	/**
	 * @return the children with their ids, in the order they were added; the
	 *         iterator can remove
	 */
	Iterator<Map.Entry<Object, TreeNode<T>>> getChildren();

	boolean isLeaf();
}
