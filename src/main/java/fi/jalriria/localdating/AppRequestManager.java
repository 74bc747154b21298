package fi.jalriria.localdating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Request manager whose builders and default options are the app's own subclasses, so chained
 * calls keep the narrowed types.
 */
public class AppRequestManager extends RequestManager {
  public AppRequestManager(
    Glide glide, q2.h_2 lifecycle, q2.m_2 treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  // Wraps plain options in AppRequestOptions before passing them on.
  @Override
  protected void x(t2.h_2 options) {
    // Options are wrapped only when needed, so options that are already AppRequestOptions pass
    // through unchanged.
    if (options instanceof AppRequestOptions) {
      super.x(options);
    } else {
      super.x(new AppRequestOptions().a(options));
    }
  }

  @Override
  public AppRequestBuilder<Bitmap> b() {
    return (AppRequestBuilder<Bitmap>) super.b();
  }

  @Override
  public AppRequestBuilder<Drawable> c() {
    return (AppRequestBuilder<Drawable>) super.c();
  }

  @Override
  public AppRequestBuilder<Drawable> q(Uri model) {
    return (AppRequestBuilder<Drawable>) super.q(model);
  }

  public AppRequestBuilder<Drawable> loadResourceId(Integer model) {
    return (AppRequestBuilder<Drawable>) super.r(model);
  }

  @Override
  public AppRequestBuilder<Drawable> s(String model) {
    return (AppRequestBuilder<Drawable>) super.s(model);
  }

  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceType) {
    // Every other builder here comes through this method, which is why the casts in b, c, q, s and
    // loadResourceId hold.
    return new AppRequestBuilder<>(f, this, resourceType, g);
  }
}
