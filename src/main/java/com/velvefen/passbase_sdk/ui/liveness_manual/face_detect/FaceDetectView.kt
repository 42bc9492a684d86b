/*
 * A FrameLayout overlay for a face-matching liveness challenge, drawn over the camera preview. It
 * shows a translucent backdrop with a clear circular hole, a dashed circle that follows the
 * detected face, a target ring, an arc that fills while the face holds position, and a countdown
 * arc. ML Kit faces arrive through setRuntimeData and are reduced to a circle in preview units,
 * which goes to the FaceDetectPresenter built with this view. The draw, hint and callback methods
 * implement the view interface that presenter is given. Preview units become view pixels through
 * scaleXY, so initPreview and setSurfaceMeasure must run before faces arrive.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.ChallengeParameters
import com.velvefen.passbase_sdk.model.Font
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallengeState
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVDistance
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MCircle
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MessageTag

import kotlin.math.pow
import kotlin.math.sqrt

internal class FaceDetectView : FrameLayout, IFaceDetect.IFaceDetectView, IFaceDetect.FaceDetectViewManager {

    /**
     * Each callback stays null until its setter runs, and invoking a null one does nothing.
     */
    private var onFaceVerify: (() -> Unit)? = null
    private var onTimeout: (() -> Unit)? = null
    private var onStartRecord: (() -> Unit)? = null
    private var onStopRecord: (() -> Unit)? = null

    /**
     * Alpha 200 white covers everything outside the hole cut by drawBackgroundWithHole.
     */
    private val backgroundColor = Color.argb(200, 255, 255, 255)
    private val targetColorNormal = Color.WHITE
    private val targetColorError = Color.rgb(240, 70, 40)
    private val targetColorComplete = Color.rgb(0, 160, 100)

    private val paintForFace = Paint().apply {
        pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
        style = Paint.Style.STROKE
        color = Color.rgb(255, 255, 0)
        strokeWidth = 6f
    }
    private val paintForTarget = Paint().apply {
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 15f
    }
    /**
     * The green arc drawn by drawTargetProgress and rewound by clearTargetProgress.
     */
    internal val paintForProgressTarget = Paint().apply {
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
        style = Paint.Style.STROKE
        color = targetColorComplete
        strokeWidth = 15f
    }

    /**
     * This holds the last face circle in preview units, not view pixels. It is built during
     * construction, while width and height are still 0, so it starts at (0, 0, 0). The first
     * drawFace animation therefore grows from the top-left corner.
     */
    private val faceBuffer = MCircle(width / 2f, height / 2f, 0f)

    /**
     * The presenter is created with this during field initialization, but presenter.init runs only
     * after the layout is inflated.
     */
    private val presenter = FaceDetectPresenter(this)

    /**
     * Preview size with the axes swapped, as set by initPreview. Starting at 1x1 keeps the
     * divisors in scaleXY non-zero before initPreview runs.
     */
    private val windowSize = Point(1, 1)
    private var measureSize = Point()


    /**
     * View pixels per preview unit, with a new PointF on each read. For example, a 1080x1920 view
     * over a 480x640 window gives (2.25, 3.0).
     */
    private val scaleXY: PointF
        get() = PointF(
            width / windowSize.x.toFloat(),
            height / windowSize.y.toFloat()
        )

    /**
     * The API font is applied to the hint's parent only on the first showHint call.
     */
    private var canUpdateTextFont = true


    private var targetProgressAnimation: ValueAnimator? = null
    private var timeoutProgressAnimation: ValueAnimator? = null
    /**
     * Holds the progress arc's current sweep in degrees, so clearTargetProgress can rewind from
     * where the fill stopped.
     */
    internal var bufferTargetProgress = 0f

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater).inflate(R.layout.face_detect_view, this, true)
        presenter.init()
    }

    override fun initPreview(previewWidth: Int, previewHeight: Int) {
        // The preview height goes to x and the width to y, so a 640x480 preview makes windowSize
        // 480x640.
        windowSize.set(previewHeight, previewWidth)
    }

    override fun setRuntimeData(faces: List<Face>) {
        setFace(faces)
    }

    override fun release() {
        presenter.release()
    }

    /**
     * The resulting circle is in preview coordinates and is not mirrored. drawFace mirrors it only
     * when painting.
     */
    private fun setFace(faces: List<Face>) {
        // Only the first detected face is used. An empty list or a missing nose or eye clears the
        // face circle.
        val face: Face? = faces.firstOrNull()
        val nose: PointF? = face?.getLandmark(FaceLandmark.NOSE_BASE)?.position
        if (face == null || nose == null || face.getLandmark(FaceLandmark.LEFT_EYE) == null ||
            face.getLandmark(FaceLandmark.RIGHT_EYE) == null)
            presenter.setFaceCircle(null)
        else {
            // Half of the surface's extra width over the view, in preview units, scaled by 0.95.
            // The first part uses integer arithmetic. With surface width 1440, view width 1080 and
            // windowSize.x 480: 180 * 480 / 1080 = 80, so the offset is 76.
            val cropOffset = (((measureSize.x - width) / 2) * windowSize.x / width) * 0.95f
            val faceMCircle = MCircle(
                x = nose.x - cropOffset,
                y = nose.y,
                radius = getCircleRadius(face)
            )
            presenter.setFaceCircle(faceMCircle)
        }
    }

    override fun setSurfaceMeasure(x: Int, y: Int) {
        measureSize = Point(x, y)
    }

    override fun timeout() {
        onTimeout?.invoke()
    }

    override fun complete() {
        onFaceVerify?.invoke()
    }

    override fun destroyData() {
        presenter.destroyChallengeData()
    }

    override fun setNewChallenge(challengeParameters: ChallengeParameters?, id: String?) {
        // If transition yields null, the router error path runs instead. The target radius is half
        // the window width times the distance bias. For example, 480 / 2 * 0.6 gives 144 preview
        // units, with the circle centred in the window.
        FVData.FVChallenge.transition(challengeParameters, id)?.let { fvChallenge ->
            val r: Float = (windowSize.x / 2f * fvChallenge.distance.bias).toFloat()
            val targetCircle = MCircle(windowSize.x / 2f, windowSize.y / 2f, r)
            presenter.setChallenge(fvChallenge, targetCircle)
        } ?: router.error(true, null)
    }

    override fun setStartRecordCallback(action: () -> Unit) {
        onStartRecord = action
    }

    override fun setStopRecordCallback(action: () -> Unit) {
        onStopRecord = action
    }

    override fun setOnTimeout(action: () -> Unit) {
        onTimeout = action
    }

    override fun setOnFaceVerify(action: () -> Unit) {
        onFaceVerify = action
    }

    override fun startRecord() {
        onStartRecord?.invoke()
    }

    override fun stopRecord() {
        onStopRecord?.invoke()
    }

    /**
     * The hole is 15 px wider than the target ring, so the ring stroke sits inside the clear area.
     * A fresh bitmap one pixel larger than the view in each direction is built on every call.
     */
    override fun drawBackgroundWithHole(fvDistance: FVDistance) {
        val r = fvDistance.distToRadius() + 15f
        val bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(backgroundColor)
        Paint()
            .apply {
                flags = Paint.ANTI_ALIAS_FLAG
                style = Paint.Style.FILL
                color = Color.WHITE
                // CLEAR erases the backdrop pixels under the circle, leaving a transparent hole.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }.let {
                canvas.drawCircle(width / 2f, height / 2f, r, it)
            }

        findViewById<ImageView>(R.id.face_detect_background).setImageBitmap(bmp)
    }


    /**
     * Animates the dashed face circle from the buffered position to the new one over 100 ms,
     * redrawing a single bitmap. A null circle shows an empty bitmap, which hides the face circle.
     */
    override fun drawFace(mCircle: MCircle?) {
        val bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
        if (mCircle != null) {
            val update = 100L
            val fromCircle = MCircle(faceBuffer.x, faceBuffer.y, faceBuffer.radius)
                .apply {
                    x *= scaleXY.x
                    y *= scaleXY.y
                    // The radius is scaled by the x factor only, so the circle stays round when x
                    // and y scales differ.
                    radius *= scaleXY.x
                }
            val toCircle = MCircle(mCircle.x, mCircle.y, mCircle.radius)
                .apply {
                    x *= scaleXY.x
                    y *= scaleXY.y
                    radius *= scaleXY.x
                }
            // This must come after fromCircle is copied. The buffer keeps preview units and is
            // scaled only when drawn.
            faceBuffer.set(mCircle)

            val canvas = Canvas(bmp)

            val pvhX = PropertyValuesHolder.ofFloat("x", fromCircle.x, toCircle.x)
            val pvhY = PropertyValuesHolder.ofFloat("y", fromCircle.y, toCircle.y)
            val pvhR = PropertyValuesHolder.ofFloat("r", fromCircle.radius, toCircle.radius)

            ValueAnimator
                .ofPropertyValuesHolder(pvhX, pvhY, pvhR)
                .apply {
                    duration = update
                    addUpdateListener { animation ->
                        val dx = animation.getAnimatedValue("x") as Float
                        val dy = animation.getAnimatedValue("y") as Float
                        val dr = animation.getAnimatedValue("r") as Float
                        // Each frame wipes the bitmap before drawing, so only the current
                        // interpolated circle is visible.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        // the preview is mirrored horizontally
                        canvas.drawCircle(
                            /*cx = */width - dx,
                            /*cy = */dy,
                            /*radius = */dr,
                            /*paint = */paintForFace
                        )
                        // The same bitmap object is reassigned on each frame so the ImageView
                        // shows the redrawn content.
                        findViewById<ImageView>(R.id.face_detect_face).setImageBitmap(bmp)
                    }
                }.run { start() }
        } else
            findViewById<ImageView>(R.id.face_detect_face).setImageBitmap(bmp)
    }

    /**
     * The ring's colour follows the challenge state: red for ERROR, green for COMPLETE and white
     * otherwise.
     */
    override fun drawTarget(fvDistance: FVDistance, challengeState: FVChallengeState) {
        val radius = fvDistance.distToRadius()

        val color = when (challengeState) {
            FVChallengeState.ERROR -> targetColorError
            FVChallengeState.COMPLETE -> targetColorComplete
            else -> targetColorNormal
        }
        paintForTarget.color = color
        val bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val target = MCircle(width / 2f, height / 2f, radius)
        // Canvas angles run clockwise from three o'clock, so 269° starts just left of twelve
        // o'clock. The 359° sweep leaves a one-degree gap.
        canvas.drawArc(target.rectF, 269f, 359f, false, paintForTarget)
        findViewById<ImageView>(R.id.face_detect_target).setImageBitmap(bmp)
    }

    /**
     * A new fill starts only when no progress animator exists. Otherwise the call just resets
     * bufferTargetProgress.
     */
    override fun drawTargetProgress(fvDistance: FVDistance, duration: Long) {
        bufferTargetProgress = 0f
        if (targetProgressAnimation == null) {
            val bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val radius = fvDistance.distToRadius()
            val targetProgress = MCircle(width / 2f, height / 2f, radius)
            // The arc grows linearly from 0 to 359° over the given duration. The bitmap is not
            // cleared between frames because each arc covers the previous one.
            ValueAnimator.ofFloat(0f, 359f).apply {
                interpolator = LinearInterpolator()
                this.duration = duration
                addUpdateListener { animation ->
                    val sweepAngle = animation.animatedValue as Float
                    bufferTargetProgress = sweepAngle
                    canvas.drawArc(
                        /*rect = */targetProgress.rectF,
                        /*startAngle = */269f,
                        /*sweepAngle = */sweepAngle,
                        /*useCenter = */false,
                        /*paint = */paintForProgressTarget
                    )
                    findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(bmp)
                }
                addListener(object : Animator.AnimatorListener {

                    override fun onAnimationStart(animation: Animator?) {}
                    // When the fill finishes, the bitmap is wiped so the arc disappears.
                    override fun onAnimationEnd(animation: Animator?) {
                        // finish
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(bmp)

                        targetProgressAnimation?.cancel()
                        // Nulling the field lets the next drawTargetProgress start a fresh fill.
                        targetProgressAnimation = null
                    }

                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationRepeat(animation: Animator?) {}
                })
                start()
                targetProgressAnimation = this
            }
        }
    }

    /**
     * Android's cancel also calls onAnimationEnd, so a running fill first clears its own bitmap
     * and field. The arc then rewinds to zero over 100 ms.
     */
    override fun clearTargetProgress(fvDistance: FVDistance) {
        targetProgressAnimation?.cancel()
        targetProgressAnimation = null
        findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(null)

        val bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val radius = fvDistance.distToRadius()
        val targetProgress = MCircle(width / 2f, height / 2f, radius)
        if (targetProgressAnimation == null)
            // bufferTargetProgress is read here, before the reset at the end of this method. For
            // example, a fill stopped at 180° rewinds from 180° to 0°.
            ValueAnimator.ofFloat(bufferTargetProgress, 0f).apply {
                interpolator = AccelerateInterpolator()
                duration = 100
                addUpdateListener { animation ->
                    val sweepAngle = animation.animatedValue as Float
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    canvas.drawArc(
                        /*rect = */targetProgress.rectF,
                        /*startAngle = */269f,
                        /*sweepAngle = */sweepAngle,
                        /*useCenter = */false,
                        /*paint = */paintForProgressTarget
                    )
                    findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(bmp)
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator?) {}

                    // After the rewind, the progress image is removed.
                    override fun onAnimationEnd(p0: Animator?) {
                        findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(null)
                        targetProgressAnimation?.cancel()
                        targetProgressAnimation = null
                    }

                    override fun onAnimationCancel(p0: Animator?) {}
                    override fun onAnimationRepeat(p0: Animator?) {}
                })
                start()
                // Storing the rewind animator means drawTargetProgress calls during these 100 ms
                // do not start a fill.
                targetProgressAnimation = this
            }
        // The reset follows the animator's creation so the rewind still starts from the old sweep.
        bufferTargetProgress = 0f
    }

    /**
     * A countdown ring sits 20 px inside the target radius. It has a faint full circle behind a
     * white arc that shrinks from 360° to 0° over the duration, starting at twelve o'clock.
     */
    override fun drawTimeoutProgress(fvDistance: FVDistance, duration: Long) {
        val bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val stroke = 5f
        val paintBack = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.argb((0.3 * 255).toInt(), 255, 255, 255)
            strokeWidth = stroke
        }
        val paintTotal = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }

        val radius = fvDistance.distToRadius() - 20f
        val rect = MCircle(width / 2f, height / 2f, radius).rectF

        // Only one countdown runs at a time. Calls made while one is active do nothing except
        // allocate an unused bitmap.
        if (timeoutProgressAnimation == null)
            ValueAnimator.ofFloat(360f, 0f).apply {
                interpolator = LinearInterpolator()
                this.duration = duration

                addUpdateListener { animation ->
                    val sweepAngle = animation.animatedValue as Float
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    canvas.drawArc(rect, 0f, 360f, false, paintBack)
                    canvas.drawArc(rect, 270f, sweepAngle, false, paintTotal)
                    findViewById<ImageView>(R.id.face_detect_timeout_progress).setImageBitmap(bmp)
                }

                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator?) {}

                    // When the countdown reaches zero, the ring is wiped and the field is cleared
                    // so a later call can start again.
                    override fun onAnimationEnd(p0: Animator?) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        findViewById<ImageView>(R.id.face_detect_timeout_progress).setImageBitmap(bmp)

                        timeoutProgressAnimation?.cancel()
                        timeoutProgressAnimation = null
                    }

                    override fun onAnimationCancel(p0: Animator?) {}
                    override fun onAnimationRepeat(p0: Animator?) {}
                })
                start()
                timeoutProgressAnimation = this
            }

    }

    /**
     * Cancelling triggers onAnimationEnd, which wipes and detaches the animator. The image is then
     * removed.
     */
    override fun clearTimeoutProgress() {
        timeoutProgressAnimation?.cancel()
        timeoutProgressAnimation = null
        findViewById<ImageView>(R.id.face_detect_timeout_progress).setImageBitmap(null)
    }

    override fun showHint(messageTag: MessageTag) {
        if (canUpdateTextFont) {
            val hint = findViewById<TextView>(R.id.hint_text)
            val hintParent = hint.parent as ViewGroup
            Font.forLayout(hintParent, apiCustomization.fontFamily)
            canUpdateTextFont = false
        }

        // GREAT and DONE use the completion green and SLOW uses the error red. Every other tag
        // gets half-transparent black.
        val backColor = when (messageTag) {
            MessageTag.OUT ->
                Color.argb(127, 0, 0, 0)
            MessageTag.OUT_CLOSE ->
                Color.argb(127, 0, 0, 0)
            MessageTag.OUT_FAR ->
                Color.argb(127, 0, 0, 0)
            MessageTag.GREAT ->
                targetColorComplete
            MessageTag.MOVE_INSIDE ->
                Color.argb(127, 0, 0, 0)
            MessageTag.SLOW ->
                targetColorError
            MessageTag.DETECT ->
                Color.argb(127, 0, 0, 0)
            MessageTag.DONE ->
                targetColorComplete
        }
        // OUT_CLOSE and MOVE_INSIDE show the same prompt string.
        val text =
            when (messageTag) {
                MessageTag.OUT -> context.getString(R.string.challengeInitializer)
                MessageTag.OUT_CLOSE ->
                    context.getString(R.string.challengeStartPromt)
                MessageTag.OUT_FAR -> context.getString(R.string.challengeFarDistancePrompt)
                MessageTag.GREAT -> context.getString(R.string.challengeStartSuccess)
                MessageTag.MOVE_INSIDE ->
                    context.getString(R.string.challengeStartPromt)
                MessageTag.SLOW -> context.getString(R.string.challengeTimeout)
                MessageTag.DETECT -> context.getString(R.string.challengeValidation)
                MessageTag.DONE -> context.getString(R.string.challengeFinishSuccess)

            }

        // The tint recolours the TextView's background drawable without replacing it.
        findViewById<TextView>(R.id.hint_text).backgroundTintList = ColorStateList.valueOf(backColor)
        findViewById<TextView>(R.id.hint_text).text = text

    }

    /*************************************************************************************
     * private methods
     *************************************************************************************/

    private fun FVDistance.distToRadius() =
        (windowSize.x / 2f * bias * scaleXY.x).toFloat()

    /**
     * The radius is the mean eye-to-nose distance plus 0.8 times the distance between the eyes.
     * For example, eyes 60 apart and each 50 from the nose give 50 + 48 = 98 preview units.
     */
    private fun getCircleRadius(face: Face): Float {
        // Both eye landmarks and the nose landmark must be present, as setFace checks. A missing one
        // throws NullPointerException.
        var pLeftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position!!
        var pRightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position!!
        var pNose = face.getLandmark(FaceLandmark.NOSE_BASE)?.position!!
        // This is the same crop offset as in setFace but without the 0.95 factor.
        val cropOffset = (((measureSize.x - width) / 2) * windowSize.x / width)

        // Mirroring and shifting all three points alike changes no distance between them, so the
        // result equals one computed from the raw positions.
        pLeftEye = PointF(windowSize.x - pLeftEye.x + cropOffset, pLeftEye.y)
        pRightEye = PointF(windowSize.x - pRightEye.x + cropOffset, pRightEye.y)
        pNose = PointF(windowSize.x - pNose.x + cropOffset, pNose.y)

        val dLeftEyeNose = getDistance(pLeftEye, pNose)
        val dRightEyeNose = getDistance(pRightEye, pNose)
        val dLeftRightEye = getDistance(pLeftEye, pRightEye)

        return ((dLeftEyeNose + dRightEyeNose) / 2 + 0.8 * dLeftRightEye).toFloat()
    }

    /**
     * Plain Euclidean distance between two points, in the same units as the inputs.
     */
    private fun getDistance(p1: PointF, p2: PointF): Float {
        return sqrt((p2.x - p1.x).pow(2) + (p2.y - p1.y).pow(2))
    }

    companion object {
        const val TAG = "FaceDetectView"
    }

}
