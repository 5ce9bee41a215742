package com.alvavia.mc;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.Before;

/**
 * The persistence unit "mc" on a new in-memory database for each test, with an entity manager in a transaction.
 */
public abstract class PersistenceUnitTestBase
{
	protected EntityManagerFactory emf;
	protected EntityManager em;

	@Before
	public void setUp() throws Exception
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put( "hibernate.connection.url", "jdbc:hsqldb:mem:mc" + System.nanoTime() );
		props.put( "hibernate.hbm2ddl.auto", "create-drop" );
		emf = Persistence.createEntityManagerFactory( "mc", props );
		em = emf.createEntityManager();
		em.getTransaction().begin();
	}

	@After
	public void tearDown()
	{
		if( em.getTransaction().isActive() )
		{
			em.getTransaction().rollback();
		}
		em.close();
		emf.close();
	}

	/** commits and opens a new context, so that reads hit the database */
	protected EntityManager reopen()
	{
		em.getTransaction().commit();
		em.close();
		em = emf.createEntityManager();
		em.getTransaction().begin();
		return em;
	}
}
