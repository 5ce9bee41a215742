/* Stand-in for RichFaces 3's org.richfaces.model.SortField (not served by any registry): only the members this project calls. */
package org.richfaces.model;

import java.io.Serializable;

/**
 * Sort order of one column: the column name and whether it sorts ascending
 * (null: not sorted). A bean, as it is copied with BeanUtils.
 */
public class SortField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private Boolean ascending;

	public SortField(String name, Boolean ascending) {
		this.name = name;
		this.ascending = ascending;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getAscending() {
		return ascending;
	}

	public void setAscending(Boolean ascending) {
		this.ascending = ascending;
	}
}
