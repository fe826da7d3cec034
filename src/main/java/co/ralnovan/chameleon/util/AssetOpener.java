/*
 * Copies app assets and ordinary files onto the file system. copyAssetFolder lists an asset
 * directory, empties or replaces the destination path and recreates it as a directory. It then
 * hands each listed name to the asset overload of copyFile, which streams the asset into a freshly
 * deleted output file in 1 KB chunks. Errors are printed and swallowed, so callers get no signal
 * of failure.
 */
package co.ralnovan.chameleon.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetOpener {

	public static void copyAssetFolder(Context context, String srcPath, String
			dstPath) {
		try {
			AssetManager assetManager = context.getAssets();
			String[] files = null;
			files = assetManager.list(srcPath);

			File dstDir = new File(dstPath);
			// Deletes the direct children of an existing destination directory, or removes a plain
			// file at that path, so that mkdirs can create the directory.
			if (dstDir.exists()) {
				if (dstDir.isDirectory()) {
					String[] children = dstDir.list();
					for (int i = 0; i < children.length; ++i)
						new File(dstDir, children[i]).delete();
				} else {
					dstDir.delete();
				}
			}
			dstDir.mkdirs();

			for (String fileName : files) {
				// Each listed name is joined to both paths with the platform separator; the asset
				// overload takes the destination File first and the asset path second.
				AssetOpener.copyFile(context, new File(dstPath + File.separator
						+ fileName), srcPath + File.separator + fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(String srcPath, String dstPath) {
		try (InputStream in = new FileInputStream(new File(srcPath))) {
			File outFile = new File(dstPath);
			if (outFile.exists()) {
				outFile.delete();
			}
			try (OutputStream out = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[1024];
				int read;
				// The loop stops on the first read that returns zero or less, which includes the
				// -1 returned at end of stream.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(Context context, File dstPath, String srcPath) {
		try (InputStream in = context.getAssets().open(srcPath)) {
			File outFile = dstPath;
			if (outFile.exists()) {
				outFile.delete();
			}
			try (OutputStream out = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
