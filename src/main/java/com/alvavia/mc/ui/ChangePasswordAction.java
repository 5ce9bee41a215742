/*
 * Event-scoped action behind the password form, with lazily loaded user and system settings.
 * changePassword first checks the old password against currentuser, then requires the new password
 * to equal the verify field. It stores a new password only when it differs from the current one.
 * The saved user from the service replaces currentuser, which is outjected back. Each settings
 * object is loaded on its first getter call and saved only if it was loaded.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.system.SystemSettings;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;

import unnamed.MessageStrings;

@Scope(ScopeType.EVENT)
@Name("changePassword")
@Restrict("#{identity.loggedIn}")
public class ChangePasswordAction {
    private String oldPassword;

    @In
    private FacesMessages facesMessages;

    private String newPassword;

    private String verify;

    private boolean changed;


    /**
     * Injected and outjected, so a saved or reloaded instance replaces the one in the context.
     */
    @In
    @Out
    private User currentuser;
    private UserSettings preferences;
    private SystemSettings systemSettings;

    public void savePreferences() {
        // Does nothing unless getPreferences has loaded the settings during this event.
        if (preferences != null) {
            preferences.save();
        }
    }

    public UserSettings getPreferences() {
        if (preferences == null) {
            preferences = UserSettings.getCurrent();
        }
        return preferences;
    }

    public String changePassword() {
        if (!currentuser.matchesPassword(oldPassword)) {
            facesMessages.addToControl(MessageStrings.get(""),
                    MessageStrings.get(""));
            // A null outcome keeps the user on the same page.
            return null;
        } else if (getNewPassword().equals(verify)) {
            // If the new password equals the current one, nothing is saved and no message is
            // added.
            if (!currentuser.matchesPassword(getNewPassword())) {
                currentuser.setPassword(getNewPassword());
                // The returned instance replaces the field, so outjection publishes the saved
                // copy.
                currentuser = ServiceRegistry.getUserSettingsService().saveUser(currentuser);
                changed = true;
                facesMessages.add(MessageStrings.get("")+currentuser.getLoginId()+MessageStrings.get(""));
            }
        } else {
            facesMessages.addToControl(MessageStrings.get(""), MessageStrings.get(""));
            // Cleared so the confirmation field renders empty again.
            verify = null;
            // Reloads the stored user so the outjected instance matches the persisted one.
            currentuser = ServiceRegistry.getUserSettingsService().findUserByName(currentuser.getLoginId());
        }
        return null;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getVerify() {
        return verify;
    }

    public boolean isChanged() {
        return changed;
    }

    public void saveSystemSettings() {
        // Nothing is saved unless getSystemSettings created the state earlier in this event.
        if (systemSettings != null) {
            ServiceRegistry.getSystemInfo().saveState(systemSettings);
        }
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public SystemSettings getSystemSettings() {
        if (systemSettings == null) {
            systemSettings = ServiceRegistry.getSystemInfo().createState();
        }
        return systemSettings;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }
}
