/* Stand-in for JBoss Seam 2's org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory (not served by any registry): only the members this project calls. */
package org.jboss.seam.ioc.spring;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Entity manager factory of a persistence unit, created on first use.
 */
public class SeamManagedEntityManagerFactory implements EntityManagerFactory {

	private final String persistenceUnitName;

	private EntityManagerFactory delegate;

	public SeamManagedEntityManagerFactory(String persistenceUnitName) {
		this.persistenceUnitName = persistenceUnitName;
	}

	private synchronized EntityManagerFactory delegate() {
		if (delegate == null) {
			delegate = Persistence.createEntityManagerFactory(persistenceUnitName);
		}
		return delegate;
	}

	public EntityManager createEntityManager() {
		return delegate().createEntityManager();
	}

	@SuppressWarnings("rawtypes")
	public EntityManager createEntityManager(Map map) {
		return delegate().createEntityManager(map);
	}

	public synchronized void close() {
		if (delegate != null) {
			delegate.close();
		}
	}

	public synchronized boolean isOpen() {
		return delegate == null || delegate.isOpen();
	}
}
