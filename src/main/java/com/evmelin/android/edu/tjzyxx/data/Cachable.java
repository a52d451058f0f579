package com.evmelin.android.edu.tjzyxx.data;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * A cache folder on the external storage. A path under /sdcard/ is taken from the external
 * storage's root.
 */
public class Cachable {
  private static final String SDCARD = "/sdcard/";
  private String cachePath = "";

  public Cachable(Context context) {
  }

  public void setCachePath(String path) {
    cachePath = path;
  }

  /**
   * The extension of the URL's path with its dot, or "" when it has none.
   */
  public String getExtName(String url) {
    String path = Uri.parse(url).getPath();
    if(path == null)
      return "";
    int dot = path.lastIndexOf('.');
    // The dot must come after the last slash. "/a.b/c" gives "" and "/v/x.mp3" gives ".mp3".
    return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
  }

  /**
   * The cache folder, made if need be, ending with a separator; "" while the external storage is
   * not mounted or the folder can't be made.
   */
  public String getSDCardPath() {
    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      return "";
    // "/sdcard/voice" becomes "voice" under the external storage root. Any other path is also
    // joined onto that root.
    String path = cachePath.startsWith(SDCARD) ? cachePath.substring(SDCARD.length()) : cachePath;
    File dir = new File(Environment.getExternalStorageDirectory(), path);
    // isDirectory is checked first because mkdirs returns false for a folder that already exists.
    return dir.isDirectory() || dir.mkdirs() ? dir.getPath() + File.separator : "";
  }
}
