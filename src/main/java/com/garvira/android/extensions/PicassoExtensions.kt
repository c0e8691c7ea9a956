package com.garvira.android.extensions

import com.garvira.android.models.Form
import images.ImageUrls
import app.resources.DimenIds

fun y9.v_2.loadFormImage(form: Form) = this.loadUrlWithOffset(form.imageUrlOrDefault)

fun y9.v_2.loadUrlWithOffset(urlString: String): y9.z_2
{
	// getDimensionPixelOffset truncates, whereas the sizes below use getDimensionPixelSize, which
	// rounds and never gives zero for a non-zero dimension.
	val offset = getAppContext().resources.getDimensionPixelOffset(DimenIds.imageOffset)
	return this.l(ImageUrls.ImageResizer.withOffset(urlString, offset))
}

fun y9.v_2.loadFormThumbnail(form: Form) = loadUrlThumbnail(form.imageUrlOrDefault)

fun y9.v_2.loadUrlThumbnail(urlString: String): y9.z_2
{
	val thumbnailSize = getAppContext().resources.getDimensionPixelSize(DimenIds.thumbnailSize)
	return this.l(ImageUrls.ImageResizer.withSize(urlString, thumbnailSize))
}

fun y9.v_2.loadUrlAvatar(urlString: String): y9.z_2
{
	val size = getAppContext().resources.getDimensionPixelSize(DimenIds.avatarSize)
	return this.l(ImageUrls.ImageResizer.withSize(urlString, size))
}
