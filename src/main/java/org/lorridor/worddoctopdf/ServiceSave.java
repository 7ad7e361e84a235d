package org.lorridor.worddoctopdf;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies a picked file into a temp file and reports progress and the result through broadcasts.
 */
public class ServiceSave extends IntentService {

	/** *********************************************************************************
	 * 
	 * Constants
	 * 
	 *********************************************************************************** */

	// Constants for sending back the status
	public static final String SAVE_SERIVCE_FINISHED = "finished";
	/**
	 * ServiceUpload uses the same action strings, so a receiver for one service also gets the
	 * other's broadcasts.
	 */
	public static final String SAVE_SERIVCE_PROGRESS = "progress";

	public static final String ERRORMSGKEY = "errorkey";
	public static final String SAVESTATUSKEY = "savekey";
	public static final String TMPFILENAMEKEY = "tmpfilenamekey";
	public static final String TMPFILENAMESAVEKEY = "tmpfilenamesavekey";
	public static final String DISPLAYNAMEKEY = "displaynamekey";
	public static final String PROGRESS_PERCENT = "percent";

	// values passed in extra
	public static final String SELECTEDFILEKEY = "selectedfile";
	public static final String TMPFOLDERNAMEKEY = "tmpfoldernamekey";
	public static final String FALLBACKNAMEKEY = "fallbacknamekey";
	public static final String ANDROIDURIKEY = "androidurikey";
	public static final String EXTMIMEARRAYKEY = "exifarraykey";
	public static final String BROWSERTYPEKEY = "browsertypekey";

	// Statuses for saving
	public static final int STATUS_OK = 6;
	/**
	 * Error codes 1 to 5 and STATUS_OK (6) share SAVESTATUSKEY, so they must stay distinct.
	 */
	public static final int ERROR_UNABLE_TO_GET_FILE = 1;
	public static final int ERROR_FILE_EXTENSION_NOT_ALLOWED = 2;
	public static final int ERROR_UNABLE_TO_SAVE_FILE = 3;
	public static final int ERROR_EMPTY_FILE = 4;
	public static final int ERROR_UNABLE_TO_SAVE = 5;

	// requestCode for custom file picker
	static final int RC_FILE_PICKER_PERM = 321;
	static final int CUSTOM_PICK_FILE = 532;
	static final int ANDROID_PICK_FILE = 2;

	/** *********************************************************************************
	 * 
	 * Constructor
	 * 
	 *********************************************************************************** */

