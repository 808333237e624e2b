package ru.zenvotia.autodialer.ui

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatRatingBar

import androidx.appcompat.R

/**
 * Rating bar widget that uses `ratingBarStyle` as its default style attribute.
 */
class RatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.ratingBarStyle
) : AppCompatRatingBar(context, attrs, defStyleAttr)
