/*
 * Saves and loads one object as Java serialization in a fixed backup directory on external
 * storage. writeBackup creates the directory if needed and overwrites the file. readBackup returns
 * the stored object, or null, and resolves only the classes named in BACKUP_CLASSES.
 */
package ua.ellerel.btbatterymonpro;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class BackupStorage {

	/**
	 * Class names readBackup will resolve; any other class in the stream fails the read. Number is
	 * listed because resolveClass is also called for superclass descriptors, and Long, Integer and
	 * Float extend it.
	 */
	private static final Set<String> BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
			"java.lang.Long", "java.lang.Integer", "java.lang.Boolean", "java.lang.Float"));

	public static String getBackupDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "ua.ellerel.btbatterymon" + ".BACKUP";
	}

	/**
	 * Reads from a volume mounted either read-write or read-only. Any other storage state, a
	 * missing file, a rejected class or a stream error makes it return null.
	 */
	public static Object readBackup(String filename) {
		Object preferences = null;
		FileInputStream fis = null;
		ObjectInputStream input = null;
		String mExtStorage = Environment.getExternalStorageState();
		try {
			if (mExtStorage.equals(Environment.MEDIA_MOUNTED) || mExtStorage.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				File file = new File(getBackupDirectory(), filename);
				fis = new FileInputStream(file);
				input = new ObjectInputStream(new BufferedInputStream(fis, 2048)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// The check runs before super.resolveClass loads anything, so a class
						// outside the list is never loaded.
						if (!BACKUP_CLASSES.contains(desc.getName()))
							throw new InvalidClassException(desc.getName(), "Unsupported class in backup");
						return super.resolveClass(desc);
					}
				};
				preferences = input.readObject();
			}
		} catch (Exception e) {
			// Any failure to read leaves preferences null.
		} finally {
			try {
				if (input != null)
					input.close();
				if (fis != null)
					fis.close();
			} catch (IOException ex) {
				// The object, if read, is still returned.
			}
		}
		return preferences;
	}

	/**
	 * Overwrites the named file with the serialized object; true only when it was written and
	 * flushed without throwing.
	 */
	public static boolean writeBackup(Object prefs, String filename) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		String mExtStorage = Environment.getExternalStorageState();
		try {
			// Writing needs the volume mounted read-write; otherwise false is returned and no file
			// is touched.
			if (mExtStorage.equals(Environment.MEDIA_MOUNTED)) {
				String mBackupDirPath = getBackupDirectory();
				File mBackupDir = new File(mBackupDirPath);
				// Its result is ignored; if the directory can't be made, opening the file throws
				// and false is returned.
				mBackupDir.mkdirs();
				File file = new File(mBackupDirPath, filename);
				// false means truncate, so an earlier backup of the same name is replaced.
				fos = new FileOutputStream(file, false);
				output = new ObjectOutputStream(new BufferedOutputStream(fos, 2048));
				output.writeObject(prefs);
				output.flush();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null)
					output.close();
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				// The result of the write stands.
			}
		}
		return false;
	}
}
