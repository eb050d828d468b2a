package com.selveto.numstore;

/**
 * Constantes de build de l'application.
 *
 *  - UPDATE_URL → manifest de mise à jour
 *  - DEBUG      → vrai pour le build debug
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.selveto.numstore";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.1";
  // Fields from build type: debug
  public static final String UPDATE_URL = "https://updates.example/app-update.json";
}
