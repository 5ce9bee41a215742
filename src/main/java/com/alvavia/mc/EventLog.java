/*
 * Stores system and device events as rows of the EventLog table, each with a type, a message, an
 * optional stack trace, a creation time and an optional device. JPA annotations sit on the
 * getters, so the provider reads and writes every mapped property through its getter and setter,
 * which is why the setters exist even where they are protected. Most columns are marked not
 * updatable, so changing those properties after the first insert is not written back. The two
 * static finders run the named queries declared on the class, newest first, and cut the list at
 * the requested size.
 */
package com.alvavia.mc;

import com.alvavia.mc.device.Device;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** An event of the system or of a device, kept for the event log. */
@Entity
@Table(name = "EventLog")
@NamedQueries(
{
	// Ordering by creation time descending is what makes setMaxResults keep the newest events
	// rather than arbitrary ones.
	@NamedQuery( name="findRecentEventsForDevice",
				 query="select e from EventLog e where e.device = :device order by e.createdTime desc"
	),
	@NamedQuery( name="findRecentEventsForSystem",
				 query="select e from EventLog e order by e.createdTime desc"
	)
})
public class EventLog implements Serializable
{
	// Stored by constant name (EnumType.STRING), so renaming a constant leaves existing rows
	// unreadable, while adding or reordering constants is harmless.
	public enum EventType
	{
		UNKNOWN,
		SYSTEM_UPDATE,
		DEVICE_DISCOVERED,
		DEVICE_CONNECT_FAILURE,
		DEVICE_ERROR_STATE_TRANSITION,
		DEVICE_PROVISIONING_SCHEDULED,
		DEVICE_PROVISIONING_SUCCESS,
		DEVICE_FIRMWARE_UPGRADE_SCHEDULED,
		DEVICE_FIRMWARE_UPGRADE_SUCCESS,
		DEVICE_FIRMWARE_UPGRADE_FAILURE
	}

	private Long id;
	private EventType eventType;
	private String message;
	private String stackTrace;
	private Date createdTime;
	private Device device;

	// Needed by JPA to create instances when loading rows; application code uses the public
	// constructor.
	protected EventLog()
	{
	}

	public EventLog(EventType eventType, String message)
	{
		this.eventType = eventType;
		this.message = message;
		// The time is taken when the object is built, not when it is persisted, and this fills the
		// not-null ctime column.
		this.createdTime = new Date();
	}

	@Id
	@GeneratedValue
	@Column(name="event_log_id", updatable=false, nullable=false)
	public Long getId()
	{
		return this.id;
	}

	protected void setId(Long id)
	{
		this.id = id;
	}

	@Enumerated(EnumType.STRING)
	@Column(name="event_type", nullable=false, updatable=false)
	public EventType getEventType()
	{
		return this.eventType;
	}

	protected void setEventType(EventType eventType)
	{
		this.eventType = eventType;
	}

	// Holds at most 2000 characters in the database.
	@Column(name="message", length=2000, updatable=false)
	public String getMessage()
	{
		return this.message;
	}

	protected void setMessage(String message)
	{
		this.message = message;
	}

	// Stored as a large object; its setter is public because the constructor does not take a stack
	// trace.
	@Lob
	@Column(name="stack_trace", updatable=false)
	public String getStackTrace()
	{
		return this.stackTrace;
	}

	public void setStackTrace(String stackTrace)
	{
		this.stackTrace = stackTrace;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="ctime", nullable=false, updatable=false)
	public Date getCreatedTime()
	{
		return this.createdTime;
	}

	protected void setCreatedTime(Date createdTime)
	{
		this.createdTime = createdTime;
	}

	// Null for system-wide events, which the join column allows.
	@ManyToOne
	@JoinColumn(name="device_id", nullable=true)
	public Device getDevice()
	{
		return this.device;
	}

	public void setDevice(Device device)
	{
		this.device = device;
	}

	// Returns up to maxResults events of this device only, newest first, for example the last 20
	// when maxResults is 20.
	public static List<EventLog> findRecentEventsForDevice(EntityManager em, Device device, int maxResults)
	{
		return em.createNamedQuery("findRecentEventsForDevice")
			.setParameter("device", device)
			.setMaxResults(maxResults)
			.getResultList();
	}

	// Covers all events, including those tied to a device, newest first.
	public static List<EventLog> findRecentEventsForSystem(EntityManager em, int maxResults)
	{
		return em.createNamedQuery("findRecentEventsForSystem")
			.setMaxResults(maxResults)
			.getResultList();
	}
}
