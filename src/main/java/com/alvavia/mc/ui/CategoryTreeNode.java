/*
 * Data carried by each node of the category tree. The type is read by the tree's state advisor,
 * the category routes selections to a handler, and the name is the label that toString returns.
 * The description and the data object are optional.
 */
package com.alvavia.mc.ui;

/**
 * Tree node representing category
 */
public class CategoryTreeNode {
	private String type;
	private String name;
	private String category;
	
	public void setType(String type) {
		this.type = type;
	}

	public CategoryTreeNode(String type, String category, String name, Object data) {
		// The name doubles as the description.
		this(type, category, name, name, data);
	}
	
	public void setData(Object data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CategoryTreeNode(String type, String category, String name, String description, Object data) {
		this.type = type;
		this.category = category;
		this.name = name;
		this.description = description;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	private String description;
	
	//type values
	public static final String TYPE_LEAF = "level-leaf";
	/**
	 * Level constants for the type field; the state advisor compares the type against a literal.
	 */
	public static final String TYPE_LEVEL_1 = "level-1";
	public static final String TYPE_LEVEL_2 = "level-2";
	
	//may be null
	private Object data;
	
}
