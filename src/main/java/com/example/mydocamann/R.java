package com.example.mydocamann;

/**
 * Wrapper class for the resources in this module.
 *
 * <p>A "resource ID" is an integer that uniquely references a resource. At runtime, there exists
 * one unique integer for each resource of your project.
 */
@SuppressWarnings("all")
public final class R {
  private R() {}

  /** Wrapper class for the color resources in this module. */
  public static final class color {
    private color() {}

    public static int FilterOrange = 0x7f050000; // color "@color/FilterOrange"
    public static int black = 0x7f050022; // color "@color/black"
    public static int ic_launcher_background = 0x7f050070; // color "@color/ic_launcher_background"
    public static int md_theme_dark_background = 0x7f0502c8; // color "@color/md_theme_dark_background"
    public static int md_theme_dark_error = 0x7f0502c9; // color "@color/md_theme_dark_error"
    public static int md_theme_dark_errorContainer = 0x7f0502ca; // color "@color/md_theme_dark_errorContainer"
    public static int md_theme_dark_inverseOnSurface = 0x7f0502cb; // color "@color/md_theme_dark_inverseOnSurface"
    public static int md_theme_dark_inversePrimary = 0x7f0502cc; // color "@color/md_theme_dark_inversePrimary"
    public static int md_theme_dark_inverseSurface = 0x7f0502cd; // color "@color/md_theme_dark_inverseSurface"
    public static int md_theme_dark_onBackground = 0x7f0502ce; // color "@color/md_theme_dark_onBackground"
    public static int md_theme_dark_onError = 0x7f0502cf; // color "@color/md_theme_dark_onError"
    public static int md_theme_dark_onErrorContainer = 0x7f0502d0; // color "@color/md_theme_dark_onErrorContainer"
    public static int md_theme_dark_onPrimary = 0x7f0502d1; // color "@color/md_theme_dark_onPrimary"
    public static int md_theme_dark_onPrimaryContainer = 0x7f0502d2; // color "@color/md_theme_dark_onPrimaryContainer"
    public static int md_theme_dark_onSecondary = 0x7f0502d3; // color "@color/md_theme_dark_onSecondary"
    public static int md_theme_dark_onSecondaryContainer = 0x7f0502d4; // color "@color/md_theme_dark_onSecondaryContainer"
    public static int md_theme_dark_onSurface = 0x7f0502d5; // color "@color/md_theme_dark_onSurface"
    public static int md_theme_dark_onSurfaceVariant = 0x7f0502d6; // color "@color/md_theme_dark_onSurfaceVariant"
    public static int md_theme_dark_onTertiary = 0x7f0502d7; // color "@color/md_theme_dark_onTertiary"
    public static int md_theme_dark_onTertiaryContainer = 0x7f0502d8; // color "@color/md_theme_dark_onTertiaryContainer"
    public static int md_theme_dark_outline = 0x7f0502d9; // color "@color/md_theme_dark_outline"
    public static int md_theme_dark_outlineVariant = 0x7f0502da; // color "@color/md_theme_dark_outlineVariant"
    public static int md_theme_dark_primary = 0x7f0502db; // color "@color/md_theme_dark_primary"
    public static int md_theme_dark_primaryContainer = 0x7f0502dc; // color "@color/md_theme_dark_primaryContainer"
    public static int md_theme_dark_scrim = 0x7f0502dd; // color "@color/md_theme_dark_scrim"
    public static int md_theme_dark_secondary = 0x7f0502de; // color "@color/md_theme_dark_secondary"
    public static int md_theme_dark_secondaryContainer = 0x7f0502df; // color "@color/md_theme_dark_secondaryContainer"
    public static int md_theme_dark_surface = 0x7f0502e0; // color "@color/md_theme_dark_surface"
    public static int md_theme_dark_surfaceTint = 0x7f0502e1; // color "@color/md_theme_dark_surfaceTint"
    public static int md_theme_dark_surfaceVariant = 0x7f0502e2; // color "@color/md_theme_dark_surfaceVariant"
    public static int md_theme_dark_tertiary = 0x7f0502e3; // color "@color/md_theme_dark_tertiary"
    public static int md_theme_dark_tertiaryContainer = 0x7f0502e4; // color "@color/md_theme_dark_tertiaryContainer"
    public static int md_theme_light_background = 0x7f0502e5; // color "@color/md_theme_light_background"
    public static int md_theme_light_error = 0x7f0502e6; // color "@color/md_theme_light_error"
    public static int md_theme_light_errorContainer = 0x7f0502e7; // color "@color/md_theme_light_errorContainer"
    public static int md_theme_light_inverseOnSurface = 0x7f0502e8; // color "@color/md_theme_light_inverseOnSurface"
    public static int md_theme_light_inversePrimary = 0x7f0502e9; // color "@color/md_theme_light_inversePrimary"
    public static int md_theme_light_inverseSurface = 0x7f0502ea; // color "@color/md_theme_light_inverseSurface"
    public static int md_theme_light_onBackground = 0x7f0502eb; // color "@color/md_theme_light_onBackground"
    public static int md_theme_light_onError = 0x7f0502ec; // color "@color/md_theme_light_onError"
    public static int md_theme_light_onErrorContainer = 0x7f0502ed; // color "@color/md_theme_light_onErrorContainer"
    public static int md_theme_light_onPrimary = 0x7f0502ee; // color "@color/md_theme_light_onPrimary"
    public static int md_theme_light_onPrimaryContainer = 0x7f0502ef; // color "@color/md_theme_light_onPrimaryContainer"
    public static int md_theme_light_onSecondary = 0x7f0502f0; // color "@color/md_theme_light_onSecondary"
    public static int md_theme_light_onSecondaryContainer = 0x7f0502f1; // color "@color/md_theme_light_onSecondaryContainer"
    public static int md_theme_light_onSurface = 0x7f0502f2; // color "@color/md_theme_light_onSurface"
    public static int md_theme_light_onSurfaceVariant = 0x7f0502f3; // color "@color/md_theme_light_onSurfaceVariant"
    public static int md_theme_light_onTertiary = 0x7f0502f4; // color "@color/md_theme_light_onTertiary"
    public static int md_theme_light_onTertiaryContainer = 0x7f0502f5; // color "@color/md_theme_light_onTertiaryContainer"
    public static int md_theme_light_outline = 0x7f0502f6; // color "@color/md_theme_light_outline"
    public static int md_theme_light_outlineVariant = 0x7f0502f7; // color "@color/md_theme_light_outlineVariant"
    public static int md_theme_light_primary = 0x7f0502f8; // color "@color/md_theme_light_primary"
    public static int md_theme_light_primaryContainer = 0x7f0502f9; // color "@color/md_theme_light_primaryContainer"
    public static int md_theme_light_scrim = 0x7f0502fa; // color "@color/md_theme_light_scrim"
    public static int md_theme_light_secondary = 0x7f0502fb; // color "@color/md_theme_light_secondary"
    public static int md_theme_light_secondaryContainer = 0x7f0502fc; // color "@color/md_theme_light_secondaryContainer"
    public static int md_theme_light_surface = 0x7f0502fd; // color "@color/md_theme_light_surface"
    public static int md_theme_light_surfaceTint = 0x7f0502fe; // color "@color/md_theme_light_surfaceTint"
    public static int md_theme_light_surfaceVariant = 0x7f0502ff; // color "@color/md_theme_light_surfaceVariant"
    public static int md_theme_light_tertiary = 0x7f050300; // color "@color/md_theme_light_tertiary"
    public static int md_theme_light_tertiaryContainer = 0x7f050301; // color "@color/md_theme_light_tertiaryContainer"
    public static int white = 0x7f050353; // color "@color/white"
  }

