package com.velmera.dyflexis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name=2131755036;
    public static int card_title=2131755051;
    public static int com_google_firebase_crashlytics_mapping_file_id=2131755056;
    public static int default_web_client_id=2131755075;
    public static int firebase_database_url=2131755082;
    public static int gcm_defaultSenderId=2131755083;
    public static int google_api_key=2131755084;
    public static int google_app_id=2131755085;
    public static int google_crash_reporting_api_key=2131755086;
    public static int google_storage_bucket=2131755087;
    public static int project_id=2131755191;
    public static int service_name=2131755196;
  }
  public static final class xml {
    private xml() {}

    public static int aid_list=2131951616;
    public static int config=2131951617;
    public static int file_paths=2131951618;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher=2131558400;
    public static int ic_launcher_background=2131558401;
    public static int ic_launcher_foreground=2131558402;
    public static int ic_launcher_round=2131558403;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground=2131165351;
    public static int notification=2131165420;
    public static int splash=2131165433;
    public static int splash_real=2131165434;
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background=2131034221;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main=2131427356;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme=2131820553;
    public static int AppTheme_NoActionBar=2131820554;
    public static int AppTheme_NoActionBarLaunch=2131820555;
  }
}
