/*
 * Works out where the database file lives and opens, exports or imports it. The file sits either
 * in a fixed folder under the device data directory or in a folder on the SD card.
 * setDatabaseLocation saves that choice in the "DBLoc" shared preferences, and getDBPath reads it
 * lazily into static fields shared by every instance. Each public operation starts from getDBPath,
 * which returns null when the SD card is chosen but not available. Export and import copy the
 * whole file through copyFile, which also rewrites two header bytes.
 */
package com.zalrafen.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.zalrafen.operations.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZalrafenDBSystemHelper
{
	public class SDCardNotAvailableException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	private enum DatabaseLocation
	{
		NotSet,
		Local,
		SDCard,
	}
	
	/**
	 * NotSet makes the next getDBPath re-read the preferences, and setDatabaseLocation resets the
	 * cache to that state.
	 */
	private static DatabaseLocation dbLocation = DatabaseLocation.NotSet;
	/**
	 * Stays true after the first path resolution, so missing folders are created only once until
	 * the location changes.
	 */
	private static boolean checkedDirectory = false;
	private static String sdDir = "";

	private String name;
	private Context context;

	public ZalrafenDBSystemHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		this.context = context;
		this.name = name;
	}

	public void setDatabaseLocation(String dir)
	{
		SharedPreferences settings = context.getSharedPreferences("DBLoc", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (dir == null || dir.trim().equals(""))
		{
			editor.putBoolean("OnSDCard", false);
			editor.putString("Dir", "");
		}
		else if (!Helper.SDCardAvailable())
		{
			editor.putBoolean("OnSDCard", false);
			editor.putString("Dir", "");
		}
		else
		{
			// The prefix checks ignore case but cut the original string. For example,
			// "/MNT/SDCARD/Backups" loses its first 11 characters and becomes "/Backups", which
			// the steps below turn into "/Backups/".
			if (dir.toLowerCase().startsWith("/mnt/sdcard"))
			{
				dir = dir.substring(11);
			}
			if (dir.toLowerCase().startsWith("/mnt/sd card"))
			{
				dir = dir.substring(12);
			}
			if (dir.toLowerCase().startsWith("/sdcard"))
			{
				dir = dir.substring(7);
			}
			if (dir.toLowerCase().startsWith("/sd card"))
			{
				dir = dir.substring(8);
			}
			// The stored Dir always starts and ends with a slash, so getDBPath can join the card
			// path, Dir and name directly. An empty remainder means the card root, "/".
			if (dir.equals(""))
			{
				dir = "/";
			}
			else if (!dir.equals("/"))
			{
				if (!dir.startsWith("/"))
				{
					dir = "/" + dir;
				}
				if (!dir.endsWith("/"))
				{
					dir = dir + "/";
				}
			}

			editor.putBoolean("OnSDCard", true);
			editor.putString("Dir", dir);
		}

		editor.commit();

		dbLocation = DatabaseLocation.NotSet;
		checkedDirectory = false;
	}

	private String getDBPath()
	{
		String dir, path;

		if (dbLocation == DatabaseLocation.NotSet)
		{
			SharedPreferences settings = context.getSharedPreferences("DBLoc", Context.MODE_PRIVATE);

			if (settings.getBoolean("OnSDCard", false))
			{
				dbLocation = DatabaseLocation.SDCard;
				// "/Zalrafen/" applies only when OnSDCard is set with no Dir stored.
				sdDir = settings.getString("Dir", "/Zalrafen/");
			}
			else
			{
				dbLocation = DatabaseLocation.Local;
			}
		}

		if (dbLocation == DatabaseLocation.SDCard)
		{
			// Card availability is checked on every call rather than cached, and a null result
			// becomes an exception or a false return in the callers.
			if (Helper.SDCardAvailable())
			{
				dir = Helper.getSDCardPath() + sdDir;
			}
			else
			{
				return null;
			}
		}
		else
		{
			dir = Environment.getDataDirectory().getPath() + "/data/com.zalrafen/databases/";
		}

		if (!checkedDirectory)
		{
			File location = new File(dir);

			if (!location.exists())
			{
				location.mkdirs();
			}
			checkedDirectory = true;
		}

		path = dir + name;

		return path;
	}

	public SQLiteDatabase getWritableDatabase() throws SDCardNotAvailableException
	{
		String path = getDBPath();

		if (path == null)
			throw new SDCardNotAvailableException();

		return SQLiteDatabase.openOrCreateDatabase(path, null);
	}

	public boolean exportDatabase(String exportPath)
	{
		String path = getDBPath();

		if (path == null)
			return false;

		File from = new File(path);
		File to = new File(exportPath);
		try
		{
			// FileOutputStream in copyFile truncates the target anyway, so an existing export file
			// is overwritten.
			to.createNewFile();

			boolean copied = copyFile(from, to);
			// Runs whether or not the copy succeeded.
			MediaScannerConnection.scanFile(context, new String[] { to.getAbsolutePath() }, null, null);

			return copied;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public boolean importDatabase(String importPath)
	{
		File newDBFile = new File(importPath);
		String dbPath = getDBPath();
		if (dbPath == null)
			return false;
		File currentDBFile = new File(dbPath);
		// The backup sits next to the live file, so "notes.db" is backed up as "notes.db.bak".
		File newDBBackupFile = new File(currentDBFile.getParent(), currentDBFile.getName() + ".bak");

		try
		{
			// The live file is moved aside first so that a failed copy can put it back. A
			// successful copy deletes the backup.
			currentDBFile.renameTo(newDBBackupFile);
			currentDBFile.createNewFile();
			if (copyFile(newDBFile, currentDBFile))
			{
				newDBBackupFile.delete();
				return true;
			}
			else
			{
				if (currentDBFile.exists())
				{
					currentDBFile.delete();
				}
				newDBBackupFile.renameTo(currentDBFile);
				return false;
			}
		}
		catch (IOException e)
		{
			try
			{
				// The restore is attempted only if the earlier rename actually created the backup.
				if (newDBBackupFile.exists())
				{
					if (currentDBFile.exists())
					{
						currentDBFile.delete();
					}
					newDBBackupFile.renameTo(currentDBFile);
				}
			}
			catch (Exception e1)
			{
				// No clean-up if this fails
			}
			return false;
		}
	}

	private boolean copyFile(File fromFile, File toFile) throws IOException
	{
		FileInputStream in = null;
		FileOutputStream out = null;

		try
		{
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);

			// The whole file is read into one array sized from its reported length. A read that
			// returns -1 before the array fills means the file was shorter than reported, and the
			// method returns false.
			byte buff[] = new byte[(int) fromFile.length()];
			int off = 0;
			while (off < buff.length)
			{
				int n = in.read(buff, off, buff.length - off);
				if (n < 0)
				{
					return false;
				}
				off += n;
			}
			// Set the SQLite header's file format write/read version bytes to legacy
			buff[18] = 0x01;
			buff[19] = 0x01;
			// A source shorter than 20 bytes makes the header writes above throw, which the catch
			// turns into false.
			out.write(buff);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// The streams are closed in finally, so an IOException from close reaches the callers
			// even after a successful write.
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}
	}
}
