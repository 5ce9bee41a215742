package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceRegistry;

import javax.persistence.NoResultException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.security.Identity;

@Name("authenticator")
public class AuthenticatorAction {

    @In(required=true, create=false)
    private Identity identity;
    
    @Out(required=false,scope=ScopeType.SESSION)
    private User currentuser;
    
    
    /**
     * Looks up the user by login name and checks the given password
     * against the stored hash.
     * 
     * @return true if the password matches
     */
    public boolean authenticate() {
        
        try {
            
            currentuser = ServiceRegistry.getUserSettingsService().findUserByName(identity.getUsername());
            if (currentuser.matchesPassword(identity.getPassword())) {
                return true;
            }
        }catch(NoResultException nre){
            return false;
        }
        return false;
    }

}
