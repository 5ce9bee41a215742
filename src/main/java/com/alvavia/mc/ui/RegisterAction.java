/*
 * Handles sign-up for a new user in a request-scoped Seam component. created() prepares a blank
 * User that the form binds to, and register() checks the repeated password, rejects a login id
 * that already exists, assigns the realm returned by a query and persists the user. Every outcome
 * is reported as a Faces message, and isRegistered() reports success only for the rest of the same
 * request.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.Realm;
import com.alvavia.mc.User;

import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Scope(ScopeType.EVENT)
@Name("register")
public class RegisterAction {

	private String verify;

	@Logger
	private static Log log;

	@In
	private FacesMessages facesMessages;

	public User newuser;
	
	private boolean registered;
	
	@In(create=true)
	private EntityManager em;

	@Transactional
	public void register() {
		// matchesPassword compares the user's password with the second entry held in verify; on a
		// mismatch verify is cleared so the field comes back empty.
		if (newuser.matchesPassword(verify)) {
			// Positional parameter 1 carries the login id, and an empty result list means the id
			// is still free.
			List existing = em.createQuery( MessageStrings.get("") )  //$NON-NLS-1$
				.setParameter(1, newuser.getLoginId() )
				.getResultList();

			if (existing.size()==0)
			{
				log.info(MessageStrings.get("")); //$NON-NLS-1$
				// getSingleResult throws if the query returns no row or more than one, so
				// registration needs exactly one matching realm.
				Realm freeRealm = (Realm) em.createQuery( MessageStrings.get("") ).getSingleResult(); //$NON-NLS-1$
				newuser.setRealm(freeRealm);
				em.persist(newuser);
				// Flushing makes the insert run now, so a database error surfaces inside
				// register() before the success message is added.
				em.flush();
				facesMessages.add( MessageStrings.get("") + newuser.getLoginId() ); //$NON-NLS-1$
				
				registered = true;
			}
			else
			{
				facesMessages.addToControl( MessageStrings.get(""), MessageStrings.get("") + newuser.getLoginId() + MessageStrings.get("") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else
		{
			facesMessages.addToControl(MessageStrings.get(""), MessageStrings.get("")); //$NON-NLS-1$ //$NON-NLS-2$
			verify = null;
		}
	}

	@Destroy
	public void destroyed()
	{
	}

	public String getVerify()
	{
		return verify;
	}

	public void invalid() {
		facesMessages.add( MessageStrings.get("") ); //$NON-NLS-1$
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setNewuser(User newuser) {
		this.newuser = newuser;
	}

	public User getNewuser() {
		return newuser;
	}
	@Create
	public void created() {
		newuser = new User();
		newuser.setLoginId( "" ); //$NON-NLS-1$
		newuser.setName( "" ); //$NON-NLS-1$
		newuser.setPassword( "" ); //$NON-NLS-1$
		verify = null;
	}

	public void setVerify(String verify) {
		this.verify = verify;
	}
}
