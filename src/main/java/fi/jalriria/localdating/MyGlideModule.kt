/*
 * Configures the app-wide Glide setup. Image loads for GlideUrl go through the application's
 * shared OkHttp client, and images decode as RGB_565 by default. The annotation lets Glide's
 * processor find this module.
 */
package fi.jalriria.localdating

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import java.io.InputStream

@com.bumptech.glide.annotation.GlideModule
class MyGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The cast requires the application to be MainApplication, or a ClassCastException is
        // thrown.
        glide.registry.replace(GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory((context.applicationContext as MainApplication).httpClient))
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        builder.setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
    }
}
