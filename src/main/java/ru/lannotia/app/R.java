package ru.lannotia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int brand = 0x7f050021;
    public static int white = 0x7f050311;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_notification = 0x7f0700ac;
  }

  public static final class id {
    private id() {}
    public static int error = 0x7f0800b6;
    public static int progress = 0x7f080168;
    public static int refresh = 0x7f08016e;
    public static int retry = 0x7f080170;
    public static int web = 0x7f0801f4;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}
    public static int app_host = 0x7f10001c;
    public static int app_name = 0x7f10001d;
    public static int download_failed = 0x7f100042;
    public static int download_started = 0x7f100043;
    public static int gcm_defaultSenderId = 0x7f10004a;
    public static int google_api_key = 0x7f10004b;
    public static int google_app_id = 0x7f10004c;
    public static int google_crash_reporting_api_key = 0x7f10004d;
    public static int google_storage_bucket = 0x7f10004e;
    public static int no_browser = 0x7f1000b6;
    public static int no_camera_permission = 0x7f1000b7;
    public static int no_mic_permission = 0x7f1000b8;
    public static int no_picker = 0x7f1000b9;
    public static int offline_retry = 0x7f1000ba;
    public static int offline_text = 0x7f1000bb;
    public static int offline_title = 0x7f1000bc;
    public static int pick_photo = 0x7f1000c2;
    public static int project_id = 0x7f1000c3;
    public static int push_channel_description = 0x7f1000c4;
    public static int push_channel_id = 0x7f1000c5;
    public static int push_channel_name = 0x7f1000c6;
  }

  public static final class style {
    private style() {}
    public static int Theme_Lannotia = 0x7f110274;
    public static int Theme_Lannotia_Splash = 0x7f110275;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f130000;
    public static int network_security = 0x7f130001;
  }
}
