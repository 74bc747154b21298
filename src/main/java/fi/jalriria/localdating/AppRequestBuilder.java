package fi.jalriria.localdating;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Narrows the return types of the parent builder methods so chains keep returning
 * AppRequestBuilder. Every override casts the parent's result back to this type, which holds
 * because the parent methods return the receiver or a copy of it.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
  /**
   * Package-private, so builders are obtained through AppRequestManager rather than built
   * directly.
   */
  AppRequestBuilder(
    Glide glide,
    RequestManager requestManager,
    Class<TranscodeType> transcodeClass,
    Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public AppRequestBuilder<TranscodeType> p0(t2.g_2<TranscodeType> listener) {
    return (AppRequestBuilder<TranscodeType>) super.p0(listener);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(t2.a_2<?> options) {
    return (AppRequestBuilder<TranscodeType>) super.a(options);
  }

  /**
   * Exposes super.c() under a distinct name and keeps the narrowed return type.
   */
  public AppRequestBuilder<TranscodeType> copyBuilder() {
    return (AppRequestBuilder<TranscodeType>) super.c();
  }

  @Override
  public AppRequestBuilder<TranscodeType> clone() {
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }

  @Override
  public AppRequestBuilder<TranscodeType> f(Class<?> decodeClass) {
    return (AppRequestBuilder<TranscodeType>) super.f(decodeClass);
  }

  @Override
  public AppRequestBuilder<TranscodeType> g(d2.a_2 strategy) {
    return (AppRequestBuilder<TranscodeType>) super.g(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> h(k2.m_2 strategy) {
    return (AppRequestBuilder<TranscodeType>) super.h(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> I0(Uri uri) {
    return (AppRequestBuilder<TranscodeType>) super.I0(uri);
  }

  /**
   * A null id falls to the parent method unchanged; no check is done here.
   */
  @Override
  public AppRequestBuilder<TranscodeType> K0(Integer id) {
    return (AppRequestBuilder<TranscodeType>) super.K0(id);
  }

  @Override
  public AppRequestBuilder<TranscodeType> M0(Object model) {
    return (AppRequestBuilder<TranscodeType>) super.M0(model);
  }

  @Override
  public AppRequestBuilder<TranscodeType> N0(String model) {
    return (AppRequestBuilder<TranscodeType>) super.N0(model);
  }

  @Override
  public AppRequestBuilder<TranscodeType> O() {
    return (AppRequestBuilder<TranscodeType>) super.O();
  }

  @Override
  public AppRequestBuilder<TranscodeType> P() {
    return (AppRequestBuilder<TranscodeType>) super.P();
  }

  @Override
  public AppRequestBuilder<TranscodeType> Q() {
    return (AppRequestBuilder<TranscodeType>) super.Q();
  }

  @Override
  public AppRequestBuilder<TranscodeType> T(int width, int height) {
    return (AppRequestBuilder<TranscodeType>) super.T(width, height);
  }

  @Override
  public AppRequestBuilder<TranscodeType> U(int resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.U(resourceId);
  }

  @Override
  public AppRequestBuilder<TranscodeType> V(com.bumptech.glide.g_2 priority) {
    return (AppRequestBuilder<TranscodeType>) super.V(priority);
  }

  @Override
  public <Y> AppRequestBuilder<TranscodeType> a0(a2.c_2<Y> option, Y value) {
    return (AppRequestBuilder<TranscodeType>) super.a0(option, value);
  }

  @Override
  public AppRequestBuilder<TranscodeType> b0(a2.b_2 key) {
    return (AppRequestBuilder<TranscodeType>) super.b0(key);
  }

  @Override
  public AppRequestBuilder<TranscodeType> c0(float multiplier) {
    return (AppRequestBuilder<TranscodeType>) super.c0(multiplier);
  }

  @Override
  public AppRequestBuilder<TranscodeType> d0(boolean enabled) {
    return (AppRequestBuilder<TranscodeType>) super.d0(enabled);
  }

  @Override
  public AppRequestBuilder<TranscodeType> f0(a2.f_2<Bitmap> transformation) {
    return (AppRequestBuilder<TranscodeType>) super.f0(transformation);
  }

  @Override
  public AppRequestBuilder<TranscodeType> n0(boolean skipMemoryCache) {
    return (AppRequestBuilder<TranscodeType>) super.n0(skipMemoryCache);
  }
}
