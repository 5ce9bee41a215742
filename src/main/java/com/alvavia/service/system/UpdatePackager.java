package com.alvavia.service.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a file into a zip archive. The entry takes the path of the file relative to the base
 * directory, or the name of the file when it lies outside of it.
 */
public class UpdatePackager {

	private File target;
	private File source;
	private File baseDir;

	public void setTarget(File target) {
		this.target = target;
	}

	public void setSource(File source) {
		this.source = source;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	public void pack() throws IOException {
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
		try {
			out.putNextEntry(new ZipEntry(getEntryName()));
			InputStream in = new FileInputStream(source);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
			out.closeEntry();
		} finally {
			out.close();
		}
	}

	private String getEntryName() throws IOException {
		String path = source.getCanonicalPath();
		if (baseDir != null) {
			String base = baseDir.getCanonicalPath() + File.separator;
			if (path.startsWith(base))
				return path.substring(base.length()).replace(File.separatorChar, '/');
		}
		return source.getName();
	}
}
