package com.telbenor.track;

public final class R {
  private R() {
  }

  public static final class color {
    public static final int navy = 0x7f010000;

    private color() {
    }
  }

  public static final class drawable {
    public static final int ic_mark = 0x7f020000;

    public static final int ic_mark_fg = 0x7f020001;

    public static final int lockup = 0x7f020002;

    public static final int splash_art = 0x7f020003;

    public static final int splash_bg = 0x7f020004;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;

    private mipmap() {
    }
  }

  public static final class style {
    public static final int AppTheme = 0x7f040000;

    private style() {
    }
  }
}
