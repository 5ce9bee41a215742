/*
 * Keeps the latest StatsList per Device in a concurrent map. putStats writes stats to the database
 * through a JDBC batch on the Hibernate session connection, at most about once a minute per
 * device, based on the device's lastStatsTime. With standalone set, the writes, the clear query
 * and flush are skipped, and createQuery queries this cache through FilteredDeviceQuery. loadStats
 * falls back to the database without caching the result. A failed timestamp update empties the
 * whole cache.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.service.device.archive.WlanClientStore;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import unnamed.MessageStrings;

/**
* Caches the latest statistics of each device in memory and writes them to the database.
*/
public class DeviceStatsCache  {

    /**
     * Keyed by Device, so lookups depend on Device equality; the concurrent map lets readers work
     * without the lock that flush takes.
     */
    private Map<Device, StatsList> statsByDevice = new ConcurrentHashMap<Device, StatsList>();

    @PersistenceContext
    EntityManager entityManager;

    public WlanClientStore clientStore;
    private static LogProvider log = Logging.getLogProvider(DeviceStatsCache.class);

    /**
     * Starts at construction, so the first flush considers only entries stamped after the cache
     * was created.
     */
    private long lastFlushTime=System.currentTimeMillis();

    public boolean standalone=false;

    public void clearStats(Device device) {
        if (device.getLastStatsTime() != null) {
            // Caches an empty list under a copy of the device's time; if that time is over a
            // minute old, putStats also persists an empty batch and resets the timestamp.
            putStats(device, new Date(device.getLastStatsTime().getTime()), new ArrayList<DeviceAttributeValue>());
            if (!standalone) {
                // Runs an update query from MessageStrings with the device bound as parameter 2.
                entityManager.createQuery(MessageStrings.get("")).setParameter(2, device).executeUpdate();
            }
        }
    }

    public synchronized void flush() {
        if (standalone) return;

        // Taken before the loop, so entries stamped during the loop are looked at again next
        // flush.
        long now=System.currentTimeMillis();

        for (Iterator<Map.Entry<Device, StatsList>> iter = statsByDevice.entrySet().iterator(); iter.hasNext() ;) {
            Map.Entry<Device, StatsList> entry = iter.next();
            StatsList list = entry.getValue();
            // The loop only logs entries newer than the last flush; the write itself is
            // entityManager.flush.
            if (list.timestamp.getTime()<lastFlushTime) {
                continue;
            }
            log.debug(MessageStrings.get("") + entry.getKey());
        }

        entityManager.flush();
        lastFlushTime=now;
    }



    public Date getLastStatsTime(Device device) {
        StatsList statsList = statsByDevice.get(device);
        if (statsList != null) return statsList.timestamp;
        return null;
    }

    /**
     * Returns the cached stats, or loads the latest stats from the database
     * without adding them to the cache.
     *
     * @param device
     * @return
     */
    public StatsList loadStats(Device device) {
        StatsList statsList = statsByDevice.get(device);
        // Only when nothing is cached, the device has a stats time and the cache is not
        // standalone; otherwise the cached list or null is returned.
        if (statsList == null && device.getLastStatsTime() != null && !standalone) {
            List<DeviceAttributeValue> deviceStats = DeviceAttributeValue.findLatestDeviceStats(entityManager, Collections.singletonList(device), null);
            statsList = new StatsList(device.getLastStatsTime(), deviceStats);
        }
        return statsList;
    }

    public void putStats(Device device, Date lastStatsTime, List<DeviceAttributeValue> allStats) {
        StatsList statsList = new StatsList(lastStatsTime, allStats);
        statsByDevice.put(device, statsList);
        // Example: stats time 10:00:00 and now 10:00:30 persists nothing and keeps 10:00:00, so
        // only the cache holds the newer values; a put at 10:01:01 persists them.
        if (device.getLastStatsTime() == null || device.getLastStatsTime().getTime() < System.currentTimeMillis() - 60000) {
            // persist only when there is no stats time yet
            // or if last stats time is older than 1 min.
            if (!standalone) persistStats(device, statsList);
            // Also runs in standalone mode, so the one-minute throttle still applies there.
            device.setLastStatsTime(statsList.timestamp);
        }
    }

    public StatsList getCachedStats(Device device) {
        return statsByDevice.get(device);
    }

    public void clearCache() {
        statsByDevice.clear();
    }

