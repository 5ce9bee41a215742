/*
 * Answers a device attribute query in memory: query() takes every device with its stats list from
 * the DeviceStatsCache, wraps each in a DeviceInfo, drops those the filter tree rejects, sorts the
 * rest and turns them into rows. Callers configure it first through addAttribute, addSortOrder and
 * setFilter, which only record state in fields that query() reads. PredicateFactory turns the
 * Filter tree into commons-collections Predicates, whose leaves use rangeFilter and comparatorFor
 * to compare a device's value with the filter value. DeviceInfo resolves values lazily, from the
 * stats list or from bean properties of the Device, and caches them per device for one query run.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.service.device.Attribute.DeviceAttributeCategory;
import com.alvavia.service.device.DeviceAttributeQuery.Filter.LogicFilter;
import com.alvavia.service.device.DeviceAttributeQuery.Filter.LogicalNOTFilter;
import com.alvavia.service.device.DeviceAttributeQuery.Filter.PropertyFilter;
import com.alvavia.service.device.DeviceStatsCache.StatsList;
import com.alvavia.sql.SqlFunctions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Predicate;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.util.StopWatch;

import unnamed.MessageStrings;

public class FilteredDeviceQuery extends DeviceAttributeQuery {
  /**
   * Output columns in the order they were added; duplicates are kept and give repeated columns.
   * When empty, query() returns each device itself as a one-element row.
   */
  private List<Attribute> selectedAttributes = new ArrayList<Attribute>();
  /**
   * Sort keys in insertion order, mapped to the ascending flag; putting an attribute again changes
   * its direction but keeps its original place, as LinkedHashMap does.
   */
  private Map<Attribute, Boolean> sortOrder = new LinkedHashMap<Attribute, Boolean>();
  /**
   * Root of the filter tree; null means query() keeps every device.
   */
  private Filter filter = null;
  DeviceStatsCache statsSource;
  private static LogProvider log = Logging.getLogProvider(FilteredDeviceQuery.class);

  /**
   * Brings the filter value to a comparable type: for a NUMERIC attribute a String such as "10"
   * becomes BigDecimal 10, so a numeric attribute is not compared as text; any other value is cast
   * as is, and a non-Comparable value throws ClassCastException here.
   */
  private Comparable<?> toComparable(final PropertyFilter filter) {
    return filter.attribute.getDataType() == Attribute.DeviceAttributeDataType.NUMERIC && filter.value instanceof String ?
        new BigDecimal((String) filter.value) :
        (Comparable<?>) filter.value;
  }

  @Override
  public void setFilter(final Filter filter) {
    this.filter = filter;
  }

  /**
   * Hands the cache's entity manager to the superclass with two null arguments and keeps the cache
   * as the source of all device data for query().
   */
  public FilteredDeviceQuery(DeviceStatsCache statsSource) {
    super(statsSource.entityManager, null, null);
    this.statsSource = statsSource;
  }

  @Override
  public void addAttribute(final Attribute attribute) {
    selectedAttributes.add(attribute);
  }

  @Override
  public void addSortOrder(final Attribute attribute, final Boolean ascending) {
    sortOrder.put(attribute, ascending);
  }

  /**
   * Field properties are read from the Device bean when the stats list has no value for them, see
   * DeviceInfo.valueOf.
   */
  private static boolean isFieldProperty(final Attribute attribute) {
    return DeviceAttributeCategory.FIELDPROPERTY == attribute.getCategory();
  }

  /**
   * Accepts a device when the comparison result of its value against the filter value lies between
   * low and high inclusive; for example bounds 0 and 0 accept only values that compare equal, and
   * a device whose value is null compares as -1. The filter value is converted once when the
   * predicate is built, not per device.
   */
  private Predicate rangeFilter(final int low, final int high, final PropertyFilter filter) {
    final Comparable<?> comparable = toComparable(filter);
    final Comparator comparator = comparatorFor(filter.attribute);
    return new Predicate() {
      @SuppressWarnings("unchecked")
      @Override
      public boolean evaluate(final Object object) {
        final DeviceInfo info = (DeviceInfo) object;
        final int result = comparator.compare(info.valueOf(filter.attribute), comparable);
        return low <= result && result <= high;
      }
    };
  }

  /**
   * Orders null before any non-null value and equal to another null, then defers to compareTo;
   * NUMERIC, STRING and DATE attributes get this comparator and any other data type throws at
   * once.
   */
  private Comparator<Object> comparatorFor(final Attribute attribute) {
    switch (attribute.getDataType()) {
    case NUMERIC:
    case STRING:
    case DATE:
      return new Comparator<Object>() {

        @SuppressWarnings("unchecked")
        @Override
        public int compare(final Object first, final Object second) {
          if (first == null) {
            return second == null ? 0 : -1;
          }
          if (second == null) {
            return first == null ? 0 : 1;
          }
          // Values that are not Comparable, or whose compareTo fails, for example a String
          // compared with a BigDecimal, are reported as IllegalArgumentException naming both
          // values.
          if (!(first instanceof Comparable) || !(second instanceof Comparable)) {
            throw new IllegalArgumentException(String.format(MessageStrings.get(""), first, second));
          }
          try {
            return ((Comparable) first).compareTo(second);
          } catch (final Exception e) {
            throw new IllegalArgumentException(String.format(MessageStrings.get(""), first, first.getClass()
                .getSimpleName(), second, second.getClass().getSimpleName()), e);
          }
        }
      };
    default:
      throw new IllegalArgumentException(MessageStrings.get("") + attribute);
    }
  }

  /**
   * Converts a Filter tree recursively into a Predicate over DeviceInfo objects; leaves are
   * PropertyFilters chosen by operator string, inner nodes are NOT and AND/OR filters.
   * Sub-predicates are built once here and reused for every device.
   */
  protected class PredicateFactory {
    private Predicate createPredicate(final Filter filter) {

      if (filter instanceof PropertyFilter) {
        final PropertyFilter propertyFilter = (PropertyFilter) filter;
        // Each operator maps to an inclusive range of comparison results, 0..0, 0..1, 1..1, -1..0
        // or -1..-1; the first branch whose operator string matches wins.
        if ("".equals(propertyFilter.operator)) {
          return rangeFilter(0, 0, propertyFilter);
        }
        if ("".equals(propertyFilter.operator)) {
          return rangeFilter(0, 1, propertyFilter);
        }

        if ("".equals(propertyFilter.operator)) {
          return rangeFilter(1, 1, propertyFilter);
        }
        if ("".equals(propertyFilter.operator)) {
          return rangeFilter(-1, 0, propertyFilter);
        }
        if ("".equals(propertyFilter.operator)) {
          return rangeFilter(-1, -1, propertyFilter);
        }

        if ("".equals(propertyFilter.operator)) {
          // Negation of the 0..0 range: accepts every device whose value does not compare equal,
          // including devices with a null value when the filter value is not null.
          return new Predicate() {
            final Predicate inner = rangeFilter(0, 0, propertyFilter);

            @Override
            public boolean evaluate(final Object object) {
              return !inner.evaluate(object);
            }
          };
        }

        if ("".equals(propertyFilter.operator)) {
          // Case-insensitive prefix match done by upper-casing both sides; a device with a null
          // value never matches, and the filter value must be a String or the cast throws.
          return new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
              final DeviceInfo info = (DeviceInfo) object;
              final String value = (String) info.valueOf(propertyFilter.attribute);
              if (value != null && value.toUpperCase().startsWith(((String) propertyFilter.value).toUpperCase())) {
                return true;
              }
              return false;
            }
          };
        }

        // Same as the prefix test but on the end of the value.
        if ("".equals(propertyFilter.operator)) {
          return new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
              final DeviceInfo info = (DeviceInfo) object;
              final String value = (String) info.valueOf(propertyFilter.attribute);
              if (value != null && value.toUpperCase().endsWith(((String) propertyFilter.value).toUpperCase())) {
                return true;
              }
              return false;
            }
          };
        }

        // Same upper-casing test for a substring anywhere in the value.
        if ("".equals(propertyFilter.operator)) {
          return new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
              final DeviceInfo info = (DeviceInfo) object;
              final String value = (String) info.valueOf(propertyFilter.attribute);
              if (value != null && value.toUpperCase().contains(((String) propertyFilter.value).toUpperCase())) {
                return true;
              }
              return false;
            }
          };
        }

        // The filter value is an Iterable of candidates; each becomes its own 0..0 predicate built
        // through Filter.property with the same attribute and operator, and a device matches if
        // any candidate compares equal to its value. An empty collection matches no device, and a
        // value that is not Iterable throws ClassCastException.
        if ("".equals(propertyFilter.operator)) {
          final List<Predicate> predicates = new ArrayList<Predicate>();
          for (final Object value : (Iterable<?>) propertyFilter.value) {
            predicates.add(rangeFilter(0, 0, Filter.property(propertyFilter.attribute, value, propertyFilter.operator)));
          }
          return new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
              boolean result = false;
              for (final Predicate predicate : predicates) {
                // The |= evaluates every candidate even after a match; the result is the same as a
                // short-circuit OR.
                result |= predicate.evaluate(object);
              }
              return result;
            }
          };

        }

        // An operator string that no branch knows is rejected when the predicate is built, before
        // any device is evaluated.
        throw new IllegalArgumentException(MessageStrings.get("") + propertyFilter.operator
            + MessageStrings.get("") + filter);
      }

      if (filter instanceof LogicalNOTFilter) {
        return new Predicate() {
          // The inner predicate is built once when this predicate is created, not per device.
          final Predicate inner = createPredicate(((LogicalNOTFilter) filter).getFilter());

          @Override
          public boolean evaluate(final Object object) {
            return !inner.evaluate(object);
          }
        };
      }

      if (filter instanceof LogicFilter) {
        final LogicFilter logic = (LogicFilter) filter;
        final List<Predicate> predicates = new ArrayList<Predicate>(logic.getFilters().size());
        for (final Filter f : logic.getFilters()) {
          predicates.add(createPredicate(f));
        }
        // AND stops at the first predicate that rejects and accepts when the list is empty; every
        // other operator value is treated as OR, which evaluates all children and rejects when the
        // list is empty.
        if (LogicFilter.AND.equals(logic.getOperator())) {
          return new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
              for (final Predicate predicate : predicates) {
                if (!predicate.evaluate(object)) {
                  return false;
                }
              }
              return true;
            }
          };
        } else {
          return new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
              boolean result = false;
              for (final Predicate predicate : predicates) {
                result |= predicate.evaluate(object);
              }
              return result;
            }
          };
        }
      }
      // Filter types other than property, NOT and logic filters are rejected.
      throw new IllegalArgumentException(MessageStrings.get("") + filter);
    }
  }

  /**
   * Runs the whole pipeline on a fresh snapshot each call: read all stats, filter, sort, project
   * to rows, and log the elapsed time at info level. Rows hold raw values as DeviceInfo.valueOf
   * returns them, so a missing value is null.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public List<Object[]> query() {
    final StopWatch watch = new StopWatch(MessageStrings.get(""));
    watch.start();
    // The order of this map sets the order of devices the sort leaves equal, or of all devices
    // when no sort order is given.
    final Map<Device, StatsList> allStats = statsSource.getAllStats();
    final List<DeviceInfo> infos = new ArrayList<DeviceInfo>(allStats.size());
    for (final Map.Entry<Device, StatsList> entry : allStats.entrySet()) {
      final DeviceInfo info = new DeviceInfo(entry.getKey(), entry.getValue());
      infos.add(info);
    }

    /* retain devices matched with filter */
    if (filter != null) {
      final Predicate predicate = new PredicateFactory().createPredicate(filter);
      // Removing through the iterator keeps the list consistent while it is walked; an exception
      // from a predicate ends the query.
      for (final Iterator<DeviceInfo> ii = infos.iterator(); ii.hasNext();) {
        if (!predicate.evaluate(ii.next())) {
          ii.remove();
        }
      }
    }

    if (!(sortOrder.isEmpty())) {
      final Comparator<DeviceInfo> sorter = new Comparator<DeviceInfo>() {
        @Override
        public int compare(final DeviceInfo o1, final DeviceInfo o2) {

          // Sort keys are tried in insertion order and the first one whose values differ decides,
          // so for keys A then B two devices with equal A are ordered by B.
          for (final Map.Entry<Attribute, Boolean> e : sortOrder.entrySet()) {

            // comparatorFor throws for data types other than NUMERIC, STRING and DATE, so such an
            // attribute cannot be a sort key.
            final Comparator comparator = comparatorFor(e.getKey());
            Object v1 = o1.valueOf(e.getKey());
            Object v2 = o2.valueOf(e.getKey());
            // For the attribute with this name, the String values are mapped through
            // SqlFunctions.ipAddressSortValue and the mapped values are compared instead.
            if ("".equals(e.getKey().getName())) {
              v1 = SqlFunctions.ipAddressSortValue((String) v1);
              v2 = SqlFunctions.ipAddressSortValue((String) v2);
            }

            final int p;
            if ((p = comparator.compare(v1, v2)) != 0) {
              // Only Boolean.FALSE reverses the order; true and null both sort ascending.
              return Boolean.FALSE.equals(e.getValue()) ? -p : p;
            }
          }
          return 0;
        }
      };
      // Collections.sort is stable, so devices equal on every key keep their earlier order.
      Collections.sort(infos, sorter);
    }

    final List<Object[]> rows = new ArrayList<Object[]>(infos.size());

    if (!selectedAttributes.isEmpty()) {
      for (final DeviceInfo info : infos) {
        // Column i holds the value of selectedAttributes.get(i), e.g. attributes [X, Y] give rows
        // of {X value, Y value}.
        final Object[] row = new Object[selectedAttributes.size()];
        for (int i = 0; i < selectedAttributes.size(); i++) {
          row[i] = info.valueOf(selectedAttributes.get(i));
        }
        rows.add(row);
      }
    } else {
      for (final DeviceInfo info : infos) {
        // With no selected attributes the caller gets the Device objects themselves.
        rows.add(new Object[] { info.device });
      }
    }
    watch.stop();
    log.info(watch.shortSummary());
    return rows;
  }

  /**
   * Pairs a device with its stats list and memoizes attribute values for one query() call, since
   * the filter and the sort ask for the same values many times.
   */
  private class DeviceInfo {
    final StatsList stats;
    final Device device;
    /**
     * Built on the first valueOf call; null until then.
     */
    Map<Attribute, Object> valueCache;

    DeviceInfo(final Device device, final StatsList stats) {
      this.device = device;
      this.stats = stats;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Object valueOf(final Attribute attribute) {

      // The first lookup copies every stats value into the cache, NUMERIC values via getNumValue
      // and STRING values via getValue; a stats value of any other data type throws.
      if (valueCache == null) {
        valueCache = new HashMap<Attribute, Object>();
        for (final DeviceAttributeValue value : stats.values) {
          switch (value.getAttribute().getDataType()) {
          case NUMERIC:
            valueCache.put(value.getAttribute(), value.getNumValue());
            break;
          case STRING:
            valueCache.put(value.getAttribute(), value.getValue());
            break;
          default:
            throw new IllegalArgumentException(MessageStrings.get("") + value.getAttribute());
          }
        }
      }
      Object result = valueCache.get(attribute);
      // Field properties missing from the stats are read from the Device bean property named after
      // the attribute and cached, including a null result, so the bean is read at most once per
      // attribute; any other missing attribute yields null each time without being cached.
      if (isFieldProperty(attribute) && !valueCache.containsKey(attribute)) {
        try {
          result = PropertyUtils.getProperty(device, attribute.getName());
          // MC_STATUS, checked by identity, is stored as its enum ordinal in decimal text, e.g.
          // the third constant becomes "2", instead of the property value.
          if (attribute == DeviceField.MC_STATUS) {
            result = "" + device.getMcStatus().ordinal();
          }
        } catch (final Exception e) {
          // Reflection failures surface as unchecked exceptions naming the attribute.
          throw new RuntimeException(MessageStrings.get("") + attribute, e);
        }
        valueCache.put(attribute, result);
      }
      return result;
    }
  }
}