	public ServiceSave() {
		super("ServiceSave");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String origFilePath = intent.getStringExtra(SELECTEDFILEKEY);
		String tmpFolderName = intent.getStringExtra(TMPFOLDERNAMEKEY);
		String tmpFileName = intent.getStringExtra(TMPFILENAMEKEY);
		String displayName = intent.getStringExtra(DISPLAYNAMEKEY);
		String fallbackname = intent.getStringExtra(FALLBACKNAMEKEY);
		String androidUri = intent.getStringExtra(ANDROIDURIKEY);
		// A missing extra selects the Android picker. Any other value takes the path-based branch.
		int browserType = intent.getIntExtra(BROWSERTYPEKEY, ANDROID_PICK_FILE);
		final String[] extMimeArray = intent.getStringArrayExtra(EXTMIMEARRAYKEY);
		// Each EXTMIMEARRAYKEY entry must be "key|value": the key goes to allowedExtensions and
		// becomes the map key, the value becomes the map value. For example, "a|b" gives
		// allowedExtensions "a" and extMimeMap a -> b. An entry without a pipe throws here, and a
		// null array throws at extMimeArray.length.
		final String[] allowedExtensions = new String[extMimeArray.length];
		Map<String, String> extMimeMap = new HashMap<String, String>();
		String[] strArray;
		int i = 0;
		for (String s : extMimeArray) {
			strArray = s.split("\\|");
			allowedExtensions[i] = strArray[0];
			extMimeMap.put(strArray[0], strArray[1]);
			i++;
		}

		if (tmpFolderName == null || tmpFileName == null || displayName == null || fallbackname == null || extMimeMap.size() == 0) {
			throwError(ERROR_UNABLE_TO_GET_FILE, null);
			return;
		}

		ClassSaveServiceFileFuncs getFile = new ClassSaveServiceFileFuncs(this);

		// get the file
		File f = null;
		Uri fileuri = null;
		if (browserType == ANDROID_PICK_FILE) {
			if (androidUri == null) {
				throwError(ERROR_UNABLE_TO_GET_FILE, null);
				return;
			}
			fileuri = Uri.parse(androidUri);
		} else {
			if (origFilePath == null || origFilePath.isEmpty()) {
				throwError(ERROR_UNABLE_TO_GET_FILE, null);
				return;
			}
			f = getFile.customGetFile(origFilePath);
			if (f == null || !f.isFile()) {
				throwError(ERROR_UNABLE_TO_GET_FILE, null);
				return;
			}
			fileuri = getFile.getUriFromFile(f);
		}
		if (fileuri == null) {
			throwError(ERROR_UNABLE_TO_GET_FILE, null);
			return;
		}
		String realFilename = getFile.queryFileName(getContentResolver(), fileuri);
		if (realFilename == null || realFilename.isEmpty()) {
			realFilename = displayName;
		}
		// displayName was checked for null above, but it may still be empty.
		if (realFilename.isEmpty()) {
			throwError(ERROR_UNABLE_TO_GET_FILE, null);
			return;
		}
		String ext = null;
		boolean allowChecking = false;
		String safeName = null;

		// If we are checking MimeType
		if (browserType == ANDROID_PICK_FILE) {
			String foundtype = getFile.getMimeType(fileuri);
			allowChecking = false;
			// get final display name
			safeName = getFile.getFileNameFromUri(fileuri);
			safeName = getFile.makeSafeFileName(safeName, fallbackname);
			// Check if on allowed list
			if (foundtype != null) {
				allowChecking = getFile.doesHashContain(extMimeMap, foundtype);
				// A MIME type that is not allowed is reported as ".ext" when an extension can be
				// derived. Otherwise ext stays null and the later check fails.
				if (!allowChecking) {
					String rejectedExt = getFile.getExtFromMime(foundtype);
					if (rejectedExt != null && !rejectedExt.isEmpty()) {
						if (!rejectedExt.contains(".")) {
							rejectedExt = "." + rejectedExt;
						}
						throwError(ERROR_FILE_EXTENSION_NOT_ALLOWED, rejectedExt);
						return;
					}
				}
			}
			// Get / check the extension
			if (allowChecking) {
				ext = getFile.getExtensionFromMimeMap(extMimeMap, foundtype);
				if (ext.isEmpty()) {
					allowChecking = false;
				}
				if (!allowChecking) {
					ext = getFile.getExtensionFromUri(fileuri.toString());
					if (ext != null && !ext.isEmpty()) {
						ext = ext.toLowerCase().trim();
						allowChecking = getFile.doesArrayContain(allowedExtensions, ext);
						if (!allowChecking) {
							throwError(ERROR_FILE_EXTENSION_NOT_ALLOWED, ext);
							return;
						}
					} else if (ext == null) {
						allowChecking = false;
					} else {
						String rejectedExt = getFile.getExtensionFromMime(foundtype);
						if (rejectedExt == null || rejectedExt.isEmpty()) {
							rejectedExt = "";
						} else {
							rejectedExt = " ." + rejectedExt;
						}
						throwError(ERROR_FILE_EXTENSION_NOT_ALLOWED, rejectedExt);
						return;
					}
				}
			}
		} else {
			ext = getFile.getExtensionFromFile(f).toLowerCase().trim();
			safeName = getFile.getSafeFilename(f, fallbackname);
		}

		if (safeName == null || safeName.isEmpty()) {
			throwError(ERROR_UNABLE_TO_GET_FILE, null);
			return;
		}

		// Both branches end here, so the extension must always be found in allowedExtensions,
		// whatever the MIME check decided.
		if (ext == null || ext.isEmpty()) {
			throwError(ERROR_UNABLE_TO_GET_FILE, null);
			return;
		} else {
			if (!getFile.doesArrayContain(allowedExtensions, ext)) {
				throwError(ERROR_FILE_EXTENSION_NOT_ALLOWED, ext);
				return;
			}
		}

		// fall back on extension checking.
		if (!allowChecking && !(getFile.doesArrayContain(allowedExtensions, ext))) {
			throwError(ERROR_FILE_EXTENSION_NOT_ALLOWED, null);
			return;
		}

		// create a file in temp folder having same extension as selected file.
		// Rename this file with == tmpFileName
		String newFileFullname = getFile.createTmpFilename(tmpFileName, ext);
		if (newFileFullname == null || newFileFullname.isEmpty()) {
			throwError(ERROR_UNABLE_TO_SAVE_FILE, null);
			return;
		}

		// A missing temp file is reported as ERROR_EMPTY_FILE.
		File tmpFile = getFile.createTmpFile(newFileFullname, tmpFolderName);
		if (tmpFile == null) {
			throwError(ERROR_EMPTY_FILE, null);
			return;
		}
		// Copy input stream data to tmpFile
		long lastUpdateTime = System.currentTimeMillis();
		InputStream is = null;
		FileOutputStream fos = null;
		DataOutputStream output = null;
		BufferedInputStream bis = null;
		boolean copied = false;
		try {

			is = getContentResolver().openInputStream(fileuri);
			// An earlier import's tmpFile is overwritten, so it holds only the copied data.
			fos = new FileOutputStream(tmpFile);

			byte[] buffer = new byte[1024];

			if (is != null) {

				long total = 0;
				int count = 0;

				// available() is only an estimate and may be 0, which sends no intermediate
				// progress. Otherwise 512000 of 1024000 bytes gives 50. Updates are spaced more
				// than 50 ms apart.
				final int lengthOfFile = is.available();
				bis = new BufferedInputStream(is);
				output = new DataOutputStream(fos);

				while ((count = bis.read(buffer)) != -1) {

					total += count;
					// publish progress
					if (lengthOfFile > 0 && (System.currentTimeMillis() - lastUpdateTime) > 50) {
						lastUpdateTime = System.currentTimeMillis();
						publishProgress((int) ((total * 100) / lengthOfFile));
					}
					output.write(buffer, 0, count);
					output.flush();
				}
				copied = true;
			}

		} catch (IOException e) {
			// reported below as ERROR_UNABLE_TO_SAVE
		} finally {
			publishProgress(100);

			// Close streams
			try {
				if (output != null)
					output.close();
				if (bis != null)
					bis.close();
				if (is != null)
					is.close();
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}

			// Only a finished copy is a success; a failed read or no input stream is an error.
			if (copied) {
				publishResults(STATUS_OK, safeName, newFileFullname, realFilename, null);
			} else {
				throwError(ERROR_UNABLE_TO_SAVE, null);
			}
		}

	}

	/**
	 * errormsg carries the rejected extension for ERROR_FILE_EXTENSION_NOT_ALLOWED, and the name
	 * fields are null.
	 */
	private void throwError(int errorStatus, String errormsg) {

		publishResults(errorStatus, null, null, null, errormsg);
	}

	private void publishProgress(int percent) {

		Intent intent = new Intent(SAVE_SERIVCE_PROGRESS);
		intent.putExtra(PROGRESS_PERCENT, percent);
		sendBroadcast(intent);
	}

	/**
	 * TMPFILENAMEKEY carries safeName. The temp file's own name goes under
	 * TMPFILENAMESAVEKEY, and the resolver name under DISPLAYNAMEKEY.
	 */
	private void publishResults(int status, String safeName, String newFileFullname, String realFilename, String errormsg) {

		Intent intent = new Intent(SAVE_SERIVCE_FINISHED);

		intent.putExtra(SAVESTATUSKEY, status);
		intent.putExtra(TMPFILENAMEKEY, safeName);
		intent.putExtra(TMPFILENAMESAVEKEY, newFileFullname);
		intent.putExtra(DISPLAYNAMEKEY, realFilename);

		intent.putExtra(ERRORMSGKEY, errormsg);
		sendBroadcast(intent);
	}

}
