package com.seltanex.dougua.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.seltanex.dougua.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class IOHelper {

	private static final String LOGTAG = LogHelper.makeLogTag(IOHelper.class);

	/**
	 * Only content and file URIs resolve. Any other scheme, or a null argument, gives null. For
	 * content URIs, the DATA column of the first row is used.
	 */
	public static String getPathFromUri(ContentResolver cr, Uri uri) {
		String filepath = null;
		if (cr != null && uri != null) {
			if (uri.getScheme().equalsIgnoreCase(
					ContentResolver.SCHEME_CONTENT)) {
				Cursor c = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				if (c != null && c.moveToFirst()) {
					filepath = c.getString(0);
				}
				if (c != null)
					c.close();
			} else if (uri.getScheme().equalsIgnoreCase(
					ContentResolver.SCHEME_FILE)) {
				filepath = uri.getPath();
			}
		}

		return filepath;
	}

	/**
	 * Load image from the url and cache it
	 * @param url
	 * @return
	 * @throws java.io.IOException
	 */
	public static Bitmap getDrawableFromUrl(String url) throws IOException, MalformedURLException {
		LogHelper.i(LOGTAG, "loading " + url);
		URL u = new URL(url);
		InputStream is = (InputStream)u.getContent();
		Bitmap image = BitmapFactory.decodeStream(is);
		is.close();
		// A null bitmap from a failed decode is ignored by cacheBitmap.
		cacheBitmap(url, image);
        return image;
	}

	/**
	 * Get the cached image from cache directory
	 * @param url
	 * @return
	 */
	public static Drawable getDrawableFromCache(String url) {
		// Read-only storage is allowed here because reading an existing cached file needs no write
		// access.
		String filepath = getCacheFilePath(Util.MD5(url), true);
		return Drawable.createFromPath(filepath);
	}

	public static Bitmap getBitmapFromCache(String url) {
		String filepath = getCacheFilePath(Util.MD5(url), true);
		return BitmapFactory.decodeFile(filepath);
	}

	public static void cacheBitmap(String url, Bitmap bitmap) {
		cacheBitmap(url, bitmap, Bitmap.CompressFormat.JPEG);
	}

	public static void cacheBitmap(String url, Bitmap bitmap, Bitmap.CompressFormat format) {
		if(Util.isNullOrEmpty(url) || bitmap == null)
			return;

		LogHelper.i(LOGTAG, "caching %s as %s", url, format);
		String filepath = getCacheFilePath(Util.MD5(url), false);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			// Quality 100 is the highest setting. Any failure is only logged, so callers never see
			// an error from caching.
			bitmap.compress(format, 100, bos);
			writeFile(filepath, bos);
		}
		catch(Exception e) {
			LogHelper.e(LOGTAG, "cacheBitmap failed: " + e.getMessage());
		}
		finally {
			try {
				bos.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Save the internet resource into local cache file, and return
	 * @param url
	 * @param returnUrlWhenUnableToCache
	 * @return the file path if excuted correctly, <br />
	 *         url if returnUrlWhenUnableToCache is true, <br />
	 *         null when returnUrlWhenUnableToCache is false and there's some <br />
	 *         problem during caching
	 * @throws java.io.IOException
	 * @throws java.net.MalformedURLException
	 */
	public static String cacheInternetContent(String url, boolean returnUrlWhenUnableToCache) throws MalformedURLException, IOException {
		LogHelper.i(LOGTAG, "cache %s", url);
		// Anything that is not an http(s) URL is taken as a local path and returned unchanged.
		if(!url.startsWith("http"))
			return url;
		String filename = Util.MD5(url);

		String path = getCacheFilePath(filename, false);

		if(path == null) {
			return returnUrlWhenUnableToCache ? url : null;
		}

		File f = new File(path);
		// An existing file under the URL's MD5 name is reused without checking its contents.
		if(f.exists()) {
			LogHelper.w(LOGTAG, "already exits");
			return path;
		}

		if(saveInternetContent(url, path))
			return path;
		else
			return returnUrlWhenUnableToCache ? url : null;
	}

	/**
	 * The cached copy is tried first, and the content is downloaded only if that copy fails.
	 */
	public static boolean saveInternetContent(String url, String filepath) throws MalformedURLException, IOException {

		//from cache
		String cachePath = getCacheFilePath(Util.MD5(url), true);
		if(cachePath != null) {
			if(copyFile(cachePath, filepath))
				return true;
		}

		//or from internet
		URL u = new URL(url);
		InputStream is = (InputStream)u.getContent();
		if(is != null) {
			FileOutputStream fos = new FileOutputStream(filepath);
			byte[] buffer = new byte[1024];
			int readBytes = 0;
			// The copy stops when read returns 0 or -1. A failed copy leaves no partial file behind.
			try {
				while(( readBytes = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readBytes);
				}
			}
			catch(IOException e) {
				new File(filepath).delete();
				throw e;
			}
			finally {
				fos.close();
				is.close();
			}

			return true;
		}

		return false;
	}

	/**
	 * Write the content of the byte stream to the destination file
	 * @param destFilepath
	 * @param bos
	 * @throws java.io.IOException
	 */
	public static void writeFile(String destFilepath, ByteArrayOutputStream bos) throws IOException {
		// Callers pass getCacheFilePath results, which are null when no storage is usable, so null
		// is skipped silently.
		if(destFilepath == null)
			return;

		FileOutputStream fos = new FileOutputStream(destFilepath);
		if(fos != null) {
			try {
				fos.write(bos.toByteArray());
			}
			finally {
				fos.close();
			}
		}
	}

	/**
	 * Delete the file by filepath
	 * @param filepath
	 */
	public static void deleteFile(String filepath) {
		if(Util.isNullOrEmpty(filepath))
			return;

		//cache file only
		if(filepath.startsWith("http"))
			return;

		File f = new File(filepath);
		if(f.exists())
			f.delete();
	}

	/**
	 * Copy source file to the destfile
	 * @param sourceFilepath
	 * @param destFilepath
	 * @return true if copied successfully, otherwise false
	 */
	public static boolean copyFile(String sourceFilepath, String destFilepath) {
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new FileInputStream(sourceFilepath);
			fos = new FileOutputStream(destFilepath);
			byte[] buf = new byte[1024];
			int i = 0;
			while((i=fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
			fos.flush();

			return true;
		}
		catch(Exception e) {
			// Any failure, including a missing source, gives false. Both streams are closed in
			// finally.
			LogHelper.e(LOGTAG, "copy file from %s to %s failed", sourceFilepath, destFilepath);
		}
		finally {
			if(fis != null)
				try {
					fis.close();
				}
				catch(Exception e) {}
			if(fos != null)
				try{
					fos.close();
				}
				catch(Exception e) {}
		}

		return false;
	}

	/**
	 * Return a cache file path by file name
	 * @param fileName
	 * @param allowReadOnlyStorage: whether allow to use the readonly external storage if found
	 * @return Usually the path is /sdcard/Android/data/&lt;package name&gt;/cache/filename
	 * 		return null if the sdcard is not mounted, no permission to these directories, not exsits and can't be created
	 * 		or the allowReadOnlyStorage is false and sdcard is readonly
	 */
	public static String getCacheFilePath(String fileName, boolean allowReadOnlyStorage) {
		return getCacheFilePath(fileName, allowReadOnlyStorage, false);
	}

	/**
	 * usesdcard is passed through as useExternalStorageOnly.
	 */
	public static String getCacheFilePath(String fileName, boolean allowReadOnlyStorage, boolean usesdcard) {
		return getFilePath("cache", fileName, allowReadOnlyStorage, usesdcard);
	}

	/**
	 * Return a picture file path from same folder
	 * @param fileName
	 * @return
	 */
	public static String getPictureFilePath(String fileName) {
		return getPictureFilePath(fileName, false, false);
	}

	public static String getPictureFilePath(String fileName, boolean allowReadOnlyStorage, boolean usesdcard) {
		return getFilePath("pictures", fileName, allowReadOnlyStorage, usesdcard);
	}

	public static String getTmpFilePath(String fileName) {
		return getFilePath("tmp", fileName, false, false);
	}

	/**
	 * Writable external storage is preferred, then read-only external storage if
	 * allowReadOnlyStorage is set. Otherwise the internal data directory is used, unless
	 * useExternalStorageOnly is set, in which case this returns null.
	 */
	private static String getFilePath(String folder, String fileName, boolean allowReadOnlyStorage, boolean useExternalStorageOnly) {
		String path = null;
		StringBuilder folderPath = new StringBuilder();
		if(isExternalStorageWriteable() || (allowReadOnlyStorage && isExternalStorageReadable())) //external storage
			folderPath.append(Environment.getExternalStorageDirectory()).append("/Android/data/");
		else if(!useExternalStorageOnly)  // internal storage
			folderPath.append(Environment.getDataDirectory()).append("/data/");
		else
			return path;

		folderPath.append(Global.packageName).append("/").append(folder);

		File fo = new File(folderPath.toString());
		boolean bExists = true;
		// If the folder is missing and cannot be created (read-only media, or mkdirs is refused or
		// fails), no path is returned.
		if(!fo.exists()) {	//file folder doesn't exist
			try {
				bExists =  fo.mkdirs();
			}
			catch(SecurityException e) {
			}
		}
		if(bExists) {
			// The result is, for example, <external>/Android/data/<package>/cache/<fileName>.
			path = folderPath.toString() + "/" + fileName;
		}

		return path;
	}

	public static String getGallerPath(String fileName, boolean allowReadOnlyStorage) {
		String path = null;

		StringBuilder folderPath = new StringBuilder();
		// Gallery files live only on external storage, in the Dougua folder at its root.
		if(isExternalStorageWriteable() || (allowReadOnlyStorage && isExternalStorageReadable()))
			folderPath.append(Environment.getExternalStorageDirectory()).append("/").append("Dougua");
		else
			return path;

		File fo = new File(folderPath.toString());
		boolean bExists = true;
		if(!fo.exists()) {	//file folder doesn't exist
			try {
				bExists =  fo.mkdirs();
			}
			catch(SecurityException e) {
			}
		}

		if(bExists) {
			path = folderPath.toString() + "/" + fileName;
		}

		return path;
	}

	/**
	 * Check if external storage is writable
	 * @return
	 */
	public static boolean isExternalStorageWriteable() {
		// This is true only for a writable mount.
		boolean state = false;
		String str = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(str))
			state = true;
		return state;
	}

	/**
	 * Check if external storage is readable, but not writable
	 * @return
	 */
	public static boolean isExternalStorageReadable() {
		// This is true only for a read-only mount, so callers check both to accept either.
		boolean state = false;
		String str = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(str))
			state = true;
		return state;
	}
}
