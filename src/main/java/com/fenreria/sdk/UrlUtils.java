/*
 * Returns a URL path's lowercase extension with its dot, falling back to the raw string when it
 * will not parse.
 */
package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {
   public static String getExtension(String url) {
      try {
         URL urlObject = new URL(url);
         url = urlObject.getPath();
      } catch (MalformedURLException e) {

      }
      // 获取文件扩展名
      int lastDotIndex = url.lastIndexOf(".");
      // For example, "/a/B.MP4" gives ".mp4", and a string without a dot gives "".
      return lastDotIndex == -1 ? "" : url.substring(lastDotIndex).toLowerCase();
   }
}
