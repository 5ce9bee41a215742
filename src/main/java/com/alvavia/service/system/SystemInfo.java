package com.alvavia.service.system;

import com.alvavia.service.device.firmware.Job;

import java.io.File;
import java.util.Properties;

/**
 * The system the server runs on: its directories, its settings, its SSH identity and its updates.
 */
public interface SystemInfo {

	/**
	 * @return the directory of the data of the server, as the system properties give it
	 */
	String getBaseDirectory();

	/**
	 * @return the settings the system runs with, after the stored state was loaded into them
	 */
	SystemSettings loadState();

	/**
	 * @return a copy of the settings the system runs with, to be edited and given to {@link #saveState(SystemSettings)}
	 */
	SystemSettings createState();

	/**
	 * Takes the values of the given settings into the settings the system runs with and stores them.
	 */
	void saveState(SystemSettings settings);

	/**
	 * Reads the SSH identity from the given file, or creates it there.
	 */
	InitData loadOrCreateInitData(File keyFile) throws Exception;

	Properties getUpdateConfig();

	String getUpdatePath();

	/**
	 * Looks for an update of the server; the given text goes with the request.
	 */
	void checkForUpdate(String channel);

	/**
	 * @return the version of the update found, or null if there is none or it was dismissed
	 */
	String getPendingVersion();

	void dismissUpdate();

	/**
	 * Starts the installation of the update found.
	 */
	Job startUpdateTask();
}
