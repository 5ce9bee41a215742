/*
 * Properties backed by a single file whose path is built from a system property, a fixed directory
 * name, the given name and a fixed suffix. reload reads the file only when its modification time
 * has changed, and save writes the current entries back to the same path.
 */
package com.alvavia.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.MessageStrings;

public class FileProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public void reload() {
		try {
			File file = new File(filePath);
			// A missing or unreadable file leaves the current entries as they are.
			if (!file.canRead()) return; 
			// The initial value of -1 makes the first readable file load.
			if (file.lastModified() == lastModified) return;
			
			// If reading fails after the clear, the entries stay empty or partial and the error is
			// swallowed; lastModified is not updated, so the next reload tries again.
			this.clear();
			try (FileInputStream in = new FileInputStream(filePath)) {
				this.load(in);
			}
			this.lastModified = file.lastModified();
		} catch (IOException ex) {
		}	
	}

	private long lastModified = -1;
	
	private String filePath;
	
	public FileProperties(String filename) {
		filePath = System.getProperty(MessageStrings.get("")) + File.separator + MessageStrings.get("") + File.separator + filename + MessageStrings.get("");
		reload();
	}
	
	public void save() {
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			store(out, null);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
}
