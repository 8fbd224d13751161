/*
 * Holds one scanned file entry in public fields; equals and hashCode use only path, so two entries
 * with the same path count as one item in sets and maps.
 */
package com.pelravik.androidmaster.filemanager.methods;

public class FileItemMethod {
	
	
	public boolean isDirectory = false;
	public String name = "";
	public String path = "";
	public long size = 0xffffL;
	public long lastModified;
	public boolean isHidden;
	public boolean isInstalledApk;
	public String versionName;
	public int cate;
	
	public boolean equals(Object obj)
	{
		if (obj != null)
			if ((obj instanceof FileItemMethod))
			{
				FileItemMethod other = (FileItemMethod)obj;
				return other.path.equals(this.path);
			}
		return false;
	}

	public int hashCode()
	{
		return this.path.hashCode();
	}
}
