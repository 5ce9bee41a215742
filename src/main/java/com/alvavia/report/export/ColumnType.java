package com.alvavia.report.export;

/**
 * Type of a report column: selects how {@link ValueFormatter} writes and reads its values.
 */
public enum ColumnType {

	STRING,

	INTEGER,

	FLOAT,

	CURRENCY,

	PERCENTAGE,

	DATE

}
