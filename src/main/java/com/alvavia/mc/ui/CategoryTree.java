/*
 * Session-scoped, login-restricted component that builds the category navigation tree from a fixed
 * list of handlers and tracks the selected category. getRootNode builds the tree lazily; building
 * fills the name-to-handler map and makes the first category that yields a node the current one.
 * getTableView then creates an Ajax panel whose single Include child shows the current category's
 * view. processSelection reads the selected node from the tree event, switches the category
 * through setCurrentCategory, which retargets that Include, and passes the node to the owning
 * handler. Seam serializes concurrent calls on the component, waiting up to 15 seconds.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.ui.devices.DeviceTree;
import com.alvavia.mc.ui.events.EventTree;
import com.alvavia.mc.ui.firmware.FirmwareTree;

import java.util.HashMap;
import java.util.Map;

import org.ajax4jsf.component.html.HtmlAjaxOutputPanel;
import org.ajax4jsf.component.html.Include;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.log.Log;
import org.richfaces.component.UITree;
import org.richfaces.component.html.HtmlTree;
import org.richfaces.component.state.TreeStateAdvisor;
import org.richfaces.event.NodeSelectedEvent;
import org.richfaces.model.TreeNode;
import org.richfaces.model.TreeNodeImpl;

import unnamed.MessageStrings;

/**
 * Central place for managing categories:
 * - holds the map of category handlers by category name
 * - passes node selections to the handler of the selected category
 * 
 */
@Name("categoryTree")
@Scope(ScopeType.SESSION)
@Synchronized(timeout=15*1000L)
@Restrict("#{identity.loggedIn}")
public class CategoryTree {

	private String currentCategory;
	/**
	 * Holds only handlers whose navigation tree was non-null, and is filled only by buildTree. It
	 * is null until the first getRootNode call, so processSelection depends on the tree having
	 * been built before.
	 */
	private Map<String, CategoryHandler> categories;
	private TreeNode<CategoryTreeNode> rootNode = null;
	private HtmlAjaxOutputPanel tableView;
	private TreeStateAdvisor stateAdvisor;
	//handlers for the category tree categories
    private CategoryHandler[] categoryList = {
    		new DeviceTree(),
    		new FirmwareTree(),
    		new EventTree()
    };

	//*****
	// Property accessors
	//*****
	
	public TreeNode<CategoryTreeNode> getRootNode() {
		// The first call has side effects: it fills categories and may set currentCategory.
		if (rootNode == null) {
			rootNode = buildTree(); 
		}
		return rootNode;
	}
	
	
	public String getCurrentCategory() {
		return currentCategory;
	}
	
	
	@Logger
	private static Log log;
	
	/**
	 * Output panel that includes the view of the current category.
	 * 
	 * @return HtmlAjaxOutputPanel including the current category's view
	 */
	public HtmlAjaxOutputPanel getTableView() {
		log.info(MessageStrings.get(""));

		// The panel is built once. getRootNode is called first so that currentCategory is set
		// before it goes into the view id.
		if (tableView == null) {
			
			//get view current category
			getRootNode();
			tableView = new HtmlAjaxOutputPanel();
			tableView.setAjaxRendered(true);
			tableView.setId(MessageStrings.get(""));

			Include include = new Include();
			// The view id is the category name plus a fixed suffix; setCurrentCategory rewrites
			// the id on this same Include.
			include.setViewId(currentCategory + MessageStrings.get(""));

			// setCurrentCategory casts child 0 of the panel to Include, so this must stay the
			// panel's first child.
			tableView.getChildren().add(include);
		}
	
		return tableView;
	}

