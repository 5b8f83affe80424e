package com.welmerel.bizcal.appwidgets.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the widget images that FileProvider saves under files/widget_images, read only, so the
 * launcher can load them through the content Uri set on the widget's RemoteViews. Uris have the
 * form content://AUTHORITY/widget_images/NAME.png; no other file can be opened.
 */
public class WidgetFileContentProvider extends ContentProvider {

	private static final String IMAGES_DIR = "widget_images";

	/**
	 * The file is addressed by its path below the app's files folder.
	 */
	static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder()
				.scheme("content")
				.authority(authority)
				.appendPath(IMAGES_DIR)
				.appendPath(file.getName())
				.build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only reading is offered.
		if (mode != null && !"r".equals(mode)) {
			throw new FileNotFoundException("Read only: " + uri);
		}

		File file = getFileForUri(uri);
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(uri));
		}

		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Returns null for any Uri that does not name a file directly inside widget_images.
	 */
	private File getFileForUri(Uri uri) {
		if (getContext() == null || uri.getPathSegments().size() != 2 || !IMAGES_DIR.equals(uri.getPathSegments().get(0))) {
			return null;
		}

		try {
			File imagesDir = new File(getContext().getFilesDir(), IMAGES_DIR).getCanonicalFile();
			File file = new File(imagesDir, uri.getPathSegments().get(1)).getCanonicalFile();
			if (imagesDir.equals(file.getParentFile())) {
				return file;
			}
		} catch (IOException e) {
			return null;
		}

		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}
}
