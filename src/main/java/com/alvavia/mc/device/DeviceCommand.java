/*
 * JPA entity mapped to device_command that queues a command string for a device, together with a
 * retry count and creation time. The public constructor attaches the device, stamps the current
 * time and stores the command. retry_count is the only column an update writes; the others,
 * including the device link, are marked not updatable. The public string constants are not
 * referenced within the class. Two static finders run JPQL queries through a caller-supplied
 * EntityManager: one returns a device's commands as a list, the other returns one command by id.
 */
package com.alvavia.mc.device;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

import unnamed.MessageStrings;

@Entity
@Table(name="device_command")
public class DeviceCommand
{
	/**
	 * The command column accepts any string; nothing here checks it against these constants.
	 */
	public static final String MC_SET_CONFIG = "MC_CMD_SET_CONFIG";
	public static final String MC_GET_CONFIG = "MC_CMD_GET_CONFIG";
	public static final String MC_END_COMM = "MC_END_COMM";
	public static final String DEV_COMMAND_STATUS = "DEV_COMMAND_STATUS";
	public static final String DEV_READY = "DEV_READY";
	
	private Long id;
	private Device device;
	private String command;
	/**
	 * A primitive int, so a new command starts at 0 and the non-null column always receives a
	 * value.
	 */
	private int retryCount;
	private Date createdDate;
	
	DeviceCommand()
	{
	}
	
	public DeviceCommand(Device device, String command)
	{
		this.setDevice(device);
		this.setCreatedDate(new Date());
		this.setCommand(command);
	}

	@Id
	@GeneratedValue
    @Column(name="device_command_id", updatable=false, nullable=false)
	public Long getId()
	{
		return id;
	}

	protected void setId(Long id)
	{
		this.id = id;
	}

    /**
     * Lazy many-to-one that cascades PERSIST and MERGE, so persisting a command for a device that
     * is not yet saved also persists the device.
     */
    @NotNull
	@ManyToOne(fetch=FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE} )
	@JoinColumn(name = "device_id", nullable = false, updatable = false )
	public Device getDevice()
	{
		return device;
	}

	public void setDevice(Device device)
	{
		this.device = device;
	}

    @Column(name="command", nullable=false, updatable=false)
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

    @Column(name="retry_count", nullable=false)
	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

    @Temporal(TemporalType.TIMESTAMP)
	@Column(name="ctime", nullable=false, updatable=false)
	public Date getCreatedDate()
	{
		return createdDate;
	}

	public void setCreatedDate(Date createdDate)
	{
		this.createdDate = createdDate;
	}

	/**
	 * Binds the device to the query's named parameter and returns the unchecked result list, which
	 * is empty when nothing matches.
	 */
	public static List<DeviceCommand> findNextDeviceCommandsForDevice(EntityManager em, Device device)
	{
		String query = MessageStrings.get("");

		return em.createQuery(query)
			.setParameter(MessageStrings.get(""),device)
			.getResultList();
	}

	/**
	 * getSingleResult throws NoResultException for an unknown id and NonUniqueResultException for
	 * several rows. Neither is caught here.
	 */
	public static DeviceCommand getDeviceCommand(EntityManager em, Long id)
	{
		String query = MessageStrings.get("");

		return (DeviceCommand) em.createQuery(query)
			.setParameter(MessageStrings.get(""),id)
			.getSingleResult();
	}
}
