package de.dratevio.aisconnect;

public final class R {
  public static final class style {
    public static final int AISTheme = 0x7f020000;
  }

  public static final class drawable {
    public static final int app_icon = 0x7f010000;
  }
}
