/*
 * Archives numeric device attribute values at three time resolutions in one JDBM B-tree.
 * recordValue feeds samples into per-device caches of the finest level. flush walks the level
 * chain: each level whose interval has elapsed drains its caches, appends one timestamped record
 * per device and attribute to the tree, and hands the drained values to its parent, which folds
 * them into its own caches. All buffers share one tree and one record manager; flush commits that
 * manager after the cascade, and destroy closes it.
 */
package com.alvavia.service.device.archive;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.StringComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StopWatch;

import unnamed.MessageStrings;

public class DeviceStatsArchive implements DisposableBean, DeviceAttributeArchive {

	private static final Logger log = LoggerFactory.getLogger(DeviceStatsArchive.class);

	/**
	 * One resolution in the chain. Its caches hold values gathered since its last archive, and
	 * each archive passes those values up to the parent.
	 */
	public static class AggregationLevel implements DeviceAttributeArchive.AggregationLevel {

		private int maxEntries;
		private StatsRepository repository;
		private ConcurrentMap<Long, DeviceDataCache> caches = new ConcurrentHashMap<Long, DeviceDataCache>();
		private long intervalMillis;
		private AggregationLevel parent;
		/**
		 * Starts at construction time, so the first archive at any level waits one full interval.
		 */
		private long lastFlushed = System.currentTimeMillis();
		private String name;

		public String getName() {
			return name;
		}

		/**
		 * Reads the stored records of one device attribute at this level; any failure is logged
		 * and yields an empty array.
		 */
		public PingStatsStore.PingStatsRecord[] readStats(Device device, DeviceAttribute attr) {
			PingStatsStore store = new PingStatsStore(maxEntries);
			try {
				// This buffer is readonly, so its close writes nothing back to the tree.
				PingStatsStore.DataBuffer buffer = repository.openBuffer(device.getId(), attr, name, true);
				final PingStatsStore.PingStatsRecord[] stats = store.readRecords(buffer);
				buffer.close();
				return stats;
			} catch (Exception e) {
				log.warn(MessageStrings.decode(""), e);
				return new PingStatsStore.PingStatsRecord[0];
			}
		}

		public void flush() {
			long now = System.currentTimeMillis();
			// Archives only when more than one interval has passed since the last archive.
			if (lastFlushed < now - intervalMillis) {
				archive(now);
			}
			// The parent is checked on every call, whether or not this level archived.
			if (parent != null) {
				parent.flush();
			}
		}

		public void archive(long time) {
			PingStatsStore store = new PingStatsStore(maxEntries);
			for (Iterator<DeviceDataCache> it = caches.values().iterator(); it.hasNext();) {
				DeviceDataCache cache = it.next();

				// drain swaps in an empty map, so samples that arrive during the writes below
				// count toward the next period.
				Map<DeviceAttribute, BigDecimal> values = cache.drain();
				for (Iterator<Map.Entry<DeviceAttribute, BigDecimal>> i = values.entrySet().iterator(); i.hasNext();) {
					Map.Entry<DeviceAttribute, BigDecimal> entry = i.next();
					PingStatsStore.PingStatsRecord rec = new PingStatsStore.PingStatsRecord();
					rec.timestamp = time;
					// longValue drops any fraction, so a blended 6.67 is stored as 6.
					rec.value = entry.getValue().longValue();
					try {
						PingStatsStore.DataBuffer buffer = repository.openBuffer(cache.deviceId, entry.getKey(), name, false);
						store.append(rec, buffer);
						buffer.close();
					} catch (Exception e) {
						log.error(MessageStrings.decode("") + entry, e);
					}
				}
				// The parent receives the drained values even for entries whose write failed.
				if (parent != null)
					parent.addSamples(cache.deviceId, values);
			}
			// Uses the passed time rather than a fresh clock reading, so the next interval is
			// measured from the records' timestamp.
			lastFlushed = time;
		}

		/**
		 * putIfAbsent followed by a fresh get means threads racing to create a cache for a new
		 * device all end up with the same instance.
		 */
		private DeviceDataCache cacheFor(Long deviceId) {
			DeviceDataCache cache = caches.get(deviceId);
			if (cache == null) {
				caches.putIfAbsent(deviceId, new DeviceDataCache(deviceId));
				cache = caches.get(deviceId);
			}
			return cache;
		}

		public long getIntervalMillis() {
			return intervalMillis;
		}

		AggregationLevel(String name, long intervalMillis, int maxEntries, StatsRepository repository, AggregationLevel parent) {
			this.intervalMillis = intervalMillis;
			this.maxEntries = maxEntries;
			this.repository = repository;
			this.name = name;
			this.parent = parent;
			// A level must span at least one parent interval. For hourly, 24 * 3,600,000 =
			// 86,400,000 ms equals the daily interval, so it passes; a retention of 23 would
			// throw. The int-by-long product is computed in long.
			if (parent != null && maxEntries * intervalMillis < parent.getIntervalMillis())
				throw new IllegalArgumentException(MessageStrings.decode(""));
		}

