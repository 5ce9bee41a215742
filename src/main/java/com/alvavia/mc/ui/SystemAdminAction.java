/*
 * Exposes the system software-upgrade workflow to the UI as one application-scoped component that
 * every session shares. Upgrade availability and the version text both come from the system info's
 * pending version. performUpgrade() starts the update task and keeps its Job, which
 * isUpdateInProgress() then polls.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.firmware.Job;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * MC systems administration, e.g. perform software upgrade
 */
@Name("systemAdminAction")
@Scope(ScopeType.APPLICATION)
public class SystemAdminAction {

	/**
	 * Stays null until performUpgrade() runs, and is shared by all users because the component is
	 * application scoped.
	 */
	private Job job = null;
	
	public SystemAdminAction() {
	}

	public boolean isUpgradeAvailable() {
		return ServiceRegistry.getSystemInfo().getPendingVersion() != null;
	}
	
	public void performUpgrade() {
		job = ServiceRegistry.getSystemInfo().startUpdateTask();
	}
	
	public String getUpdateVersionInfo() {
		return ServiceRegistry.getSystemInfo().getPendingVersion(); 
	}

	public boolean isUpdateInProgress() {
		// Reports false both before any upgrade has been started and once the job has left
		// IN_PROGRESS.
		return job != null && job.getStatus() == Job.TaskStatus.IN_PROGRESS;
	}

	public void rejectUpgrade() {
		ServiceRegistry.getSystemInfo().dismissUpdate();
	}
}
