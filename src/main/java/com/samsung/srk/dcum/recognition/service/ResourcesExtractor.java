package com.samsung.srk.dcum.recognition.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ResourcesExtractor {

  private static final String LOG_TAG = ResourcesExtractor.class.getSimpleName();

  public static String getConfigPath(Context context) {
    // Stays empty when the context or its application info is null.
    String path = "";
    if (context == null || context.getApplicationInfo() == null) {
      Log.e(LOG_TAG, "unable to extract assets. Context is null.");
    } else {
      path = context.getFilesDir() + File.separator + "DetectionSample";
    }
    return path;
  }

  /**
   * Copies each listed asset from motion_raw/ into the config directory, overwriting existing
   * files; an asset that fails to open, read or write throws to the caller.
   */
  public static void extractAssets(Context myContext) throws IOException {
    if (myContext == null || myContext.getApplicationInfo() == null) {
      Log.e(LOG_TAG, "unable to extract assets. Context is null.");
    } else {
      String path = getConfigPath(myContext);
      final String[] assets = new String[]{
          "config4json",
          "hybrid_activity4features",
          "hybrid_activity4model",
          "hybrid_config",
          "hybrid_scaler_coeffs",
          "l0_params",
          "l0_1_params",
          "l0_2_params",
          "l2_params",
          "l3_params",
          "net_scaler_coefs"
      };

      // Only the last directory level is created; a false result from mkdir or createNewFile, as
      // when the entry already exists, is ignored.
      new File(path).mkdir();
      // create file .nomedia to skip indexing by the system media scanner
      new File(path + File.separator + ".nomedia").createNewFile();

      for (String asset : assets) {
        AssetManager am = myContext.getAssets();
        InputStream isAsset = am.open("motion_raw/" + asset);
        // Each '4' becomes '.', so "config4json" is written as "config.json".
        String filePath = path + File.separator + asset.replace('4', '.');
        try {
          writeFile(isAsset, filePath);
        } finally {
          isAsset.close();
        }
      }
    }
  }

  /**
   * Read and write errors are logged and rethrown, so extractAssets stops and startSensors fails;
   * the file is closed either way.
   */
  private static void writeFile(InputStream isAsset, String path) throws IOException {
    byte[] tmpBuff = new byte[32 * 1024];
    try (FileOutputStream fos = new FileOutputStream(path)) {
      while (true) {
        int readSize = isAsset.read(tmpBuff, 0, tmpBuff.length);
        if (-1 == readSize) break;
        fos.write(tmpBuff, 0, readSize);
      }

    } catch (IOException ex) {
      Log.e(LOG_TAG, ex.getMessage(), ex);
      throw ex;
    }
  }
}
