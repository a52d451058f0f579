/*
 * Holds video files under a fixed cache path on external storage, and isStreamVideo decides
 * whether a URL is treated as a stream rather than a plain downloadable file.
 */
package com.evmelin.android.edu.tjzyxx.data;

import android.content.Context;
import android.text.TextUtils;

import com.evmelin.android.edu.tjzyxx.Config;

import net.himagic.android.utils.MagicContext;

public class Video extends Cachable {
  private final String LOG_TAG = Config.APP_LOG_TAG;
  private final String KEY_PATH  = "KEY_PATH";
  private final String KEY_FILE  = "KEY_FILE";

  private final String SETTINGS_VIDEO_VER = "SETTINGS_CONTACT_VER_";
  private final String SETTINGS_VIDEO_DATA = "SETTINGS_CONTACT_DATA_";
  
  private Context context;
  private MagicContext magicContext;
  
  public Video(Context context) {
    super(context);
    this.setCachePath("/sdcard/com.evmelin.android.edu.tjzyxx/video/cache/");
    this.context = context;
    magicContext = new MagicContext(context);
    magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
  }

  /**
   * Empty or null URLs, URLs not starting with http, and URLs whose extension from getExtName is
   * .m3u8 count as streams. Only an http or https URL with another extension returns false, and
   * the lowercasing makes the check case-insensitive.
   */
  public boolean isStreamVideo(String url) {
    boolean result = true;
    if(!TextUtils.isEmpty(url)) {
      String lurl = url.toLowerCase();
      result = (lurl.indexOf("http") == 0 && !getExtName(lurl).equals(".m3u8")) ? false : true;
    }
    return result;
  }
}