		/**
		 * Folds a child's drained values into this level's cache with the same blending or summing
		 * rules that apply to raw samples.
		 */
		protected void addSamples(Long deviceId, Map<DeviceAttribute, BigDecimal> toSum) {
			for (Iterator<Map.Entry<DeviceAttribute, BigDecimal>> i = toSum.entrySet().iterator(); i.hasNext();) {
				Map.Entry<DeviceAttribute, BigDecimal> entry = i.next();
				cacheFor(deviceId).accumulate(entry.getKey(), entry.getValue());
			}

		}

		public int getRetention() {
			return maxEntries;
		}
	}

	/**
	 * Running values per device for one level, guarded by the cache's own monitor.
	 */
	private static class DeviceDataCache {
		final static private BigDecimal NEW_WEIGHT = BigDecimal.valueOf(2);

		final private static BigDecimal DIVISOR = BigDecimal.valueOf(3);
		long deviceId;

		DeviceDataCache(Long deviceId) {
			this.deviceId = deviceId;
		}

		Map<DeviceAttribute, BigDecimal> values = new HashMap<DeviceAttribute, BigDecimal>();

		/**
		 * Uptime values are summed; other values are blended as (old + 2 * new) / 3.
		 */
		public synchronized void accumulate(DeviceAttribute attribute, BigDecimal value) {
			// Example: old 10 and new 5 give (10 + 10) / 3 = 6.67, rounded up at the sum's scale 0
			// to 7. A first sample is stored unchanged.
			BigDecimal bigDecimal = values.get(attribute);
			if (!attribute.isUpTimeAgg()) {
				if (bigDecimal != null)
					value = bigDecimal.add(value.multiply(NEW_WEIGHT)).divide(DIVISOR, RoundingMode.CEILING);
			} else {
				if (bigDecimal != null)
					value = bigDecimal.add(value);
			}
			values.put(attribute, value);
		}

		/**
		 * Hands out the current map and starts a new one under the lock, so no sample is lost or
		 * counted twice between periods.
		 */
		public synchronized Map<DeviceAttribute, BigDecimal> drain() {
			Map<DeviceAttribute, BigDecimal> old = values;
			values = new HashMap<DeviceAttribute, BigDecimal>();
			return old;
		}

	}

	private BTree tree;
	private AggregationLevel finest;
	private File dir;
	private RecordManager recordManager;

	/**
	 * Skips attributes whose archived flag is not TRUE, including a null flag. A missing numeric
	 * value throws.
	 */
	public void recordValue(DeviceAttributeValue value) {
		if (!Boolean.TRUE.equals(value.getAttribute().isArchived()))
			return;
		if (value.getNumValue() == null)
			throw new IllegalArgumentException(MessageStrings.decode("") + value);
		BigDecimal valueToAggregate = value.getNumValue();
		// For uptime-aggregated attributes the delta, when present, is what gets summed; otherwise
		// the raw value is used.
		if (value.getAttribute().isUpTimeAgg() && value.getNumValueDelta() != null)
			valueToAggregate = value.getNumValueDelta();
		finest.cacheFor(value.getDevice().getId()).accumulate(value.getAttribute(), valueToAggregate);
	}

	public DeviceStatsArchive(File dir) {
		final StatsRepository repository = new StatsRepository();
		// Builds the chain finest → hourly → daily: one-minute periods kept 60 times, one-hour
		// periods kept 24 times, and one-day periods kept 31 times.
		AggregationLevel daily = new AggregationLevel(MessageStrings.decode(""), 1000 * 60 * 60 * 24, 31, repository, null);
		AggregationLevel hourly = new AggregationLevel(MessageStrings.decode(""), 1000 * 60 * 60, 24, repository, daily);
		finest = new AggregationLevel(MessageStrings.decode(""), 1000 * 60, 60, repository, hourly);

		this.dir = new File(dir, MessageStrings.decode(""));
		// If the path exists as a plain file, mkdir fails and construction throws.
		if (!this.dir.exists() || !this.dir.isDirectory()) {
			if (!this.dir.mkdir()) {
				throw new RuntimeException(MessageStrings.decode("") + this.dir);
			}
		}

		try {
			final String treeName = MessageStrings.decode("");

			File file = new File(this.dir, MessageStrings.decode(""));
			recordManager = RecordManagerFactory.createRecordManager(file.getAbsolutePath(), new Properties());
			// A record id of 0 means no tree is registered under the name yet, so a new one is
			// created and its id stored under that name.
			long recid = recordManager.getNamedObject(treeName);
			if (recid != 0) {
				tree = BTree.load(recordManager, recid);
			} else {
				tree = BTree.createInstance(recordManager, new StringComparator());
				recordManager.setNamedObject(treeName, tree.getRecid());
			}
		} catch (IOException e) {
			throw new RuntimeException(MessageStrings.decode(""), e);
		}
	}

