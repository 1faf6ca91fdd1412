/*
 * Detects asset-prefixed paths and strips the prefix for asset lookups.
 */
package com.obmedor.Videoshow;

public class PackageUtils {
  public static final String ASSET_URL_PREFIX = "asset://";

  public static boolean IsAssetFilePath(String filePath)
  {
    return filePath.startsWith(ASSET_URL_PREFIX);
  }

  public static String FormatFilePathForAssetApis(String filePath)
  {
    // Removes every occurrence, not only a leading one.
    return filePath.replace(ASSET_URL_PREFIX, ""); // strip "asset://"
  }
}
