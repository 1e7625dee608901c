/*
 * Accepts regular files whose path contains ".otf" or ".ttf" anywhere, case-sensitively, so
 * "x.ttf.bak" passes.
 */
package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileFilter;

class FontFileFilter implements FileFilter {
	FontFileFilter() {
	}

	@Override
	public boolean accept(File file) {
		return (file.isFile()) && ((file.toString().contains(".otf")) || (file.toString().contains(".ttf")));
	}
}
