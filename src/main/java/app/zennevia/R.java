package app.zennevia;

public final class R {
  private R() {}

  public static final class drawable {
    public static int splashscreen_logo = 2131231151;
    public static int ic_launcher_background = 2131230973;
    public static int rn_edit_text_material = 2131231144;

    private drawable() {}
  }

  public static final class color {
    public static int colorPrimary = 2131099702;
    public static int splashscreen_background = 2131100618;
    public static int iconBackground = 2131099774;
    public static int notification_icon_color = 2131100602;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_round = 2131755012;
    public static int ic_launcher_foreground = 2131755010;
    public static int ic_launcher_monochrome = 2131755011;
    public static int ic_launcher_background = 2131755009;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131951647;
    public static int react_native_dev_server_ip = 2131951965;
    public static int expo_runtime_version = 2131951800;
    public static int gcm_defaultSenderId = 2131951815;
    public static int google_storage_bucket = 2131951822;
    public static int project_id = 2131951963;
    public static int google_api_key = 2131951819;
    public static int google_app_id = 2131951820;
    public static int google_crash_reporting_api_key = 2131951821;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017792;

    private style() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427400;

    private integer() {}
  }

  public static final class raw {
    public static int assets_cartdrop = 2131886080;
    public static int assets_cha_ching = 2131886081;
    public static int assets_chaching_l1 = 2131886082;
    public static int assets_chaching_l2 = 2131886083;
    public static int assets_chaching_l3 = 2131886084;
    public static int assets_chaching_l4 = 2131886085;
    public static int assets_chaching_l5 = 2131886086;
    public static int assets_chatinvite = 2131886087;
    public static int assets_chatreceive = 2131886088;
    public static int assets_chatsend = 2131886089;
    public static int assets_pvneworder = 2131886090;
    public static int assets_reactionpop = 2131886091;
    public static int cha_ching = 2131886092;
    public static int keep = 2131886094;

    private raw() {}
  }
}