	public void flush() {
		StopWatch stopWatch = new StopWatch(MessageStrings.decode(""));
		stopWatch.start();
		try {
			finest.flush();
			recordManager.commit();
		} catch (Throwable e) {
			log.error(MessageStrings.decode(""),e);
		}
		stopWatch.stop();
		log.info(stopWatch.shortSummary());
	}

	private class StatsRepository {
		/**
		 * Builds the tree key from the device id, the attribute name and the level name. Both
		 * variants load the stored bytes; the readonly one only overrides close so nothing is
		 * written back.
		 */
		PingStatsStore.DataBuffer openBuffer(long deviceId, DeviceAttribute deviceAttribute, String suffix, boolean readonly) throws Exception {
			String key = MessageFormat.format(MessageStrings.decode(""), deviceId, deviceAttribute.getName(), suffix);
			return readonly ? new DataBufferJdbm(tree, key, false) {
				@Override
				public void close() {
				}
			} : new DataBufferJdbm(tree, key, false);
		}

	}

	/**
	 * for BTree storage
	 */
	public static class DataBufferJdbm implements PingStatsStore.DataBuffer {

		byte[] bytes;
		int position = 0;
		BTree tree;
		String key;

		@Override
		public void writeLong(long v) throws IOException {
			// Grows the array by eight bytes when the next long would run past its end. For
			// example, length 16 at position 16 becomes a 24-byte copy.
			if (bytes.length < position + 8) {
				byte[] copy = new byte[bytes.length + 8];
				System.arraycopy(bytes, 0, copy, 0, bytes.length);
				bytes = copy;
			}
			// Writes the value big-endian, most significant byte first.
			bytes[position + 0] = (byte) (v >>> 56);
			bytes[position + 1] = (byte) (v >>> 48);
			bytes[position + 2] = (byte) (v >>> 40);
			bytes[position + 3] = (byte) (v >>> 32);
			bytes[position + 4] = (byte) (v >>> 24);
			bytes[position + 5] = (byte) (v >>> 16);
			bytes[position + 6] = (byte) (v >>> 8);
			bytes[position + 7] = (byte) (v >>> 0);
			position += 8;
		}

		@Override
		public long readLong() throws IOException {
			// Reassembles the big-endian long. Every byte after the first is masked with 255 so
			// that sign extension does not spill into the higher bits.
			long value = (((long) bytes[position + 0] << 56) + ((long) (bytes[position + 1] & 255) << 48) + ((long) (bytes[position + 2] & 255) << 40) + ((long) (bytes[position + 3] & 255) << 32)
					+ ((long) (bytes[position + 4] & 255) << 24) + ((bytes[position + 5] & 255) << 16) + ((bytes[position + 6] & 255) << 8) + ((bytes[position + 7] & 255) << 0));
			position += 8;
			return value;
		}

		/**
		 * @param readonly
		 *            - when we dont want to read it
		 * @throws IOException
		 */
		public DataBufferJdbm(BTree tree, String key, boolean readonly) throws IOException {
			this.key = key;
			this.tree = tree;
			try {
				// With readonly true the tree is not consulted and the buffer starts empty. Lookup
				// errors are swallowed and also leave it empty.
				if (!readonly)
					bytes = (byte[]) tree.find(key);
			} catch (Exception e) {
				// ignore
			}
			if (bytes == null)
				bytes = new byte[0];
		}

		@Override
		public long length() throws IOException {
			return bytes.length;
		}

		@Override
		public void seek(long pos) throws IOException {
			position = (int) pos;
		}

		@Override
		public void close() throws IOException {
			// Replaces the whole stored array under the key in the record manager, which flush
			// commits.
			tree.insert(key, bytes, true);
		}

		@Override
		public int read(byte[] b) throws IOException {
			// Copies at most the bytes left after position; position itself is not advanced.
			int length = b.length > bytes.length - position ? bytes.length - position : b.length;
			System.arraycopy(bytes, position, b, 0, length);
			return length;
		}
	}

	/**
	 * Spring calls this when the bean is destroyed. Closing the record manager releases its file.
	 */
	public void destroy() throws Exception {
		if (this.recordManager != null) {
			this.recordManager.close();
		}
	}

	/**
	 * Lists the finest level first, then each parent in turn, giving the minute, hour and day
	 * levels built in the constructor.
	 */
	public List<DeviceAttributeArchive.AggregationLevel> getLevels() {
		List<DeviceAttributeArchive.AggregationLevel> lvls = new ArrayList<DeviceAttributeArchive.AggregationLevel>();
		AggregationLevel aggregationLevel;
		for (aggregationLevel = finest; aggregationLevel != null; aggregationLevel = aggregationLevel.parent)
			lvls.add(aggregationLevel);
		return lvls;
	}
}
