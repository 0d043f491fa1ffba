// Stand-in for ImagePicker (not served): asks the system for an image with the given request code;
// the size limits are kept but not applied.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker private constructor(private val activity: Activity) {
    private var maxSizeKb = 0
    private var maxWidth = 0
    private var maxHeight = 0

    fun compress(maxSize: Int) = apply { maxSizeKb = maxSize }

    fun maxResultSize(width: Int, height: Int) = apply { maxWidth = width; maxHeight = height }

    fun start(reqCode: Int) {
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), reqCode)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = ImagePicker(activity)
    }
}