  /** Wrapper class for the drawable resources in this module. */
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a5; // drawable "@drawable/ic_launcher_background"
    public static int ic_launcher_foreground = 0x7f0700a6; // drawable "@drawable/ic_launcher_foreground"
  }

  /** Wrapper class for the mipmap resources in this module. */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000; // mipmap "@mipmap/ic_launcher"
    public static int ic_launcher_round = 0x7f0d0001; // mipmap "@mipmap/ic_launcher_round"
  }

  /** Wrapper class for the raw resources in this module. */
  public static final class raw {
    private raw() {}

    public static int third_party_license_metadata = 0x7f0f0002; // raw "@raw/third_party_license_metadata"
    public static int third_party_licenses = 0x7f0f0003; // raw "@raw/third_party_licenses"
  }

  /** Wrapper class for the string resources in this module. */
  public static final class string {
    private string() {}

    public static int app_name = 0x7f100020; // string "@string/app_name"
    public static int app_version_display = 0x7f100021; // string "@string/app_version_display"
    public static int gcm_defaultSenderId = 0x7f100055; // string "@string/gcm_defaultSenderId"
    public static int google_api_key = 0x7f100056; // string "@string/google_api_key"
    public static int google_app_id = 0x7f100057; // string "@string/google_app_id"
    public static int google_crash_reporting_api_key = 0x7f100058; // string "@string/google_crash_reporting_api_key"
    public static int google_storage_bucket = 0x7f100059; // string "@string/google_storage_bucket"
    public static int project_id = 0x7f100108; // string "@string/project_id"
  }

  /** Wrapper class for the style resources in this module. */
  public static final class style {
    private style() {}

    public static int Theme_MyDocAmann = 0x7f110277; // style "@style/Theme.MyDocAmann"
    public static int Theme_MyDocAmann_OssLicenses = 0x7f110278; // style "@style/Theme.MyDocAmann.OssLicenses"
    public static int Theme_MyDocAmann_OssLicenses1 = 0x7f110279; // style "@style/Theme.MyDocAmann.OssLicenses1"
  }

  /** Wrapper class for the xml resources in this module. */
  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000; // xml "@xml/backup_rules"
    public static int data_extraction_rules = 0x7f130001; // xml "@xml/data_extraction_rules"
    public static int provider_paths = 0x7f130003; // xml "@xml/provider_paths"
  }
}
