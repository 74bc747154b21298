/*
 * Narrows the return type of Glide's request builder methods to AppRequestBuilder, so a chain such
 * as load(...).circleCrop().override(w, h) keeps the app type at every step. Each override lets
 * the superclass method do the work and casts the returned builder back. AppRequestManager.as
 * creates these builders through the package-private constructor.
 */
package fi.jalriria.localdating;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Every cast below holds only while the superclass returns this builder or a copy of the same
 * runtime class; a builder of any other class would make the cast throw ClassCastException at the
 * call.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
  /**
   * Package-private, so only code in this package can build one; the transcode class fixes the
   * resource type, for example Bitmap for builders that come from AppRequestManager.asBitmap.
   */
  AppRequestBuilder(
    Glide glide,
    RequestManager requestManager,
    Class<TranscodeType> transcodeClass,
    Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
    // Replaces any listener set earlier on this builder rather than adding to it.
    return (AppRequestBuilder<TranscodeType>) super.listener(listener);
  }

  @Override
  public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
    // Merges the given options into this builder's options; values set in the given options win
    // over those already held.
    return (AppRequestBuilder<TranscodeType>) super.apply(options);
  }

  @Override
  public AppRequestBuilder<TranscodeType> circleCrop() {
    return (AppRequestBuilder<TranscodeType>) super.circleCrop();
  }

  @Override
  public AppRequestBuilder<TranscodeType> clone() {
    // The copy comes from super.clone, so it keeps this runtime class and the cast holds.
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }

  @Override
  public AppRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
    return (AppRequestBuilder<TranscodeType>) super.decode(decodeClass);
  }

  @Override
  public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
    return (AppRequestBuilder<TranscodeType>) super.downsample(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Uri uri) {
    return (AppRequestBuilder<TranscodeType>) super.load(uri);
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Integer id) {
    return (AppRequestBuilder<TranscodeType>) super.load(id);
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Object model) {
    // Catch-all overload: a String, Uri or Integer argument picks its narrower overload at compile
    // time, but a model typed as Object lands here.
    return (AppRequestBuilder<TranscodeType>) super.load(model);
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(String model) {
    return (AppRequestBuilder<TranscodeType>) super.load(model);
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
    return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalCenterInside() {
    return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalFitCenter() {
    return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
  }

  @Override
  public AppRequestBuilder<TranscodeType> override(int width, int height) {
    return (AppRequestBuilder<TranscodeType>) super.override(width, height);
  }

  @Override
  public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
  }

  @Override
  public AppRequestBuilder<TranscodeType> priority(Priority priority) {
    return (AppRequestBuilder<TranscodeType>) super.priority(priority);
  }

  @Override
  public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
    return (AppRequestBuilder<TranscodeType>) super.set(option, value);
  }

  @Override
  public AppRequestBuilder<TranscodeType> signature(Key key) {
    return (AppRequestBuilder<TranscodeType>) super.signature(key);
  }

  @Override
  public AppRequestBuilder<TranscodeType> sizeMultiplier(float multiplier) {
    // Glide accepts multipliers from 0 to 1 and scales the target size by them, so 0.5 on a 200 by
    // 100 target loads at 100 by 50.
    return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(multiplier);
  }

  @Override
  public AppRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean enabled) {
    // With true, the request fails instead of fetching from the source when the resource is not
    // cached.
    return (AppRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(enabled);
  }

  @Override
  public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
    return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
  }

  @Override
  public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
    // With true, the in-memory cache is neither read nor written for this request; the disk cache
    // still follows diskCacheStrategy.
    return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
  }
}
