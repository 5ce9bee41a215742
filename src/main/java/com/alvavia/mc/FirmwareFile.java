/*
 * JPA entity that keeps one firmware file's bytes as a binary large object, with its size held as
 * a separate column. The version field has no accessor, so the class reads and writes only id,
 * data and size.
 */
package com.alvavia.mc;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.jboss.seam.annotations.Name;

@Entity
@Name("FirmwareFile")
@Table(name = "FirmwareFile")
/** Class to store firmware files */
public class FirmwareFile implements Serializable {
	@Id
	@GeneratedValue 
	@Column(name = "firmware_file_id")
	private Long id;
    /**
     * The bytes are mapped as a lazily fetched LOB. setData does not update size, so nothing keeps
     * size equal to data.length and callers must set both.
     */
    @Basic(fetch = FetchType.LAZY)
    @Lob
    private byte[] data;
    private String version;
	private long size;

	public Long getId() {
        return id;
    }
	public void setSize(long size) {
		this.size = size;		
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public byte[] getData() {
		return data;
	}
	public void setId(Long id) {
        this.id = id;
    }
	public long getSize() {
		return size;
	}
}
