package com.alvavia.mc.ui.datamodel;

import java.util.List;

import javax.faces.model.DataModel;
import javax.faces.model.DataModelEvent;
import javax.faces.model.DataModelListener;

/**
 * Data model that loads its rows on demand, one block at a time, so that a
 * paged table reads only the rows it shows.
 *
 * @param <T> type of a row
 * @param <ID> type of the id of a row
 */
public abstract class BaseExtendedDataModel<T, ID> extends DataModel {

	/** Number of rows read by one call of {@link #getList(Integer, Integer)}. */
	private static final int BLOCK_SIZE = 50;

	/** Rows of the loaded block. */
	protected List<T> listRow;

	/** Index of the first row of {@link #listRow}. */
	private int firstRow = -1;

	private int rowIndex = -1;

	private Long rowCount;

	/**
	 * Reads rows.
	 *
	 * @param firstResult index of the first row
	 * @param maxResults maximum number of rows
	 * @return the rows
	 */
	public abstract List<T> getList(Integer firstResult, Integer maxResults);

	/**
	 * @return number of all rows
	 */
	public abstract Long getCount();

	/**
	 * @param id id of a row
	 * @return the row of this id, or null
	 */
	public abstract T findById(ID id);

	@Override
	public int getRowCount() {
		if (rowCount == null) {
			rowCount = getCount();
		}
		return (rowCount == null) ? -1 : rowCount.intValue();
	}

	@Override
	public boolean isRowAvailable() {
		if (rowIndex < 0) {
			return false;
		}
		if (listRow != null && firstRow >= 0 && rowIndex >= firstRow && rowIndex < firstRow + listRow.size()) {
			return true;
		}
		int count = getRowCount();
		if (count >= 0 && rowIndex >= count) {
			return false;
		}
		listRow = getList(rowIndex, BLOCK_SIZE);
		firstRow = rowIndex;
		return listRow != null && !listRow.isEmpty();
	}

	@Override
	public Object getRowData() {
		if (rowIndex < 0) {
			return null;
		}
		if (!isRowAvailable()) {
			throw new IllegalArgumentException("row " + rowIndex + " is not available");
		}
		return listRow.get(rowIndex - firstRow);
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public void setRowIndex(int rowIndex) {
		if (rowIndex < -1) {
			throw new IllegalArgumentException("row index " + rowIndex);
		}
		int oldIndex = this.rowIndex;
		this.rowIndex = rowIndex;
		DataModelListener[] listeners = getDataModelListeners();
		if (oldIndex != rowIndex && listeners != null && listeners.length > 0) {
			Object rowData = isRowAvailable() ? getRowData() : null;
			DataModelEvent event = new DataModelEvent(this, rowIndex, rowData);
			for (DataModelListener listener : listeners) {
				listener.rowSelected(event);
			}
		}
	}

	@Override
	public Object getWrappedData() {
		return listRow;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setWrappedData(Object data) {
		listRow = (List<T>) data;
		firstRow = (data == null) ? -1 : 0;
		rowCount = null;
		setRowIndex((data == null) ? -1 : 0);
	}
}
