/*
 * Persists two DeviceProperty rows through the "mc" persistence unit on a fresh in-memory
 * database. It then checks lookup by name, that an unknown name gives null, and that findAll
 * returns the properties in name order.
 */
package com.alvavia.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;

/**
 * The tracked device properties, found by name and all together in name order.
 */
public class DevicePropertyTest
{
	@Test
	public void propertiesAreFoundByName()
	{
		Map<String, String> props = new HashMap<String, String>();
		// The nanoTime suffix gives each run its own in-memory database, and create-drop builds
		// the schema when the factory opens.
		props.put( "hibernate.connection.url", "jdbc:hsqldb:mem:property" + System.nanoTime() );
		props.put( "hibernate.hbm2ddl.auto", "create-drop" );
		EntityManagerFactory emf = Persistence.createEntityManagerFactory( "mc", props );
		EntityManager em = emf.createEntityManager();
		try
		{
			em.getTransaction().begin();
			for( String name : new String[] { "version", "essid" } )
			{
				DeviceProperty property = new DeviceProperty();
				property.setName( name );
				em.persist( property );
			}
			em.flush();
			// Clearing the persistence context makes the finders load from the database rather
			// than hand back the objects just persisted.
			em.clear();

			DeviceProperty essid = DeviceProperty.findByName( em, "essid" );
			// A property created with only a name reports the FIELDPROPERTY category.
			assertEquals( Attribute.DeviceAttributeCategory.FIELDPROPERTY, essid.getCategory() );
			assertNull( DeviceProperty.findByName( em, "ssid" ) );
			List<DeviceProperty> all = DeviceProperty.findAll( em );
			// In name order "essid" comes before "version".
			assertEquals( essid, all.get( 0 ) );
			assertEquals( "version", all.get( 1 ).getName() );
		}
		finally
		{
			em.close();
			emf.close();
		}
	}
}
