/*
 * Tests FirmwareAction.upload by doing what Seam would do. Each upload builds the component
 * through Seam and injects an entity manager of its own, the stored user and a message collector.
 * It then runs the upload in a transaction that is committed, or rolled back if the upload marked
 * it rollback-only. The test reads the results back through the base class's entity manager after
 * reopen. It checks that a second file under a stored name is refused with one error message and
 * that only the accepted files are stored.
 */
package com.alvavia.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.PersistenceUnitTestBase;
import com.alvavia.mc.Realm;
import com.alvavia.mc.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.jboss.seam.faces.FacesMessages;
import org.junit.Before;
import org.junit.Test;

/**
 * Firmware upload through {@link FirmwareAction}, with Seam's part played as in {@link SeamComponentExample}: each
 * upload in its own transaction, as {@code @Transactional} runs it.
 */
public class FirmwareActionTest extends PersistenceUnitTestBase {

	/**
	 * Persisted once in setUp and injected as "currentuser" into every upload.
	 */
	private final User user = new User(new Realm("default"), "Admin", "secret", "admin");
	/**
	 * Each entry holds the severity and the parameter array passed to the stubbed
	 * FacesMessages.add.
	 */
	private final List<Object[]> messages = new ArrayList<Object[]>();

	@Before
	@Override
	public void setUp() throws Exception {
		super.setUp();
		em.persist(user);
		// Commits the user, so the separate entity managers used by upload can see it.
		reopen();
	}

	/**
	 * Zero-filled image of the given size with the version text at offset 4; size must be at least
	 * 4 plus the text length or arraycopy throws, and version.length() counts chars, which matches
	 * the byte count for single-byte text such as these versions.
	 */
	private static byte[] image(String version, int size) {
		byte[] data = new byte[size];
		System.arraycopy(version.getBytes(), 0, data, 4, version.length());
		return data;
	}

	private void upload(String fileName, byte[] data) throws Exception {
		// A new entity manager per upload gives each upload its own persistence context and
		// transaction, apart from em.
		EntityManager entityManager = emf.createEntityManager();
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("em", entityManager);
		variables.put("currentuser", user);
		// Collects messages in the list instead of sending them to a faces context.
		variables.put("facesMessages", new FacesMessages() {
			@Override
			public void add(FacesMessage.Severity severity, String messageTemplate, Object... params) {
				messages.add(new Object[] { severity, params });
			}
		});
		FirmwareAction action = (FirmwareAction) Component.getInstance(FirmwareAction.class);
		// Sets the @In fields by name (em, currentuser, facesMessages); a missing required
		// variable throws IllegalStateException.
		SeamComponentExample.inject(action, variables);
		action.setFileName(fileName);
		action.setData(data);
		action.setSize(data.length);
		entityManager.getTransaction().begin();
		action.upload();
		// A refused upload marks the transaction rollback-only, so nothing it wrote is kept;
		// otherwise the upload is committed.
		if (entityManager.getTransaction().getRollbackOnly()) {
			entityManager.getTransaction().rollback();
		} else {
			entityManager.getTransaction().commit();
		}
		entityManager.close();
	}

	@Test
	public void aSecondFileUnderAStoredNameIsRefusedWithAMessage() throws Exception {
		upload("a.bin", image("XS2.ar2316.v3.5.1", 4 * 1024 * 1024));
		// 4 * 1024 * 1024 + 1 = 4194305 bytes, one more than the first image, is still accepted,
		// so neither upload adds a message.
		upload("b.bin", image("XS2.ar2316.v3.6", 4 * 1024 * 1024 + 1));
		assertTrue(messages.isEmpty());

		upload("a.bin", image("XS2.ar2316.v3.7", 1024));
		assertEquals(1, messages.size());
		// the message that tells of the stored name: it has no parameters
		assertEquals(FacesMessage.SEVERITY_ERROR, messages.get(0)[0]);
		assertNull(messages.get(0)[1]);

		// Commits and opens a new context, so the queries below read what the uploads committed.
		reopen();
		List<FirmwareFileInfo> stored = FirmwareFileInfo.getAllFirmwareFileInfo(em);
		assertEquals(2, stored.size());
		assertEquals("b.bin", stored.get(0).getFileName());
		// The file of 4194305 bytes, just over 4 MiB, is classed as TYPE_8M, and the test expects
		// it first in the list.
		assertEquals(FirmwareFileInfo.FlashType.TYPE_8M, stored.get(0).getFlashType());
		// Only the first "a.bin" is kept, and the refused upload stored no second FirmwareFile
		// either.
		assertEquals(1L, em.createQuery("select count(f) from FirmwareFileInfo f where f.fileName = 'a.bin'")
				.getSingleResult());
		assertEquals(2L, em.createQuery("select count(f) from FirmwareFile f").getSingleResult());
	}
}
