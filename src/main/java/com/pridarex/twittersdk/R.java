package com.pridarex.twittersdk;

public final class R
{
  public static final class drawable
  {
    public static final int close = 2130837691;
    public static final int ic_launcher = 2130837778;
  }

  public static final class string
  {
    public static final int app_name = 2131165215;
  }

  public static final class style
  {
    public static final int AppBaseTheme = 2131230761;
    public static final int AppTheme = 2131230762;
  }
}
