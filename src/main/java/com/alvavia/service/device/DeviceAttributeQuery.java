/*
 * Builds and runs a native SQL query over devices from a chosen list of attributes, sort orders,
 * an optional date range and an optional tree of filters, then reshapes the rows to follow the
 * requested attribute order. Callers set the selection, sort orders and filter first, then call
 * query(), which reads that state without clearing it. query() turns every involved attribute into
 * one cached column expression, and the filter generator reuses that same map. The SQL is built in
 * SQLBuffer instances that keep text and positional parameters in step, possibly wrapped in outer
 * selects. The parameters are bound 1-based before execution.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.util.ReflectionUtils;

import unnamed.MessageStrings;

public class DeviceAttributeQuery {
	private static LogProvider log = Logging.getLogProvider(DeviceAttributeQuery.class);

	protected static final String EMPTY = "";

	private final EntityManager entityManager;
	private Date startDate;
	private Date endDate;
	/**
	 * Request order matters: query() copies this into a LinkedHashSet, so returned row cells
	 * follow it, and duplicates collapse into one column.
	 */
	private List<Attribute> selectedAttributes = new ArrayList<Attribute>();
	/**
	 * LinkedHashMap keeps ORDER BY terms in the order they were first added; adding an attribute
	 * again changes its direction but keeps its position.
	 */
	private Map<Attribute, Boolean> sortOrders = new LinkedHashMap<Attribute, Boolean>();
	/**
	 * Null means no filter condition and no filter wrapper query.
	 */
	private Filter filter = null;

	/**
	 * One entry per attribute: expression is the SQL used inside the select list and in inline
	 * filters, and alias is the label used by outer queries and ORDER BY.
	 */
	protected static class SqlColumnExpression {
		Attribute attribute;
		String alias;
		String expression;

		SqlColumnExpression(Attribute attribute, String expression, String alias) {
			this.attribute = attribute;
			this.expression = expression;
			this.alias = alias;
		}

		SqlColumnExpression() {
		}
	}

	/**
	 * The date range clause is emitted only when both dates are non-null; otherwise query() takes
	 * the other branch.
	 */
	public DeviceAttributeQuery(EntityManager entityManager, Date startDate, Date endDate) {
		this.entityManager = entityManager;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	/**
	 * Filter tree: PropertyFilter leaves, LogicFilter joining its children with one operator, and
	 * LogicalNOTFilter wrapping one child. getChildren lets containsNonFieldProperty walk the
	 * tree, and appendFilter rejects any other Filter type with IllegalArgumentException.
	 */
	public static class Filter {
		public static class PropertyFilter extends Filter {
			final Object value;
			final String operator;
			final Attribute attribute;

			public static final String EQUAL = "";
			public static final String NOTEQUAL = "";
			public static final String LESSTHAN = "";
			public static final String GREATERTHAN = "";
			public static final String GREATEROREQUAL = "";
			public static final String LESSOREQUAL = "";
			public static final String ISNULL = "";
			public static final String NOTNULL = "";
			public static final String BEGINSWITH = "";
			public static final String ENDSWITH = "";
			public static final String CONTAINS = "";
			public static final String IN = "";

			public Object getValue() {
				return value;
			}

			public Attribute getAttribute() {
				return attribute;
			}

			public String getOperator() {
				return operator;
			}

			/**
			 * Private, so leaves are made only through the Filter.property factories.
			 */
			private PropertyFilter(Attribute attribute, Object value, String operator) {
				this.attribute = attribute;
				this.value = value;
				this.operator = operator;
			}

			/**
			 * Looks up a static field of PropertyFilter by name and returns its value as text. An
			 * unknown name makes findField return null, and the resulting failure is rethrown as
			 * IllegalArgumentException carrying the name.
			 */
			public static String getConstant(String name) {
				try {
					Field field = ReflectionUtils.findField(PropertyFilter.class, name);
					return "" + field.get(null);
				} catch (Exception e) {
					throw new IllegalArgumentException(MessageStrings.decode("") + name, e);
				}
			}

		}

		public static final class LogicFilter extends Filter {
			private final List<Filter> filters;
			private final String operator;
			public static String AND = "AND";
			public static String OR = "";

			public List<Filter> getFilters() {
				return filters;
			}

			public String getOperator() {
				return operator;
			}

			private LogicFilter(List<Filter> filters, String operator) {
				this.filters = filters;
				this.operator = operator;
			}

			@Override
			public List<Filter> getChildren() {
				return filters;
			}
		}
		
		public static final class LogicalNOTFilter extends Filter {
			private final Filter filter;

			public Filter getFilter() {
				return filter;
			}

			private LogicalNOTFilter(Filter filter) {
				this.filter = filter;
			}

			@Override
			public List<Filter> getChildren() {
				// Exposes the negated filter so the tree walk descends into it.
				return Collections.singletonList(filter);
			}
		}

		/**
		 * Leaves have no children, which ends the recursion in containsNonFieldProperty.
		 */
		public List<Filter> getChildren() {
			return Collections.emptyList();
		}

		public static Filter and(List<Filter> filters) {
			return new LogicFilter(filters, LogicFilter.AND);
		}

		public static Filter or(List<Filter> filters) {
			return new LogicFilter(filters, LogicFilter.OR);
		}

		public static PropertyFilter property(Attribute attribute, Object value, String operator) {
			return new PropertyFilter(attribute, value, operator);
		}

		/**
		 * The value list must stay an Iterable, because appendFilter casts it back and emits one
		 * bound parameter per element.
		 */
		public static Filter property(Attribute attribute, Iterable<?> valueList) {
			return new PropertyFilter(attribute, valueList, PropertyFilter.IN);
		}

		/**
		 * An instance method, so it needs an existing Filter to be called on.
		 */
		public Filter not(Filter innerFilter) {
			return new LogicalNOTFilter(innerFilter);
		}
	}

	/**
	 * Memoized per attribute: the first call builds the entry and stores it in columnMap, and
	 * later calls return the same object, so the filter and the select list share the alias. A
	 * non-field attribute must be a DeviceAttribute. Its id is formatted with String.valueOf
	 * before MessageFormat, so id 1234 is inserted as "1234" and not as a locale-grouped number
	 * such as "1,234".
	 */
	private SqlColumnExpression buildColumnExpression(Attribute attribute,
			Map<Attribute, SqlColumnExpression> columnMap) {

		SqlColumnExpression result = columnMap.get(attribute);
		if (result != null) {
			return result;
		}

		String dataExpr = MessageStrings.decode("");
		SqlColumnExpression exp = new SqlColumnExpression();
		if (!isFieldProperty(attribute)) {
			DeviceAttribute da = (DeviceAttribute) attribute;

			if (false) {
				throw new UnsupportedOperationException(MessageStrings.decode(""));
			}

			exp.alias = MessageStrings.decode("") + da.getId();
			if (da.getDataType() == Attribute.DeviceAttributeDataType.STRING) {
				dataExpr = MessageStrings.decode("");
			} else if (!da.isUpTimeAgg() || startDate == null && endDate == null) {
				dataExpr = MessageStrings.decode("");
			}

			exp.expression = MessageFormat.format(dataExpr, String.valueOf(da.getId()));
			exp.attribute = attribute;
		} else {
			exp.attribute = attribute;
			exp.alias = attribute.getName();
			exp.expression = attribute.getName();
			if (EMPTY.equals(exp.expression)) {
				exp.expression = "";
			} else if (DeviceField.ID.equals(attribute)) {
				exp.expression = "";
			} else if (EMPTY.equals(exp.expression)) {
				exp.expression = "";
			}
		}
		columnMap.put(attribute, exp);
		return exp;
	}

	/**
	 * DeviceField always reports FIELDPROPERTY, so other Attribute implementations take the
	 * non-field path.
	 */
	private static boolean isFieldProperty(Attribute attribute) {
		return Attribute.DeviceAttributeCategory.FIELDPROPERTY.equals(attribute.getCategory());
	}

	public void addAttribute(Attribute attribute) {
		selectedAttributes.add(attribute);
	}

	/**
	 * Only Boolean.TRUE selects the first direction text; false and null both select the other.
	 */
	public void addSortOrder(Attribute attribute, Boolean ascending) {
		sortOrders.put(attribute, ascending);
	}

	// no attribute is currently moved out into the outer query
	private static boolean isExcluded(Attribute attribute) {
		return false;
	}

	/**
	 * Keeps SQL text and positional parameters in parallel. Each bound value adds a placeholder
	 * and one params entry at the same moment, so list order matches placeholder order. While
	 * bindParams is false, values are written into the text instead.
	 */
	protected class SQLBuffer {
		StringBuilder sql;
		List<Object> params = new ArrayList<Object>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(MessageStrings.decode(""));
		boolean bindParams = true;

		public SQLBuffer appendParam(Object val) {
			if (bindParams) {
				sql.append('?');
				params.add(val);
			} else {
				sql.append(MessageStrings.decode("") + val + MessageStrings.decode(""));
			}
			return this;
		}

		protected SQLBuffer() {
			sql = new StringBuilder();
		}

		public SQLBuffer appendDate(Date dt) {
			if (bindParams) {
				sql.append('?');
				params.add(dt);
			} else {
				sql.append(MessageStrings.decode("") + dateFormat.format(dt) + MessageStrings.decode(""));
			}
			return this;
		}

		/**
		 * In binding mode this records the value just as appendParam does and differs only in the
		 * placeholder text it writes.
		 */
		public SQLBuffer appendValue(Object val) {
			if (bindParams) {
				sql.append(MessageStrings.decode(""));
				params.add(val);
			} else {
				sql.append(MessageStrings.decode("") + val + MessageStrings.decode(""));
			}
			return this;
		}

		/**
		 * Appends the other buffer's text and parameters at the end of this one, which keeps
		 * placeholder order intact for nested buffers.
		 */
		public SQLBuffer append(SQLBuffer buf) {
			sql.append(buf.sql);
			params.addAll(buf.params);
			return this;
		}

		/**
		 * Checks only the text length; the IN builder uses it to tell the first element from later
		 * ones.
		 */
		public boolean isEmpty() {
			return sql.length() == 0;
		}

		@Override
		public String toString() {
			return new ToStringBuilder(null).append(MessageStrings.decode(""), sql)
					.append(MessageStrings.decode(""), params).toString();
		}

		public SQLBuffer append(CharSequence cs) {
			sql.append(cs);
			return this;
		}

		/**
		 * The first value is preceded by EMPTY and each later one by the decoded separator.
		 * Nothing is prepended while the buffer is still empty.
		 */
		public SQLBuffer appendJoined(List<String> values) {
			String sep = EMPTY;
			for (String val : values) {
				if (this.sql.length() > 0)
					sql.append(sep);
				sql.append(val);
				sep = MessageStrings.decode("");
			}
			return this;
		}
	}

	/**
	 * The buffer's own text and parameters form the filter condition. generate() must run before
	 * the generator is appended or its nonFieldProperty flag is read. It writes into the column
	 * map shared with query(), so attributes used only in the filter still gain column entries
	 * there.
	 */
	protected class FilterQueryGenerator extends SQLBuffer {
		final Filter filter;
		boolean nonFieldProperty = false;
		final Map<Attribute, SqlColumnExpression> columnExpressions;

		public void generate() {
			// One flag for the whole tree: if any leaf uses a non-field attribute, every leaf is
			// written against aliases and the condition goes into an outer wrapper query where
			// those aliases exist.
			nonFieldProperty = containsNonFieldProperty(filter);
			appendFilter(filter);
		}

		/**
		 * Depth-first and stops at the first non-field leaf. For example, and([IP_ADDR leaf,
		 * DeviceAttribute leaf]) returns true, so the IP_ADDR leaf is also written with its alias.
		 */
		private boolean containsNonFieldProperty(Filter filter) {
			if (filter instanceof Filter.PropertyFilter) {
				Filter.PropertyFilter pf = (Filter.PropertyFilter) filter;
				return !isFieldProperty(pf.attribute);
			}
			for (Filter fil : filter.getChildren()) {
				if (containsNonFieldProperty(fil))
					return true;
			}
			return false;
		}

		private FilterQueryGenerator(Filter filter, Map<Attribute, SqlColumnExpression> columnExpressions) {
			this.columnExpressions = columnExpressions;
			this.filter = filter;
		}

		private void appendFilter(Filter filter) {
			if (filter instanceof Filter.PropertyFilter) {
				Filter.PropertyFilter pf = (Filter.PropertyFilter) filter;
				SqlColumnExpression exp = buildColumnExpression(pf.attribute, columnExpressions);
				String exprn = nonFieldProperty ? exp.alias : exp.expression;
				if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, exprn, MessageStrings.decode(""), pf.value);
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, exprn, MessageStrings.decode(""), pf.value);
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, exprn, MessageStrings.decode(""), pf.value);
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, exprn, MessageStrings.decode(""), pf.value);
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, exprn, MessageStrings.decode(""), pf.value);
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, exprn, MessageStrings.decode(""), pf.value);
				} else if (EMPTY.equals(pf.operator)) {
					this.append(exprn).append(MessageStrings.decode(""));
				} else if (EMPTY.equals(pf.operator)) {
					this.append(exprn).append(MessageStrings.decode(""));
				} else if (EMPTY.equals(pf.operator)) {
					// The value must be non-null, since it is converted with toString() and
					// upper-cased before binding.
					appendCondition(exp.attribute, String.format(MessageStrings.decode(""), exprn),
							MessageStrings.decode(""),
							pf.value.toString().toUpperCase() + MessageStrings.decode(""));
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, String.format(MessageStrings.decode(""), exprn),
							MessageStrings.decode(""), MessageStrings.decode("")
							+ pf.value.toString().toUpperCase());
				} else if (EMPTY.equals(pf.operator)) {
					appendCondition(exp.attribute, String.format(MessageStrings.decode(""), exprn),
							MessageStrings.decode(""), MessageStrings.decode("")
							+ pf.value.toString().toUpperCase() + MessageStrings.decode(""));
				} else if (EMPTY.equals(pf.operator)) {
					// Built in a separate buffer so that an empty iterable contributes no text at
					// all; each element is bound as its own parameter.
					Iterable<?> paramList = (Iterable<?>) pf.value;
					SQLBuffer values = new SQLBuffer();
					for (Object obj : paramList) {
						if (values.isEmpty()) {
							values.append(exprn).append(MessageStrings.decode(""));
						} else {
							values.append(MessageStrings.decode(""));
						}
						values.appendParam(obj);
					}
					if (!values.isEmpty()) {
						values.append(MessageStrings.decode(""));
						this.append(values);
					}
				} else {
					// Any operator not matched above is rejected together with the offending
					// filter.
					throw new IllegalArgumentException(MessageStrings.decode("") + pf.operator
							+ MessageStrings.decode("") + filter);
				}
			} else if (filter instanceof Filter.LogicFilter) {
				// Children are written in list order, with the operator text placed only between
				// them.
				Filter.LogicFilter lf = (Filter.LogicFilter) filter;
				this.append(MessageStrings.decode(""));
				boolean first = true;
				for (Filter fil : lf.getFilters()) {
					if (!first)
						this.append(MessageStrings.decode("")).append(lf.getOperator())
								.append(MessageStrings.decode(""));
					else
						first = false;
					this.appendFilter(fil);
				}
				this.append(MessageStrings.decode(""));
			}  else if (filter instanceof Filter.LogicalNOTFilter) {
				Filter.LogicalNOTFilter lf = (Filter.LogicalNOTFilter) filter;
				this.append(MessageStrings.decode(""));
				this.appendFilter(lf.getFilter());
				this.append(MessageStrings.decode(""));
			} else {
				throw new IllegalArgumentException(MessageStrings.decode("") + filter);
			}
		}

		/**
		 * How the value is written depends on the attribute: non-field strings are bound with
		 * appendParam and other non-field types with appendValue. Field-property dates go through
		 * appendDate, and any other field value through appendParam.
		 */
		private void appendCondition(Attribute attribute, String exprn, String op, Object param) {
			this.append(exprn).append(MessageStrings.decode("")).append(op).append(MessageStrings.decode(""));
			if (!isFieldProperty(attribute)) {
				if (attribute.getDataType() == Attribute.DeviceAttributeDataType.STRING) {
					this.appendParam(param);
				} else {
					this.appendValue(param);
				}
			} else if (param instanceof Date) {
				this.appendDate((Date) param);
			} else {
				this.appendParam(param);
			}
		}
	}

	public List<Object[]> query() {
		// The set holds selected attributes first and sort keys after them, in first-seen order.
		// With nothing selected, ID is added so the query still has a column.
		Set<Attribute> attributes = new LinkedHashSet<Attribute>(selectedAttributes);
		attributes.addAll(sortOrders.keySet());
		if (selectedAttributes.isEmpty()) {
			attributes.add(DeviceField.ID);
		}
		Set<Attribute> excludedAttributes = new HashSet<Attribute>(0);

		for (Attribute da : attributes) {
			if (isExcluded(da))
				excludedAttributes.add(da);
		}

		// A HashMap, so the select-list order does not follow request order; attrColIndices below
		// maps it back.
		Map<Attribute, SqlColumnExpression> columnExpMap = new HashMap<Attribute, SqlColumnExpression>();
		for (Attribute attr : attributes) {
			buildColumnExpression(attr, columnExpMap);
		}

		FilterQueryGenerator filterGen = null;
		if (filter != null) {
			filterGen = new FilterQueryGenerator(filter, columnExpMap);
			filterGen.generate();
		} 

		// partition columns into field property, non-field property and excluded columns
		List<SqlColumnExpression> normalAttrCols = new ArrayList<SqlColumnExpression>();
		List<SqlColumnExpression> nonFieldPropertyCols = new ArrayList<SqlColumnExpression>();
		List<SqlColumnExpression> excludedAttrCols = new ArrayList<SqlColumnExpression>();
		List<String> sortExpList = new ArrayList<String>();
		List<String> normalAttrColumnNames = new ArrayList<String>();

		// Includes columns that only the filter added: non-field ones are always selected.
		// Field-property ones are selected only when requested, or when the filter runs in the
		// outer query and needs their aliases.
		for (SqlColumnExpression exp : columnExpMap.values()) {
			if (excludedAttributes.contains(exp.attribute)) {
				excludedAttrCols.add(exp);
				continue;
			}
			if (!isFieldProperty(exp.attribute)) {
				nonFieldPropertyCols.add(exp);
			} else if (attributes.contains(exp.attribute) || (filterGen != null && filterGen.nonFieldProperty)) {
				normalAttrColumnNames.add(exp.expression);
				normalAttrCols.add(exp);
			}
		}

		// Every sort key is in the attribute set and so has an entry; the exception guards that
		// rule.
		for (Map.Entry<Attribute, Boolean> sortProp : sortOrders.entrySet()) {
			String sortExp;
			SqlColumnExpression sortExpObject = columnExpMap.get(sortProp.getKey());
			if (sortExpObject == null) {
				throw new IllegalStateException(MessageStrings.decode("") + sortProp.getKey());
			}
			sortExp = sortExpObject.alias;
			if ("".equals(sortExpObject.attribute.getName())) {
				sortExp = MessageStrings.decode("") + sortExp + MessageStrings.decode("");
			}
			sortExpList.add(sortExp + MessageStrings.decode("") + (Boolean.TRUE.equals(sortProp.getValue())
					? MessageStrings.decode("") : MessageStrings.decode("")));
		}

		SQLBuffer sql = new SQLBuffer().append(MessageStrings.decode(""));
		List<Attribute> columnAttributes = new ArrayList<Attribute>();
		// Field-property columns come first, then non-field ones, with a separator only if
		// something was already written. columnAttributes records the attribute at each select
		// position.
		appendColumns(normalAttrCols, sql, columnAttributes);
		if (!nonFieldPropertyCols.isEmpty()) {
			if (!columnAttributes.isEmpty()) {
				sql.append(MessageStrings.decode(""));
			}
			appendColumns(nonFieldPropertyCols, sql, columnAttributes);

		}

		sql.append(MessageStrings.decode(""));
		// The start date is bound before the end date, matching placeholder order.
		if (startDate != null && endDate != null) {
			sql.append(MessageStrings.decode(""));
			sql.append(MessageStrings.decode("")).appendDate(startDate).append(MessageStrings.decode(""))
					.appendDate(endDate);
			sql.append(MessageStrings.decode(""));
		} else {
			sql.append(MessageStrings.decode(""));
		}

		// A filter over field properties only goes inline, using the raw column expressions.
		if (filterGen != null && !filterGen.nonFieldProperty) {
			sql.append(MessageStrings.decode("")).append(filterGen);
		}

		if (normalAttrColumnNames.size() > 0) {
			sql.append(MessageStrings.decode("")).appendJoined(normalAttrColumnNames);
		}

		if (!excludedAttrCols.isEmpty()) {
			SQLBuffer inner = new SQLBuffer();
			inner.append(MessageStrings.decode(""));
			appendColumns(excludedAttrCols, inner, columnAttributes);
			inner.append(MessageStrings.decode("")).append(sql).append(MessageStrings.decode(""));
			sql = inner;
		}

		// The filter is appended after the inner query, so its parameters follow the inner query's
		// date parameters, matching the text order.
		if (filterGen != null && filterGen.nonFieldProperty) {
			SQLBuffer actualSql = new SQLBuffer();
			actualSql.append(MessageStrings.decode(""));
			actualSql.append(MessageStrings.decode("")).append(sql).append(MessageStrings.decode(""));
			actualSql.append(MessageStrings.decode(""));
			actualSql.append(filterGen);
			sql = actualSql;
		}

		if (selectedAttributes.isEmpty()) {
			SQLBuffer actualSql = new SQLBuffer();
			actualSql.append(MessageStrings.decode(""));
			actualSql.append(MessageStrings.decode("")).append(sql).append(MessageStrings.decode(""));
			if (selectedAttributes.isEmpty()) {
				actualSql.append(MessageStrings.decode(""));
			}
			sql = actualSql;
		}

		if (!sortExpList.isEmpty()) {
			sql.append(MessageStrings.decode("")).appendJoined(sortExpList);
		}

		// Maps each attribute in set order to its select position. For example, attributes [A, B]
		// with select columns [B, A] give indices [1, 0].
		Integer[] attrColIndices = new Integer[attributes.size()];

		int count = 0;
		for (Attribute da : attributes) {
			for (int i = 0; i < columnAttributes.size(); i++) {
				if (da.equals(columnAttributes.get(i))) {
					attrColIndices[count] = i;
					break;
				}
			}
			count++;
		}

		Query query;
		// With no selection, rows are mapped to Device entities instead of column arrays.
		if (selectedAttributes.isEmpty()) {
			query = entityManager.createNativeQuery(sql.sql.toString(), Device.class);
		} else {
			query = entityManager.createNativeQuery(sql.sql.toString());
		}
		// JPA positional parameters are 1-based.
		for (int i = 0; i < sql.params.size(); i++) {
			query = query.setParameter(i + 1, sql.params.get(i));
		}

		long startTs = System.currentTimeMillis();

		@SuppressWarnings("unchecked")
		List<Object> result = query.getResultList();
		log.info(MessageStrings.decode("") + (System.currentTimeMillis() - startTs));

		List<Object[]> processed = new ArrayList<Object[]>(result.size());
		// A single-column query returns bare values and the entity query returns Device objects,
		// so in those cases each row is wrapped in a one-element array instead of being cast to
		// Object[].
		if (!selectedAttributes.isEmpty() && attrColIndices.length > 1) {
			Pattern contentPattern = Pattern.compile(MessageStrings.decode(""));
			for (Object obj : result) {
				Object[] cells = (Object[]) obj;
				Object[] newLine = new Object[attributes.size()];
				for (int i = 0; i < attrColIndices.length; i++) {
					newLine[i] = cells[attrColIndices[i]];
					// For selected attributes with that name, group 1 of the pattern replaces the
					// cell. If matching fails, the raw value is kept and the failure is logged.
					if (i < selectedAttributes.size() && selectedAttributes.get(i).getName().equals("")) {
						try {
							Matcher matcher = contentPattern.matcher("" + newLine[i]);
							if (matcher.find()) {
								newLine[i] = matcher.group(1);
							}
						} catch (Exception e) {
							log.info(MessageStrings.decode("") + newLine[i], e);
						}
					}
				}
				processed.add(newLine);
			}
		} else {
			for (Object row : result) {
				Object[] newLine = new Object[1];
				newLine[0] = row;
				processed.add(newLine);
			}
		}
		return processed;
	}

	/**
	 * Writes each column as expression plus alias and records its attribute in names in the same
	 * order. Because names accumulates across calls, index i of names is select column i.
	 */
	private void appendColumns(List<SqlColumnExpression> columns, SQLBuffer sql, List<Attribute> names) {
		String sep = EMPTY;
		for (SqlColumnExpression colExpr : columns) {
			sql.append(sep);
			if ("".equals(colExpr.expression)) {
				sql.append(MessageStrings.decode("") + colExpr.expression + MessageStrings.decode("")
						+ colExpr.alias);
			} else {
				sql.append(colExpr.expression + MessageStrings.decode("") + colExpr.alias);
			}
			names.add(colExpr.attribute);
			sep = MessageStrings.decode("");
		}
	}

}
