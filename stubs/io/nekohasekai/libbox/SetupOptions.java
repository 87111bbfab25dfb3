// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

// The core reads these values; the stand-in keeps what the service sets.
public class SetupOptions {
  private String c_BasePath, c_WorkingPath, c_TempPath, c_CommandServerSecret, c_AppVersion, c_AppMarketingVersion;
  private boolean c_FixAndroidStack, c_OomKillerDisabled, c_Debug, c_PowerReportEnabled;
  private long c_LogMaxLines;

  /**
   * These setters only store values that nothing here reads; in the library, setup hands them to
   * the core.
   */
  public void setBasePath(String value) { c_BasePath = value; }
  public void setWorkingPath(String value) { c_WorkingPath = value; }
  public void setTempPath(String value) { c_TempPath = value; }
  public void setFixAndroidStack(boolean value) { c_FixAndroidStack = value; }
  public void setLogMaxLines(long value) { c_LogMaxLines = value; }
  public void setCommandServerSecret(String value) { c_CommandServerSecret = value; }
  public void setAppVersion(String value) { c_AppVersion = value; }
  public void setAppMarketingVersion(String value) { c_AppMarketingVersion = value; }
  public void setOomKillerDisabled(boolean value) { c_OomKillerDisabled = value; }
  public void setDebug(boolean value) { c_Debug = value; }
  public void setPowerReportEnabled(boolean value) { c_PowerReportEnabled = value; }
}
