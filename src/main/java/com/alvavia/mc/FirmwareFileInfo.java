/*
 * Describes an uploaded firmware file in the FirmwareFileInfo table and links it one-to-one to a
 * FirmwareFile entity. Mapping annotations sit on the fields, so JPA reads and writes the fields
 * directly and the setters serve only application code. File name and version are each unique, so
 * a given file name or version can be stored once. Removing an info row also removes its linked
 * FirmwareFile, and the two static helpers list all rows or find one by id.
 */
package com.alvavia.mc;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.FlushModeType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** Describes an uploaded firmware file */
@Entity
@Table(name = "FirmwareFileInfo")
public class FirmwareFileInfo implements Serializable {

	/** Size of the flash memory a firmware image is built for */
	public enum FlashType {
		/**
		 * Stored by constant name in flash_type, so renaming a constant breaks existing rows.
		 */
		TYPE_4M,
		TYPE_8M
	}

	@Id
	@GeneratedValue
	@Column(name = "firmware_file_info_id")
	private Long id;

	/**
	 * A second row with the same file name violates the unique constraint on insert.
	 */
	@Column(name = "file_name", nullable = false, unique = true)
	private String fileName;

	/**
	 * Unique, so each version text maps to at most one uploaded file.
	 */
	@Column(name = "version", nullable = false, unique = true)
	private String version;

	@Column(name = "content_type")
	private String contentType;

	@Enumerated(EnumType.STRING)
	@Column(name = "flash_type")
	private FlashType flashType;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "upload_date")
	private Date uploadDate;

	/**
	 * Loaded lazily on first access; null when the uploader is not recorded.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id", nullable = true)
	private User uploader;

	/**
	 * Only removal cascades, so the FirmwareFile must be persisted on its own before this row, and
	 * the link is required (not null).
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
	@JoinColumn(name = "firmware_file_id", nullable = false)
	private FirmwareFile firmwareFile;

	public FirmwareFileInfo() {
	}

	public static List<FirmwareFileInfo> getAllFirmwareFileInfo(EntityManager em) {
		// Orders by the version text, not by number: descending, "9.0" comes before "10.0" because
		// the character '9' sorts above '1'. With COMMIT flush mode, pending changes in the
		// current persistence context are not flushed before this query, so they may not show up
		// in the result.
		return em.createQuery("select f from FirmwareFileInfo f order by f.version desc")
				.setFlushMode(FlushModeType.COMMIT).getResultList();
	}

	public static FirmwareFileInfo getFirmwareFileInfoById(EntityManager em, Long id) {
		// Returns null when no row has this id.
		return em.find(FirmwareFileInfo.class, id);
	}

	public Long getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public FlashType getFlashType() {
		return flashType;
	}

	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public void setUploader(User uploader) {
		this.uploader = uploader;
	}

	public FirmwareFile getFirmwareFile() {
		return firmwareFile;
	}

	public void setFirmwareFile(FirmwareFile firmwareFile) {
		this.firmwareFile = firmwareFile;
	}

	@Override
	public String toString() {
		// Shows the file name followed by the version in parentheses, e.g. "a.bin (1.2)".
		return fileName + " (" + version + ")";
	}
}
