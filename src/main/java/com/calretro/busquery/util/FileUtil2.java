package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//-- Packs files into one zip file (the counterpart of ZipUtil.unzip)
public class FileUtil2 {

	/**
	 * Compresses the listed files (paths) into the zip file zipPath; each file is stored under its own name.
	 * Missing files and repeated names are skipped.
	 */
	public static void compFiles(ArrayList files, String zipPath) {
		ZipOutputStream zos = null;
		try {
			File zipFile = new File(zipPath);
			File parent = zipFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			zos = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buffer = new byte[8192];
			HashSet names = new HashSet();
			for (int i = 0; i < files.size(); i++) {
				File file = new File(String.valueOf(files.get(i)));
				if (!file.isFile() || !names.add(file.getName())) continue;
				zos.putNextEntry(new ZipEntry(file.getName()));
				FileInputStream input = new FileInputStream(file);
				try {
					int n;
					while ((n = input.read(buffer)) > 0) {
						zos.write(buffer, 0, n);
					}
				} finally {
					input.close();
				}
				zos.closeEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zos != null) zos.close();
			} catch (Exception e) {
			}
		}
	}
}
