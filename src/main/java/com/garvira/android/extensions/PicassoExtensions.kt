/*
 * Starts Picasso requests for form images, thumbnails and avatars. Each passes ImageUrls.resize a
 * dimension read from app resources.
 */
package com.garvira.android.extensions

import com.garvira.android.models.Form
import images.ImageUrls
import app.resources.DimenIds
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

fun Picasso.loadFormImage(form: Form) = this.loadUrlWithOffset(form.imageUrlOrDefault)

fun Picasso.loadUrlWithOffset(urlString: String): RequestCreator
{
	// getDimensionPixelOffset truncates to whole pixels, whereas the thumbnail and avatar sizes
	// use getDimensionPixelSize, which rounds.
	val offset = getAppContext().resources.getDimensionPixelOffset(DimenIds.imageOffset)
	return this.load(ImageUrls.resize(urlString, offset))
}

fun Picasso.loadFormThumbnail(form: Form) = loadUrlThumbnail(form.imageUrlOrDefault)

fun Picasso.loadUrlThumbnail(urlString: String): RequestCreator
{
	val thumbnailSize = getAppContext().resources.getDimensionPixelSize(DimenIds.thumbnailSize)
	return this.load(ImageUrls.resize(urlString, thumbnailSize))
}

fun Picasso.loadUrlAvatar(urlString: String): RequestCreator
{
	val size = getAppContext().resources.getDimensionPixelSize(DimenIds.avatarSize)
	return this.load(ImageUrls.resize(urlString, size))
}