    public Map<Device, StatsList> getAllStats() {
        // A copy, so callers cannot alter the cache; devices never cached get a StatsList with a
        // null timestamp and an empty list.
        Map<Device, StatsList> allStats = new HashMap<Device, StatsList>(statsByDevice);
        for (Device device : Device.findAllDevices(entityManager)) {
            if (!allStats.containsKey(device)) allStats.put(device, new StatsList(null, new ArrayList<DeviceAttributeValue>()));
        }
        return allStats;
    }

    private void persistStats(Device device, StatsList statsList) {
        final List<DeviceAttributeValue> values = statsList.values;
        // Swaps the parameter for the managed instance used by the timestamp update below; a
        // deleted device is skipped silently and its cache entry stays.
        if ((device = entityManager.find(Device.class, device.getId())) == null) return; // device no longer exists
        
        Work attrWork = new Work() {
            @Override
			public void execute(Connection connection) throws SQLException {
                // suppressClose is true so JdbcTemplate does not close the session's own
                // connection.
                JdbcTemplate jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
                String sql = MessageStrings.get("");
                jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                    @Override
					public int getBatchSize() {
                        // The whole list goes as one batch; an empty list sends no rows.
                        return values.size();
                    }
                    @Override
					public void setValues(PreparedStatement ps, int i) throws SQLException {
                        ps.setTimestamp(1, new Timestamp(values.get(i).getCreatedDate().getTime()));
                        ps.setString(2, values.get(i).getValue());
                        // Null numeric values are written as zero.
                        ps.setBigDecimal(3, values.get(i).getNumValue() == null ? BigDecimal.ZERO : values.get(i).getNumValue());
                        ps.setBigDecimal(4, values.get(i).getNumValueDelta() == null ? BigDecimal.ZERO : values.get(i).getNumValueDelta());
                        // Attribute and device ids come from each value, not from the device
                        // argument.
                        ps.setLong(5, values.get(i).getAttribute().getId());
                        ps.setLong(6, values.get(i).getDevice().getId());
                    }
                });
            }
        };

        Session session = (Session) entityManager.getDelegate();
        try {
            attrWork.execute(session.connection());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        device.setLastStatsTime(statsList.timestamp);
        try {
            // The timestamp is bound as parameter 1 and the device as parameter 2.
            entityManager.createQuery(MessageStrings.get("")).setParameter(1, statsList.timestamp).setParameter(2, device).executeUpdate();
        } catch (PersistenceException e) {
            log.error(MessageStrings.get("") + device + MessageStrings.get("") + statsList.timestamp, e);
            // Drops the cache for every device before rethrowing, so loadStats reads from the
            // database again afterwards.
            statsByDevice.clear();
            log.error(MessageStrings.get(""));
            throw e;
        }
    }

    public Attribute findAttribute(String attrName, Attribute.DeviceAttributeCategory category) {
        Attribute attr=null;
        // A null category searches device fields first, then runtime attributes; a given category
        // searches only its own kind.
        if (category==null || category==Attribute.DeviceAttributeCategory.FIELDPROPERTY) {
            attr=DeviceField.findByName(entityManager,attrName);
        }
        if (attr==null && (category==null || category==Attribute.DeviceAttributeCategory.RUNTIME)) {
            attr= DeviceAttribute.findAttributeByNameOrNull(entityManager, attrName);
        }
        return attr;
    }

    public DeviceAttributeQuery createQuery() {
        return (standalone ? new FilteredDeviceQuery(this) : new DeviceAttributeQuery(entityManager, null, null));
    }

    public List<Device> queryDevices(DeviceAttributeQuery.Filter filter) {
        DeviceAttributeQuery query=createQuery();
        // A filter on MC_STATUS built from the DELETED ordinal is ANDed with the caller's filter,
        // or used alone when that filter is null.
        DeviceAttributeQuery.Filter hideDeleted=DeviceAttributeQuery.Filter.property(DeviceField.MC_STATUS, Device.MCStatus.DELETED.ordinal()+"", "");
        if (filter!=null) filter= DeviceAttributeQuery.Filter.and(Arrays.asList(filter, hideDeleted));
        else {
            filter=hideDeleted;
        }
        query.setFilter(filter);
        List<Object[]> rows=query.query();

        List<Device> devices=new ArrayList<Device>(rows.size());

        for (Object[] row : rows) {
            // The first column of each row is the Device.
            devices.add((Device) row[0]);
        }
        return devices;
    }

    /**
     * An inner, non-static class: each instance keeps a reference to its cache, and timestamp is
     * readable only within the package.
     */
    public class StatsList {
        Date timestamp;
        public List<DeviceAttributeValue> values;

        public StatsList(Date timestamp, List<DeviceAttributeValue> values) {
            this.timestamp = timestamp;
            this.values = values;
        }
    }
}
