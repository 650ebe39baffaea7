package com.lorbelio.fcemulator.android;

public final class R {

  private R() {}

  public static final class drawable {
    public static int app_banner = 2130771968;
    public static int app_icon = 2130771969;
    public static int launch_artwork = 2130771970;
    public static int launch_window = 2130771971;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2130837504;

    private string() {}
  }

  public static final class style {
    public static int AppLaunchTheme = 2130903040;
    public static int AppTheme = 2130903041;
    public static int ServerConnectionSupplementalTheme = 2130903042;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2130968576;
    public static int locales_config = 2130968577;
    public static int network_security_config = 2130968578;

    private xml() {}
  }
}
