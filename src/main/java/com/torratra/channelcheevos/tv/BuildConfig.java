package com.torratra.channelcheevos.tv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torratra.channelcheevos.tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String DREADTV_BASE_URL = "https://tv.example";
  public static final String KEYCLOAK_CLIENT_ID = "YOUR_KEYCLOAK_CLIENT_ID";
  public static final String KEYCLOAK_ISSUER_URL = "https://identity.example/realms/master";
  public static final String KEYCLOAK_REDIRECT_SCHEME = "com.torratra.channelcheevos.tv";
}
