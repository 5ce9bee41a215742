/*
 * Backs a session-scoped page for uploading, listing and deleting firmware images. upload checks
 * the bound bytes, parses version and flash type, persists a FirmwareFile and then a
 * FirmwareFileInfo pointing to it, flushing after each so database constraint failures surface
 * inside the method. remove deletes the FirmwareFileInfo rows the user selected. The selection is
 * held as row keys, set either by setSelection or by parsing a range string in
 * setExtendedDataTableSelection, and takeSelection resolves those keys into entities through the
 * bound extended data table.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.FirmwareFile;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.User;
import com.alvavia.service.device.FirmwareImage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;
import org.richfaces.component.html.HtmlExtendedDataTable;
import org.richfaces.model.selection.SimpleSelection;

import unnamed.MessageStrings;

@Name("firmwareAction")
@Scope(ScopeType.SESSION)
@Synchronized(timeout = 15000)
@Restrict("#{identity.loggedIn}")
public class FirmwareAction {

	@In(create = true)
	private EntityManager em;

	@In(required = true, create = false)
	private User currentuser;

	private boolean enabled = false;

	private String fileName;

	// The field bindings
	private int size;

	private String contentType;

	/**
	 * Raw bytes of the uploaded image; size is bound separately and both are cleared after most
	 * upload outcomes.
	 */
	private byte[] data;

	/**
	 * Rebuilt from scratch by takeSelection on every call to getSelected.
	 */
	private List<FirmwareFileInfo> selectedFirmwareFileInfo = new ArrayList<FirmwareFileInfo>();

	/**
	 * Holds row keys of the data table, not entities; takeSelection turns them into
	 * FirmwareFileInfo objects.
	 */
	private SimpleSelection selection = new SimpleSelection();

	// Framework objects set automatically by Seam
	@DataModel
	private List<FirmwareFileInfo> firmwareFileInfo;

	/**
	 * Bound both ways with the view; takeSelection needs it set to turn keys into rows.
	 */
	@In(required = false)
	@Out(required = false)
	private HtmlExtendedDataTable extendedTable;

	@In
	private FacesMessages facesMessages;

	@Logger
	Log log;

	/**
	 * Ignores the field and queries the database on each call, so it always reflects the current
	 * stored records.
	 */
	public List<FirmwareFileInfo> getFirmwareFileInfo() {
		return FirmwareFileInfo.getAllFirmwareFileInfo(em);
	}

	public void setFirmwareFileInfo(List<FirmwareFileInfo> firmwareFileInfo) {
		this.firmwareFileInfo = firmwareFileInfo;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public HtmlExtendedDataTable getExtendedTable() {
		return extendedTable;
	}

	public void setExtendedTable(HtmlExtendedDataTable extendedTable) {
		this.extendedTable = extendedTable;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Transactional
	public void upload() {

		// Invalid data skips parsing and persistence; an error is shown and the upload fields are
		// then reset.
		if ( FirmwareImage.isValid(data, size)) {

			try {

				FirmwareImage image = FirmwareImage.parse(data);

				FirmwareFile firmwareFile = new FirmwareFile();
				firmwareFile.setData(data);
				firmwareFile.setSize(size);

				// The file entity is persisted first so the info record can reference it.
				em.persist(firmwareFile);
				em.flush(); //force an update to trigger exception

				FirmwareFileInfo firmwareFileInfo = new FirmwareFileInfo();
				firmwareFileInfo.setFirmwareFile(firmwareFile);
				firmwareFileInfo.setContentType(contentType);
				firmwareFileInfo.setFileName(fileName);
				firmwareFileInfo.setVersion(image.version);
				firmwareFileInfo.setFlashType(image.flashType);
				firmwareFileInfo.setUploadDate(new Date());
				firmwareFileInfo.setUploader(currentuser);

				// save it
				try {
					em.persist(firmwareFileInfo);
					em.flush(); //force an update to trigger exception
				} catch ( EntityExistsException e) {
					// Removes the already stored file so no file remains without its info record.
					facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), null);
					em.remove(firmwareFile);
				} catch ( PersistenceException e) {
					// check whether a firmware with the same file name or the same version already exists
					List<FirmwareFileInfo> ffis = FirmwareFileInfo.getAllFirmwareFileInfo(em);
					// Checks each stored record for a matching file name first, then version,
					// reporting the first hit. These returns skip the field reset at the end, so
					// the form keeps its data.
					for ( FirmwareFileInfo f : ffis) {
						if (f.getFileName().equals(fileName)) {
							facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), null);
							return;
						}
						if (f.getVersion().equals(firmwareFileInfo.getVersion())) {
							facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), firmwareFileInfo.getVersion(), f.getFileName());
							return;
						}
					}

					// No duplicate name or version was found, so a generic error with the
					// exception text is shown.
					facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), e.getMessage());
				}

			} catch (ParseException e) {
				 // A parse failure happens before anything is persisted.
				 facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), e.getMessage());
			}

		} else {
			facesMessages.add(FacesMessage.SEVERITY_ERROR, MessageStrings.get(""), null);
		}

		// Reached after success and after every failure except the duplicate-name and
		// duplicate-version returns.
		fileName = "";
		data = null;
		size = 0;
		contentType = null;

	}

	@Transactional
	public void remove() {
		enabled = false;
		// getSelected re-resolves the held keys against the table at this moment, so they must
		// still point at the intended rows.
		for (FirmwareFileInfo firmwareFileInfo : getSelected()) {
			log.info(MessageStrings.get("") + firmwareFileInfo.getFirmwareFile());
			em.remove(firmwareFileInfo);
		}
		// One flush for all removals, followed by a fresh query into the data model field.
		em.flush();

		firmwareFileInfo = FirmwareFileInfo.getAllFirmwareFileInfo(em);
	}

	public void setSelection(SimpleSelection selection) {
		log.info(MessageStrings.get("") + selection);
		this.selection = selection;
	}

	public void setSelectedFirmwareFileInfo(List<FirmwareFileInfo> selectedFirmwareFileInfo) {
		this.selectedFirmwareFileInfo = selectedFirmwareFileInfo;
	}

	public List<FirmwareFileInfo> getSelectedFirmwareFileInfo() {
		return selectedFirmwareFileInfo;
	}

	/**
	 * Take the selection but in actual implementation it takes the existing
	 * selection during ajax update selection method
	 */
	public List<FirmwareFileInfo> getSelected() {
		// the ui selection event sets the selection externally,
		// the selected FirmwareFileInfo are retrieved from the table
		takeSelection();
		return getSelectedFirmwareFileInfo();
	}

	/**
	 * Clears the list, then positions the table on each key and collects that row. Keys with no
	 * available row are skipped silently, and the null return keeps the view in place.
	 */
	public String takeSelection() {

		getSelectedFirmwareFileInfo().clear();


		Iterator<?> keys = getSelection().getKeys();
		while (keys.hasNext()) {
			Object row = keys.next();
			extendedTable.setRowKey(row);

			// Here, make sure that your row is available,
			//  it's to prevent NoRowAvailableException
			if ( extendedTable.isRowAvailable() ) {
				getSelectedFirmwareFileInfo().add((FirmwareFileInfo)extendedTable.getRowData());
			}

		}

		return null;
	}

	public SimpleSelection getSelection() {
		log.info(MessageStrings.get("") + selection);
		return selection;
	}

	/**
	 * The ajax event will have a set of ranges joined by separator which need to
	 * be translated to simple selection. The simple selection uses info as is
	 * the index into the data model and we use the information in here to
	 * retrieve actual information.
	 * 
	 * @param ranges
	 */
	public void setExtendedDataTableSelection(String ranges) {
		// A null argument leaves the previous selection unchanged. Each piece is matched by a
		// pattern whose groups 1 and 2 give the first and last index, so groups reading 2 and 4
		// add keys 2, 3 and 4. Pieces that do not match are ignored, and a start above the end
		// adds nothing.
		log.info(MessageStrings.get(""), ranges);

		if (ranges == null)
			return;

		String[] rangeSet = ranges.split(MessageStrings.get(""));
		SimpleSelection keys = new SimpleSelection();

		for (String range : rangeSet) {
			Pattern p = Pattern.compile(MessageStrings.get(""));
			Matcher m = p.matcher(range);

			if (m.find()) {
				int start = Integer.parseInt(m.group(1));
				int end = Integer.parseInt(m.group(2));

				for (Integer i = start; i <= end; i++) {
					keys.addKey(i);
				}

			}
		}

		// Replaces the whole selection rather than merging with the previous one.
		this.selection = keys;
	}

}
