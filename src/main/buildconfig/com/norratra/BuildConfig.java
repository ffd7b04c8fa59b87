package com.norratra;

/** Build-time settings, filled in by the Maven build from its properties (see README). */
public final class BuildConfig {
  public static final String MS_ASR_WSS_URL = "${ms.asr.wss.url}";
  public static final String MS_ASR_HTTP_URL = "${ms.asr.http.url}";
  public static final String MS_ASR_TOKEN = "${ms.asr.token}";

  private BuildConfig() {
  }
}