	/**
	 * Category tree selection event
	 * @param event
	 */
	public void processSelection(NodeSelectedEvent event) {
		//don't process invalid event
		if (event == null || !(event.getSource() instanceof HtmlTree)) {
			return;
		}
		
		HtmlTree tree = (HtmlTree)event.getSource();
		// The event's row key is mapped back to the model node that the handlers built.
		TreeNode treeNode = tree.getModelTreeNode(tree.getRowKey());
		if (treeNode== null) {
			return;
		}
		// Every model node is expected to carry a CategoryTreeNode as its data.
		CategoryTreeNode node = (CategoryTreeNode)treeNode.getData();
		log.info(MessageStrings.get("")+node.getCategory());
		//switch only if the category changed
		if(!node.getCategory().equals(getCurrentCategory())) {
			log.info(MessageStrings.get("")+getCurrentCategory()+MessageStrings.get("")+node.getCategory());
			this.setCurrentCategory(node.getCategory());					
		}
		
		// Handlers whose tree was empty are not in the map, so selections for them are dropped. A
		// handler is notified even when the category did not change.
		CategoryHandler handler = categories.get(node.getCategory());
		if(handler!=null) handler.nodeSelected(node);
	}


	/**
	 * Sets currently selected main category and includes its view in the table view.
	 * 
	 * @param currentCategory
	 */
	public void setCurrentCategory(String currentCategory) {
		this.currentCategory = currentCategory;
		// Before getTableView has run there is no panel. The category is then used when the panel
		// is first built.
		if (tableView != null) {
			((Include) tableView.getChildren().get(0)).setViewId(currentCategory + MessageStrings.get(""));
		}
	}


	public void setTableView(HtmlAjaxOutputPanel tableView) {
		this.tableView = tableView;
	}


	private TreeNode<CategoryTreeNode> buildTree() {
		TreeNode<CategoryTreeNode> root = new TreeNodeImpl<CategoryTreeNode>();
		//put views for each category into tree
		TreeNodeIdAllocator idAllocator = new TreeNodeIdAllocator();
		categories = new HashMap<String, CategoryHandler>();

		// Handler order sets both the order of the top-level children and which category becomes
		// current by default.
		for (CategoryHandler handler : categoryList) {
			TreeNode<CategoryTreeNode> node = handler.buildNavigationTree(idAllocator);
			if (node != null) {
				categories.put(handler.getCategoryName(), handler);
				if (currentCategory == null) {
					currentCategory = node.getData().getCategory();
				}
				// The key comes from the allocator that the handlers also used, so keys are unique
				// across the whole tree. For example, if the handlers took ids 1 to 5, this child
				// gets 6.
				root.addChild(idAllocator.getNextId(), node);
			}
		}
		return root;
	}
	
	public CategoryTree() {
		super();
		rootNode = null;
		categories = null;
		stateAdvisor = new CategoryStateAdvisor();
		currentCategory = null;
		tableView = null;
	}
	
	/**
	 * Class for incremental id allocation during treebuilding
	 */
	public static class TreeNodeIdAllocator {
		/**
		 * Starts at 0, so the first id handed out is 1.
		 */
		private int nodeId;
		public synchronized Integer getNextId() {
			return new Integer(++nodeId);
		}
		public TreeNodeIdAllocator() {
		    nodeId = 0;
		}
	}
	
	
	private class CategoryStateAdvisor implements TreeStateAdvisor {

		public Boolean adviseNodeOpened(UITree uiTree) {
			log.info(MessageStrings.get(""));
			CategoryTreeNode tn = (CategoryTreeNode)uiTree.getTreeNode().getData();
			// Returning null leaves the open state to the tree component's own handling.
			if (tn == null || tn.getType() == null) {
				return null;
			}
			// Only nodes of the one type tested here are forced open; all other types fall back to
			// the component.
			if (!tn.getType().equals("")) {
				return null;
			}
			log.info(MessageStrings.get("")+tn+MessageStrings.get(""));
			return Boolean.TRUE;
		}
		
		public Boolean adviseNodeSelected(UITree uiTree) {
			return null;
		}
		
	}


	public TreeStateAdvisor getStateAdvisor() {
		return stateAdvisor;
	}
	
}
