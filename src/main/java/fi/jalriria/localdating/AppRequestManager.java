/*
 * Supplies AppRequestBuilder and AppRequestOptions in place of Glide's base types for one
 * lifecycle scope. Options handed to the manager are wrapped so they are always AppRequestOptions,
 * and every builder is made by as, which the typed overrides cast back to the app types.
 */
package fi.jalriria.localdating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
  public AppRequestManager(
    Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  // Wraps plain options in AppRequestOptions before passing them on.
  @Override
  protected void setRequestOptions(RequestOptions options) {
    // Options already of the app type pass through, so no extra copy is made; other options are
    // copied into a fresh AppRequestOptions by apply, which changes only the new object and leaves
    // the caller's options as they were.
    if (options instanceof AppRequestOptions) {
      super.setRequestOptions(options);
    } else {
      super.setRequestOptions(new AppRequestOptions().apply(options));
    }
  }

  @Override
  public AppRequestBuilder<Bitmap> asBitmap() {
    return (AppRequestBuilder<Bitmap>) super.asBitmap();
  }

  @Override
  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) super.asDrawable();
  }

  @Override
  public AppRequestBuilder<Drawable> load(Uri model) {
    return (AppRequestBuilder<Drawable>) super.load(model);
  }

  /**
   * Not an override: it loads an Integer model, such as a drawable resource id, through
   * RequestManager.load(Integer) and returns the request typed as AppRequestBuilder.
   */
  public AppRequestBuilder<Drawable> loadResourceId(Integer model) {
    return (AppRequestBuilder<Drawable>) super.load(model);
  }

  @Override
  public AppRequestBuilder<Drawable> load(String model) {
    return (AppRequestBuilder<Drawable>) super.load(model);
  }

  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceType) {
    // Every other builder here comes through this method, which is why the casts in asBitmap,
    // asDrawable, load and loadResourceId hold.
    return new AppRequestBuilder<>(glide, this, resourceType, context);
  }
}
