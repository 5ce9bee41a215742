package com.alvavia.mc.ui;

import org.richfaces.model.TreeNodeImpl;

/**
 * All pieces of the user interface, that contribute to the
 * list of categories in the category tree must implement
 * this interface.
 */
public interface CategoryHandler { 

    /**
     * @return CategoryTree category name
     */
    String getCategoryName();

    /**
     * @param node not null selected node, can be ignored
     */
    void nodeSelected(CategoryTreeNode node);

    /**
     * @return null, if we don't have elements to show.
     */
    TreeNodeImpl<CategoryTreeNode> buildNavigationTree(CategoryTree.TreeNodeIdAllocator idAllocator);
}
