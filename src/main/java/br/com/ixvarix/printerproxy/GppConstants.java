/*
 * Holds application-wide constants: build-substituted metadata tokens, OS detection from the
 * os.name property, and the per-OS location of the whoami.dat info file. Dev and prod modes follow
 * from whether the build replaced the @...@ tokens, and the info paths depend on dev mode once, at
 * class initialization.
 */
package br.com.ixvarix.printerproxy;

import java.nio.file.Path;
import java.nio.file.Paths;

public class GppConstants {
  /**
   * Lower and upper bounds of the agent's port range.
   */
  public final static int[] AGENT_PORT_RANGE = { 64300, 64399 };

  public final static String APP_NAME = "@app_name@";
  public final static String APP_COPYRIGHT = "@app_copyright@";
  public final static String APP_SITE = "@app_site@";
  public final static String APP_BUILD_DATE = "@build_date@";
  public final static String APP_KEY = "YOUR_APP_KEY";
  public final static String APP_CODIGO = "GTI_PRINTER_PROXY";
  public final static String APP_VERSION = "@app_version@";

  public final static String OS = System.getProperty("os.name");
  /**
   * Substring checks on os.name, so any name containing Windows matches, and XP counts only within
   * Windows.
   */
  public final static boolean IS_WINDOWS = OS.indexOf("Windows") != -1;
  public final static boolean IS_WINDOWS_XP = IS_WINDOWS && OS.indexOf("XP") != -1;
  /**
   * In dev the file sits under C:\vb360-gpp instead of C:\WINDOWS\vb360-gpp.
   */
  public final static Path INFO_PATH_WIN = Paths.get(isDevEvn() ? "C:\\" : "C:\\WINDOWS", "vb360-gpp", "whoami.dat");
  /**
   * In dev the base directory is the user's home instead of /opt.
   */
  public final static Path INFO_PATH_LINUX = Paths.get(isDevEvn() ? System.getProperty("user.home") : "/opt", "vb360-gpp", "whoami.dat");

  public static boolean isDevEvn() {
    // Dev means the build left the name token unreplaced.
    return "@app_name@".equals("@" + "app_name@");
  }

  /**
   * Prod requires both tokens replaced and a version not ending in SNAPSHOT. The right-hand
   * placeholders are split so that the build's token filter leaves them as they are.
   */
  public static boolean isProdEvn() {
    return !"@app_name@".equals("@" + "app_name@") && //
        !"@app_version@".equals("@" + "app_version@") && //
        !"@app_version@".endsWith("SNAPSHOT");
  }

}
