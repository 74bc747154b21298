/*
 * Loads an image from the given URI, or the account-circle drawable resource when the URI is null.
 */
package app.dating.ui

import android.graphics.drawable.Drawable
import fi.jalriria.localdating.AppRequestBuilder
import fi.jalriria.localdating.AppRequestManager
import resources.DrawableRes

fun AppRequestManager.loadUriOrDummy(uri: String?): AppRequestBuilder<Drawable> = if (uri != null) load(uri) else loadResourceId(DrawableRes.icAccountCircleBlack24dp)
