/*
 * Shows a row of dots that pulse one after another as a loading indicator. Construction reads
 * styled attributes, then builds a centred LinearLayout of dot views, each with its own scale
 * animator, plus one looping integer animator that sweeps across the dot indexes and starts each
 * dot's pulse as its index is reached. startDots and stopDots only start and cancel that sweep.
 * Visibility changes and window attach and detach call them, and runningWhenDetached records
 * whether to resume. Attributes have to be read before setupViews, because the dot count, margin
 * and duration are fixed into the views and animators when they are built.
 */
package ru.zenvotia.autodialer.ui.dotprogressbar

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import ads.appodeal.Logger
import ru.zenvotia.autodialer.R

class DotProgressBar(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private lateinit var dotContainer: LinearLayout
    private val animators: MutableList<Animator> = mutableListOf()
    private var dotsAnimator: ValueAnimator? = null
    private var scaleAnimator: ValueAnimator? = null
    private var dotMargin: Int = toPx(4f, context)
    private var dotSize: Int = toPx(8f, context)
    private var dotCount: Int = 3
    private var duration: Long = 1000
    private var minScale: Float = 0.3f
    private var maxScale: Float = 1f
    private var dotDrawableRes: Int = R.drawable.white_circle
    private var autoStart: Boolean? = false
    private var runningWhenDetached = false

    init{
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context?, attrs: AttributeSet) {
        var a: TypedArray? = null
        if (context != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.DotProgressBar)
        }
        try {
            dotCount = a?.getInt(R.styleable.DotProgressBar_dpb_dotCount, 3)!!
            // The attribute is given in seconds and stored in milliseconds, so 1.5 becomes 1500.
            duration = (a.getFloat(R.styleable.DotProgressBar_dpb_duration, 1f) * 1000).toLong()
            dotMargin = toPx(a.getFloat(R.styleable.DotProgressBar_dpb_dotMargin, 4f), context!!)
        }catch (ex:Exception){
            Logger.error("Err:${ex.localizedMessage}")
        }
        // Runs after the attribute read so the dots and animators use the configured count, margin
        // and duration, and before any auto start because setupViews creates dotsAnimator.
        setupViews()
        try {
            autoStart = a?.getBoolean(R.styleable.DotProgressBar_dpb_autoStart, false)
            if(autoStart!!) startDots()
        }catch (ex:Exception){
            Logger.error("Err:${ex.localizedMessage}")
        }
        a?.recycle()
    }

    private fun setupViews() {
        clipChildren = false
        clipToPadding = false

        dotContainer = LinearLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            clipChildren = false
            clipToPadding = false
        }
        addView(dotContainer)

        animators.clear()
        repeat((dotCount)) {
            val dot = View(context).apply {
                // Each dot is a square twice dotSize across, so the default 8 dp gives 16 dp.
                val params = FrameLayout.LayoutParams(dotSize*2, dotSize*2).apply {
                    setMargins(dotMargin, dotMargin, dotMargin, dotMargin)
                }
                layoutParams = params
                // Dots rest at minScale, so they look small until their pulse reaches them.
                scaleX = minScale
                scaleY = minScale
                setBackgroundResource(dotDrawableRes)
            }
            dotContainer.addView(dot)
            val animator = createScaleAnimator(dot)
            animators.add(animator)
        }

        // Cancels any earlier sweep before it is replaced, so the old one does not keep firing.
        dotsAnimator?.cancel()
        dotsAnimator = ValueAnimator.ofInt(0, dotCount).apply {
            // Starts the scale animation of the dot whose index is reached
            addUpdateListener {
                // ofInt(0, dotCount) ends on dotCount itself, which is one past the last index in
                // animators, so that final value starts nothing.
                if (it.animatedValue != dotCount) {
                    animators[it.animatedValue as Int].start()
                }
            }
            repeatMode = ValueAnimator.RESTART
            // The sweep loops until cancelled.
            repeatCount = ValueAnimator.INFINITE
            duration = this@DotProgressBar.duration
            interpolator = LinearInterpolator()
        }
    }

    private fun createScaleAnimator(view: View): Animator {

        if (scaleAnimator != null) {
            return scaleAnimator!!
        }

        return ValueAnimator.ofFloat(minScale, maxScale).apply {
            addUpdateListener { applyScale(view, it) }
            // Each pulse takes one slot of the sweep: 1000 ms across 3 dots gives 333 ms (integer
            // division) to grow. It then reverses once, so a full pulse lasts about 666 ms.
            duration = this@DotProgressBar.duration / dotCount
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
        }
    }

    private fun applyScale(view: View, valueAnimator: ValueAnimator) {
        view.scaleX = valueAnimator.animatedValue as Float
        view.scaleY = valueAnimator.animatedValue as Float
    }

    fun startDots() {
        dotsAnimator?.start()
    }

    fun stopDots() {
        dotsAnimator?.cancel()
    }

    /**
     * The endless sweep holds the view, so it stops when the bar leaves its window and starts
     * again if the bar comes back to one.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (runningWhenDetached) startDots()
    }

    override fun onDetachedFromWindow() {
        // Reads isStarted before stopDots cancels the sweep, because after cancelling it is always
        // false.
        runningWhenDetached = dotsAnimator?.isStarted == true
        stopDots()
        super.onDetachedFromWindow()
    }

    override fun setVisibility(visibility: Int) {
        // Showing the bar starts the sweep and any other visibility cancels it, whatever autoStart
        // says.
        if (visibility == View.VISIBLE) {
            startDots()
        } else {
            stopDots()
        }
        super.setVisibility(visibility)
    }

    companion object {
        // Converts a dp value to pixels using the screen density
        fun toPx(dp: Float ,context: Context):Int{
            // Scales by densityDpi over the 160 dpi baseline and truncates the result. At 480 dpi,
            // 4 dp becomes 12 px.
            return (dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
        }
    }
}
