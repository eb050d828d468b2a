package com.selveto.numstore;

public final class R {
  private R() {}
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; }
  public static final class drawable { private drawable() {} public static int ic_launcher_fg = 0x7f040006; }
  public static final class color { private color() {} public static int bg = 0x7f020003; public static int accent = 0x7f020000; }
  public static final class style { private style() {} public static int Theme_NumStore = 0x7f0a0005; }
  public static final class xml { private xml() {} public static int device_filter = 0x7f0c0000; public static int update_paths = 0x7f0c0001; }
  public static final class string { private string() {} public static int app_name = 0x7f090001; }
}
