package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import fi.jalriria.localdating.AppRequestManager;
import fi.jalriria.localdating.MyGlideModule;

/**
 * The class Glide's annotation processor writes for the app's @GlideModule (there is no kapt in
 * this build, so it is written by hand). Glide loads it by this name, runs MyGlideModule through
 * it and builds its request managers as AppRequestManagers.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final MyGlideModule appGlideModule;

  /**
   * Glide calls this constructor by reflection with a Context, so its signature has to stay as it
   * is. The one MyGlideModule built here serves every call below.
   */
  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new MyGlideModule();
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    // Nothing is excluded, so any module found by manifest parsing is kept.
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // Every request manager Glide builds is an AppRequestManager, created from the arguments Glide
    // passes to the factory.
    return AppRequestManager::new;
  }
}
