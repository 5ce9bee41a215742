/*
 * Records and reports per-device runtime attribute values. applyOptions turns a device's reported
 * option map into DeviceAttributeValue records through createValue, which creates attribute
 * definitions on first use, computes deltas for up-time aggregated attributes, archives numeric
 * values and folds each one into an in-memory per-device total; the batch then goes to the stats
 * cache. Reads draw on the cache, the database and the archive: buildReport fills a
 * device-by-attribute grid, getAttributeValues combines the in-memory totals across devices, and
 * search builds a filter for a stats-cache query. The totals and pending-attribute maps are
 * instance state shared by every caller.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.Device.MCStatus;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Attribute.DeviceAttributeCategory;
import com.alvavia.service.device.Attribute.DeviceAttributeDataType;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.device.DeviceAttributeQuery.Filter.PropertyFilter;
import com.alvavia.service.device.archive.DeviceAttributeArchive;
import com.alvavia.service.device.archive.DeviceAttributeArchive.AggregationLevel;
import com.alvavia.service.device.archive.PingStatsStore;
import com.alvavia.service.system.SystemSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.model.SortField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StopWatch;

import unnamed.MessageStrings;

public class DeviceAttributesServiceImpl implements DeviceReportService {
	private static LogProvider log = Logging.getLogProvider(DeviceAttributesServiceImpl.class);
	
	@Autowired(required=true)
	private SystemSettings systemService;
	
	@Autowired(required=true)
	private DeviceStatsCache statsCache;
	
	@PersistenceContext 
    EntityManager entityManager;
	
	/**
	 * Accumulator pairing one attribute with a running BigDecimal total and the number of values
	 * folded in; getValue returns the total itself, so any averaging must already have been
	 * applied to it.
	 */
	private class TotalValue implements AttributeValue {
		final DeviceAttribute attribute;
		int count = 0;
		BigDecimal total = BigDecimal.ZERO;
		
		@Override
		public Object getValue() {
			return total;
		}
		@Override
		public Attribute getAttribute() {
			return attribute;
		}
		private TotalValue(DeviceAttribute attribute) {
			this.attribute = attribute;
		}
		private void addValue(BigDecimal value) {
			total = total.add(value);
			count ++;
		}
	}
	
	/**
	 * Per-device, per-attribute totals written only by accumulateTotal and read by
	 * getAttributeValues; the outer map is concurrent because values for several devices can be
	 * folded in at once.
	 */
	private ConcurrentMap<Device, Map<DeviceAttribute, TotalValue>> totals = 
		new ConcurrentHashMap<Device, Map<DeviceAttribute, TotalValue>>();
		
	@Override
	@Transactional
	public void setAttributeValue(Device device, Attribute attribute, BigDecimal value) {
		// Only runtime DeviceAttribute instances can be set here; field-property attributes are
		// rejected with their class in the message.
		if (!(attribute instanceof DeviceAttribute)) {
			throw new IllegalArgumentException(MessageStrings.decode("") + attribute.getClass());
		}
		DeviceAttribute aAttribute = (DeviceAttribute) attribute;
		// Up-time aggregated attributes are rejected because this path never sets the delta that
		// createValue computes for them and that accumulateTotal adds.
		if (aAttribute.isUpTimeAgg()) {
			throw new IllegalArgumentException(MessageStrings.decode("") + aAttribute);
		}
		
		StopWatch sw = new StopWatch(MessageStrings.decode("") + device + MessageStrings.decode("") + attribute.getName());
		sw.start();
		
		// Both entities are loaded again through the entity manager, so the new value and the
		// removals refer to managed instances.
		aAttribute = entityManager.find(DeviceAttribute.class, aAttribute.getId());
		device = entityManager.find(Device.class, device.getId());
		// The number is stored in its string form, timestamped with the device's last stats time,
		// which may be null.
		DeviceAttributeValue data = new DeviceAttributeValue(aAttribute, device, "" + value, device.getLastStatsTime());
		// The value is persisted, the old latest value replaced and a change event sent only when
		// the device has a last stats time; otherwise the value reaches only the archive.
		if (device.getLastStatsTime() != null) {
			DeviceChangeTracker change = new DeviceChangeTracker(device);
			BigDecimal oldValue = null;
			
			// Removes the current latest value for this attribute and keeps its number for the
			// change record; with no earlier value the old value stays null.
			for (DeviceAttributeValue oldAttr : DeviceAttributeValue.findLatestDeviceStats(entityManager, 
					Collections.singletonList(device), Collections.singletonList(aAttribute))) {
				if (oldAttr.getAttribute().equals(attribute)) {
					entityManager.remove(oldAttr);
					oldValue = oldAttr.getNumValue();
				}
			}
			
			entityManager.persist(data);
			change.recordChange(attribute, oldValue, value);
			ServiceRegistry.getEventLogService().notifyDeviceUpdate(change);
		}
		
		attributeArchive.recordValue(data);

		sw.stop();
		log.info(sw.shortSummary());
	}
	
	private BigDecimal two = BigDecimal.valueOf(2);
	private BigDecimal three = BigDecimal.valueOf(3);
	/**
	 * Values without a numeric form are ignored, so they never create an entry in the totals.
	 */
	private void accumulateTotal(DeviceAttributeValue attr) {
		if (attr.getNumValue() == null) {
			return;
		}
		Map<DeviceAttribute, TotalValue> devTotals = totals.get(attr.getDevice());
		if (devTotals == null) {
			devTotals = new ConcurrentHashMap<DeviceAttribute, TotalValue>();
			// putIfAbsent makes two threads that both saw no inner map use the same one: the loser
			// adopts the map the winner stored.
			Map<DeviceAttribute, TotalValue> known = totals.putIfAbsent(attr.getDevice(), devTotals);
			if (known != null) {
				devTotals = known;
			}
		}
		TotalValue tv = devTotals.get(attr.getAttribute());
		if (tv == null) {
			tv = new TotalValue(attr.getAttribute());
			devTotals.put(attr.getAttribute(), tv);
		}
		// For ordinary attributes the total is a weighted running value, not a sum. Example: a
		// first value of 30 is stored as is (count 1); a next value of 60 gives (30 + 2×60) / 3 =
		// 50, rounded down.
		if (!attr.getAttribute().isUpTimeAgg()) {
			// running average weighting the newest value twice as much as the previous total
			BigDecimal oldValue = tv.total;
			if (tv.count > 0) {
				tv.total = oldValue.add(attr.getNumValue().multiply(two)).divide(three, RoundingMode.FLOOR);
				++ tv.count;
			}
			else {
				tv.addValue(attr.getNumValue());
			}
		}
		else {
			// Up-time aggregated attributes add the delta computed in createValue, so their total
			// is the sum of increments since the first reading.
			tv.addValue(attr.getNumValueDelta());
		}
	}

	@Override
	@Transactional
	public void reset() {
		// The cutoff lies 86,400,000 ms (24 hours) before now; it is bound as parameter 1 of the
		// bulk statement, and the affected row count is logged.
		long oldRetention = 24L * 60L * 60L * 1000L;
		Date cutoff = new Date(System.currentTimeMillis() - oldRetention);
		log.warn(MessageStrings.decode("") + cutoff);
		int deletedCount = entityManager.createQuery(MessageStrings.decode("")
		).setParameter(1, cutoff).executeUpdate();
		log.warn(MessageStrings.decode("") + deletedCount + MessageStrings.decode(""));
	}
	
	@Override
	public List<Attribute> getAttributesByCategory(DeviceAttributeCategory category) {
		List<Attribute> result = new ArrayList<Attribute>();
		if (category == null || category == DeviceAttributeCategory.FIELDPROPERTY) {
			for (DeviceField field : DeviceField.values(entityManager)) {
				result.add(field);	
			}
		}
		if (category == null || category == DeviceAttributeCategory.RUNTIME) {
			result.addAll(DeviceAttribute.findAllAttributes(entityManager));
		}
		return result;
	}
	
	/**
	 * A missing option throws a RuntimeException naming it; a value that is not a whole number
	 * makes the Long constructor throw NumberFormatException.
	 */
	private long readLong(Map<String, String> options, String optionName) {
		String aValue = options.get(optionName);
		if (aValue == null) {
			throw new RuntimeException(String.format(MessageStrings.decode(""),optionName));
		}
		return new Long(aValue);
	}
	
	/**
	 * The field name must exist even when the option is absent. A present option is removed from
	 * the map, so applyOptions does not later treat it as a runtime attribute.
	 */
	private void applyAttribute(DeviceChangeTracker change, String attribute, String optionName, Map<String, String> options) {
		DeviceField attr = DeviceField.findByName(entityManager, attribute);
		if (attr == null) {
			throw new IllegalArgumentException(String.format(MessageStrings.decode(""),attribute));
		}
		if (options.containsKey(optionName)) {
			String value = options.remove(optionName);
			change.setAttribute(attr, value);
		}
	}
	
	private DeviceAttributeArchive attributeArchive;
	
	public DeviceAttributesServiceImpl(DeviceAttributeArchive attributeArchive) {
		this.attributeArchive = attributeArchive;
	}
	
	/**
	 * Names of attributes that a still-running transaction has created; each entry is removed when
	 * that transaction completes, whether it commits or rolls back.
	 */
	private Map<String, Attribute> pendingAttributes = new ConcurrentHashMap<String, Attribute>();
	
	private DeviceAttributeValue createValue(DeviceChangeTracker change, String name, String value, Date timestamp, Map<String, DeviceAttributeValue> updDevAttrs) {
		DeviceAttribute attr = DeviceAttribute.findAttributeByNameOrNull(entityManager, name);
		
		// The attribute is unknown, so it is created once. The loop polls each second while
		// another transaction has the name pending; waitCount persists across restarts, so after
		// 21 sleeps (about 21 seconds) the next wait throws.
		if (attr == null) {
			int waitCount = 0;
			// wait while another transaction is still creating the same attribute
			RUN_LOOP: do {
				long waitPeriod = 1000L;
				while (pendingAttributes.containsKey(name)) {
					if (waitCount++ <= 20) {
						try { Thread.sleep(waitPeriod); }
						catch (Exception e) { /* ignore */ }
					}
					else {
						throw new RuntimeException(MessageStrings.decode(""));
					}
				}
				// The pending check and the creation run under the instance lock; a name that
				// became pending between the poll and the lock sends control back to waiting.
				synchronized (this) {
					if (pendingAttributes.containsKey(name)) {
						continue RUN_LOOP;
					}
					attr = DeviceAttribute.findAttributeByNameOrNull(entityManager, name);
					if (attr == null) {
						attr = DeviceAttribute.findAttributeByNameOrNull(entityManager, name);
						attr = new RuntimeAttributeRegistry().getAttribute(name);
						// Flushing writes the new attribute within this transaction before the
						// name is marked pending for other threads.
						entityManager.persist(attr);
						entityManager.flush();
						pendingAttributes.put(name, attr);
						// The cleanup hook needs active transaction synchronization on the current
						// thread; Spring refuses to register it otherwise.
						TransactionSynchronizationManager.registerSynchronization(
							new TransactionSynchronizationAdapter() {
								public void afterCompletion(int status) {
									pendingAttributes.remove(name);
								}
							});
					}
					// Reached both when this thread created the attribute and when the recheck
					// found one.
					break RUN_LOOP;
				}
			} 
			while (true);
		}
		
		DeviceAttributeValue result = new DeviceAttributeValue(attr, change.getDevice(), value, timestamp);
	
		if (result.getAttribute().isUpTimeAgg() && result.getNumValue() != null) {
			// The matching earlier reading is taken out of updDevAttrs, so the rollover loop in
			// applyOptions does not carry it forward as well.
			DeviceAttributeValue prevDevAttr = updDevAttrs.remove(result.getAttribute().getName());
			
			// Without a usable earlier number the reading is compared with itself, so a first
			// reading yields a delta of zero.
			BigDecimal prevValue = (prevDevAttr != null && prevDevAttr.getNumValue() != null) ? prevDevAttr.getNumValue() : result.getNumValue();
			BigDecimal delta = result.getNumValue().subtract(prevValue);
			
			// A drop is read as a counter restart only when the new value is below half the old
			// one. Example: with 1000 before, 300 gives a delta of 300 and a warning, while 800
			// gives a delta of zero.
			if (delta.compareTo(BigDecimal.ZERO) < 0) {
				if (result.getNumValue().compareTo(prevValue.divide(BigDecimal.valueOf(2), RoundingMode.FLOOR)) < 0) {
					String errorStr = String.format(
							MessageStrings.decode(""),
							delta, result.getDevice(), result.getAttribute().getName(), prevValue, result.getNumValue());
					log.warn(errorStr);
					delta = result.getNumValue();
				}
				else {
					delta = BigDecimal.ZERO;
				}
			}
			
			result.setNumValueDelta(delta);
		}
		
		// Only numeric values are archived; accumulateTotal skips the rest in the same way.
		if (result.getNumValue() != null) {
			attributeArchive.recordValue(result);
		}
		accumulateTotal(result);
		
		return result;
	}
	
	@Override
	@Transactional
	public void addAttribute(Attribute attr, String description, boolean archive) {
		DeviceAttribute attribute = DeviceAttribute.findAttributeByNameOrNull(entityManager, attr.getName());
		if (attribute == null) {
			throw new IllegalArgumentException(MessageStrings.decode("") + attr);
		}
		attribute.setArchived(archive);
		attribute.setDescription(description);
		entityManager.flush();
	}

	@Override
	public void applyOptions(DeviceChangeTracker change, Map<String, String> options) {
		Device device = change.getDevice();
		StopWatch sw = new StopWatch(MessageStrings.decode("") + device);
		sw.start();
		
		// Two field-property options are taken out first, so the remaining options are all handled
		// as runtime attributes.
		applyAttribute(change, "", "", options);
		applyAttribute(change, "", "", options);
		
		Date now = new Date();
		DeviceStatsCache.StatsList oldStats = statsCache.loadStats(device);
		Map<String, DeviceAttributeValue> updDevAttrs = new HashMap<String, DeviceAttributeValue>();
		if (oldStats != null) {
			// The option is read with get, not removed, so it is also stored as a runtime value
			// below. Its value is taken as seconds: with cached stats 600 s old, a reported 120
			// (120,000 ms < 600,000 ms) skips the earlier readings, so deltas start fresh.
			long mcTime = readLong(options, "");
			if (mcTime * 1000L < now.getTime() - oldStats.timestamp.getTime()) {
				String m = String.format(MessageStrings.decode(""),
						mcTime, (now.getTime() - oldStats.timestamp.getTime())/1000L);
				log.info(m);
			}
			else {
				for (DeviceAttributeValue lattr : statsCache.loadStats(device).values) {
					if (lattr.getAttribute().getName().equals("")) {
						// When the cached reading of this attribute exceeds the reported value,
						// the whole report is dropped: nothing is stored and lastSeen stays
						// unchanged.
						if (lattr.getNumValue() != null && lattr.getNumValue().longValue() > mcTime) {
							log.warn(String.format(MessageStrings.decode(""),
								device, mcTime, lattr.getNumValue().longValue()
							));
							return;
						}
					}
					updDevAttrs.put(lattr.getAttribute().getName(), lattr);
				}
			}
		}

		List<DeviceAttributeValue> dataToUpdate = new ArrayList<DeviceAttributeValue>();
		// Each remaining option becomes a value, and createValue removes the earlier readings it
		// pairs with from updDevAttrs.
		for (Map.Entry<String, String> entry : options.entrySet()) {
			dataToUpdate.add(createValue(change, entry.getKey(), entry.getValue(), now, updDevAttrs));
		}
		
		// Earlier readings of attributes absent from this report are carried forward with the new
		// timestamp, but only for attributes whose rollover flag is TRUE.
		for (DeviceAttributeValue aAttr : updDevAttrs.values()) {
			if (!options.containsKey(aAttr.getAttribute().getName())) {
				if (Boolean.TRUE.equals(aAttr.getAttribute().getRolloverValues())) {
					dataToUpdate.add(new DeviceAttributeValue(aAttr.getAttribute(), change.getDevice(), aAttr.getValue(), now));
				}
			}
		}
		
		// The whole batch goes to the cache under one timestamp, which becomes the reference time
		// for the next report's comparison.
		statsCache.putStats(device, now, dataToUpdate);

		String newHWAddr = options.get("");
		// A reported hardware address that differs from the device's current one renames the
		// client store entry.
		if ( newHWAddr != null && !newHWAddr.equals(device.getHwaddr())) {
			statsCache.clientStore.renameHwaddr(device.getHwaddr(), newHWAddr);
		}
		
		change.lastSeen = now;
		
		sw.stop();
		log.info(sw.shortSummary());
	}

	@Override
	@Transactional
	public synchronized void refresh() {
		statsCache.flush();
	}
	
	@Override
	public PingStatsStore.PingStatsRecord[] getPingStats(String levelName, Device device, Attribute attr) {
		if (!(attr instanceof DeviceAttribute)) {
			throw new IllegalArgumentException(MessageStrings.decode("") + attr.getClass());
		}
		for (AggregationLevel alevel : attributeArchive.getLevels()) {
			if (alevel.getName().equals(levelName)) {
				DeviceAttribute aAttr = (DeviceAttribute) attr;
				try {
					return alevel.readStats(device, aAttr);
				}
				catch (Exception e) {
					return new PingStatsStore.PingStatsRecord[0];
				}
			}
		}
		throw new IllegalArgumentException(MessageStrings.decode("") + levelName);
	}
	
	@Override
	public void search(
			List<Attribute> datasetAttributes,
			List<Attribute> searchAttributes, 
			Object searchValue, 
			String searchOperator, 
			SortField[] sortOrder,
			DeviceSearchResult result)
	{
		if (searchAttributes == null) {
			searchAttributes = Collections.emptyList();
		}
		
		if (searchOperator != null) {
			searchOperator = PropertyFilter.getConstant(searchOperator);
		}
		
		DeviceAttributeQuery query = statsCache.createQuery();
		boolean numericSearchValue = false;
		// The value counts as numeric when its string form parses as a BigDecimal; null becomes
		// "null" and fails.
		try {
			new BigDecimal("" + searchValue);
			numericSearchValue = true;
		}
		catch (Exception e) {
			// ignore
		}
		// Sort fields naming attributes outside the dataset are skipped, and their order follows
		// the sortOrder array.
		Map<String, Attribute> attributesMap = new HashMap<String, Attribute>(datasetAttributes.size());
		for (Attribute attr : datasetAttributes) {
			query.addAttribute(attr);
			attributesMap.put(attr.getName(), attr);
		}
		if (sortOrder != null) {
			for (SortField sortField : sortOrder) {
				Attribute attribute = attributesMap.get(sortField.getName());
				if (attribute != null) {
					query.addSortOrder(attribute, sortField.getAscending());
				}
			}
		}
		
		List<Filter> searchFilters = new ArrayList<Filter>(searchAttributes.size());
		for (Attribute attr : searchAttributes) {
			// An ID search with an Iterable value becomes a membership filter instead of a
			// comparison.
			if (DeviceField.ID.equals(attr) && (searchValue instanceof Iterable<?>)) {
				searchFilters.add(Filter.property(attr, (Iterable<?>)searchValue));
				continue;
			}
			else if (DeviceAttributeDataType.NUMERIC == attr.getDataType()) {
				if (!numericSearchValue) {
					continue;
				}
				if ("".equals(searchOperator)) {
					continue;
				}
				if ("".equals(searchOperator)) {
					continue;
				}
			}
			searchFilters.add(Filter.property(attr, searchValue, searchOperator));
		}
		// The base filter on the MC status against the DELETED ordinal always applies; any search
		// filters are ORed together and then ANDed with it.
		Filter filter = Filter.property(DeviceField.MC_STATUS, 
			"" + MCStatus.DELETED.ordinal(), "");
		if (!searchFilters.isEmpty()) {
			filter = Filter.and(
					Arrays.asList(
							filter,
							Filter.or(searchFilters) 		
					)
			);
		}
		
		query.setFilter(filter);
		
		for (Object[] row : query.query()) {
			result.addRow(row);
		}
	}
	
	@Override
	public List<Attribute> listAttributes() {
		List<Attribute> result = new ArrayList<Attribute>();
		for (DeviceAttribute attr : DeviceAttribute.findAllAttributes(entityManager)) {
			if (Boolean.TRUE.equals(attr.isArchived())) {
				result.add(attr);
			}
		}
		return result;
	}
	
	
	@Override
	public List<AttributeValue> getAttributeValues(List<Device> devsToQuery, List<Attribute> attributes) {
		if (attributes == null || attributes.isEmpty()) {
			throw new IllegalArgumentException(MessageStrings.decode(""));
		}
		List<TotalValue> attributeValues = new ArrayList<TotalValue>(attributes.size());
		for (Attribute devattr : attributes) {
			if (!(devattr instanceof DeviceAttribute)) {
				throw new IllegalArgumentException(MessageStrings.decode(""));
			}
			attributeValues.add(new TotalValue((DeviceAttribute)devattr));
		}
		
		DEVICE_LOOP:
		for (Device dev : devsToQuery) {
			Map<DeviceAttribute, TotalValue> map = totals.get(dev);
			if (map == null) {
				continue DEVICE_LOOP;
			}
			for (TotalValue tv : attributeValues) {
				TotalValue source = map.get(tv.attribute);
				if (source == null) {
					continue;
				}
				tv.addValue(source.total);
			}
		}
		
		for (TotalValue tv : attributeValues) {
			if (!tv.attribute.isUpTimeAgg()) {
				if (tv.count > 0) {
					tv.total = tv.total.divide(BigDecimal.valueOf(tv.count), RoundingMode.FLOOR);
				}
			}
		}
		
		return new ArrayList<AttributeValue>(attributeValues);
	}
	
	private class FieldPropertyValue implements AttributeValue {
		
		private Object value;
		
		private Attribute attribute;

		@Override
		public Attribute getAttribute() {
			return this.attribute;
		}

		@Override
		public Object getValue() {
			return this.value;
		}
		
		private FieldPropertyValue(Attribute attribute, Object value) {
			this.attribute = attribute;
			this.value = value;
		}

		@Override
		public String toString() {
			return new ReflectionToStringBuilder(this).toString();
		}
		
		
	}
	
	@Override
	public List<DateAggregationLevel> getAggregationLevels() {
		List<AggregationLevel> levels = attributeArchive.getLevels();
		List<DateAggregationLevel> result = new ArrayList<DateAggregationLevel>(levels.size());
		for (final AggregationLevel l : levels) {
			result.add(
				new DateAggregationLevel() {
					@Override
					public long getInterval() {
						return l.getIntervalMillis();
					}
					@Override
					public int getLevel() {
						return l.getRetention();
					}
					@Override
					public String getLabel() {
						return l.getName();
					}
				}
			);
		}
		return result;
	}
	
	@Override
	public AttributeQueryResult buildReport(List<Device> devices, List<Attribute> attributes) {
		Map<Device, AttributeValue[]> result = new LinkedHashMap<Device, AttributeValue[]>();
		
		if (devices == null || devices.isEmpty()) {
			devices = Device.findAllDevices(entityManager);
		}
		List<Device> missingStats = new ArrayList<Device>();
		for (Device device : devices)
		{
			// A device listed twice reuses its existing row instead of getting a second one.
			AttributeValue[] attrsForDevice = result.get(device);
			
			DeviceStatsCache.StatsList latestStats = statsCache.getCachedStats(device);
			if (latestStats == null) {
				missingStats.add(device);
			}
			
			if (attrsForDevice == null) {
				attrsForDevice = new AttributeValue[attributes.size()];
				result.put(device, attrsForDevice);
			}
			
			int index = 0;
			for (Attribute attr : attributes) {
				if (DeviceAttributeCategory.FIELDPROPERTY == attr.getCategory()) {
					try {
						// Field properties are read as bean properties named after the attribute;
						// one named field is replaced by the cache timestamp when cached stats
						// exist, and a failed read is logged and leaves the slot null.
						Object value = PropertyUtils.getProperty(device, attr.getName());
						if (latestStats != null) {
							if ("".equals(attr.getName())) {
								value = latestStats.timestamp;
							}
						}
						attrsForDevice[index] = new FieldPropertyValue(attr, value);
					}
					catch (Exception e) {
						log.error(String.format(MessageStrings.decode(""),
							attr.getName(), device), e);
					}
				}
				else {
					if (latestStats != null) {
						for (DeviceAttributeValue val : latestStats.values) {
							if (val.getAttribute().equals(attr)) {
								attrsForDevice[index] = val;
								break;
							}
						}
					}
				}
				++ index;
			}
		}
		
		// The database is queried only when some device lacks cached stats and at least one
		// runtime attribute was requested.
		boolean runtimeAttrs = !missingStats.isEmpty();
		if (runtimeAttrs) {
			runtimeAttrs = false;
			for (Attribute attr : attributes) {
				if (DeviceAttributeCategory.FIELDPROPERTY != attr.getCategory()) {
					runtimeAttrs = true;
				}
			}
		}
		if (runtimeAttrs) {
			StopWatch sw = new StopWatch(MessageStrings.decode(""));
			sw.start();
			
			// A null attribute list loads the latest values of every attribute for those devices;
			// the loop below keeps only the requested ones.
			List<DeviceAttributeValue> latestStats = DeviceAttributeValue.findLatestDeviceStats(
					entityManager, missingStats, null);

			sw.stop();
			log.info(sw.shortSummary());

			Map<DeviceAttribute, Integer> attrMap = new HashMap<DeviceAttribute, Integer>(attributes.size());
			for (DeviceAttributeValue value : latestStats) {
				// Columns are matched by name and category, not by equals, and each match is
				// cached per attribute; values with no matching column are dropped.
				Integer index = attrMap.get(value.getAttribute());
				if (index == null) {
					for (int i = 0; i < attributes.size(); ++ i) {
						if (value.getAttribute().getName().equals(attributes.get(i).getName()) 
								&& value.getAttribute().getCategory().equals(attributes.get(i).getCategory())) 
						{
							index = i;
							attrMap.put(value.getAttribute(), index);
							break;
						}
					}
				}
				if (index != null) {
					result.get(value.getDevice())[index] = value;
				}
			}
		}
		
		AttributeQueryResult aResult = new AttributeQueryResult();
		aResult.attributes = attributes;
		aResult.entries = new ArrayList<AttributeQueryResult.Entry>(result.size());
		for (Map.Entry<Device, AttributeValue[]> entry : result.entrySet()) {
			AttributeQueryResult.Entry resultEntry = new AttributeQueryResult.Entry();
			resultEntry.device = entry.getKey();
			// Each row is wrapped as a fixed-size list view of its array, in the order the devices
			// were given.
			resultEntry.values = Arrays.asList(entry.getValue());
			aResult.entries.add(resultEntry);
		}
		
		return aResult;
	}

}
