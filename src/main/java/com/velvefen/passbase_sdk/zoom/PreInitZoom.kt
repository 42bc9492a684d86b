/*
 * Starts the Zoom SDK and styles its face-scan screens. Constructing PreInitZoom runs initZoom at
 * once. initZoom copies the identity access token into ZoomGlobalState.randomUsername, then
 * initializes ZoomSDK with the license and encryption keys held in ZoomGlobalState. It then
 * installs two ZoomCustomization objects: the normal one through setCustomization and the
 * low-light one through setLowLightCustomization. Colours come from app resources and, for the
 * white theme only, from apiCustomization.mainColor. The code reads the shared globalTheme,
 * apiData and apiCustomization, so they must be filled before an instance is created.
 */
package com.velvefen.passbase_sdk.zoom

import android.content.Context
import android.graphics.Color
import android.graphics.Rect

import androidx.core.content.ContextCompat

import com.facetec.zoom.sdk.ZoomCancelButtonCustomization
import com.facetec.zoom.sdk.ZoomCustomization
import com.facetec.zoom.sdk.ZoomSDK
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.extension.withAlphaComponent
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.zoom_processors.ZoomGlobalState

/**
 * Creating an instance has side effects: every construction initializes the SDK again, overwrites
 * ZoomGlobalState.randomUsername and replaces both customizations.
 */
class PreInitZoom(private val context: Context) {

    /**
     * Read once, when the object is built, so a later change to globalTheme does not alter the
     * action colour. This initializer comes before the init block, so it is already set when
     * initZoom runs. If the init block were moved above it, isWhiteTheme would still hold its
     * default false during that first call.
     */
    private val isWhiteTheme = globalTheme == Theme.WHITE

    init {
        // Runs during construction, so callers never call initZoom themselves unless they want to
        // repeat the whole setup.
        initZoom()
    }

    /**
     * Initializes Zoom
     */
    fun initZoom() {
        // Set before ZoomSDK.initialize, and replaced with the current token on every call.
        ZoomGlobalState.randomUsername = apiData.identityAccessToken
        // The callback discards the success flag, so the customizations below are applied straight
        // after this call returns, without waiting for the outcome.
        ZoomSDK.initialize(
            context,
            ZoomGlobalState.DeviceLicenseKeyIdentifier,
            ZoomGlobalState.PublicFaceMapEncryptionKey,
            object : ZoomSDK.InitializeCallback() {
                override fun onCompletion(successful: Boolean) {}
            }
        )
        // Applies styling right after initialize, which also installs the low-light variant
        // through the chained call at the end.
        setZoomCustomizationBasedOnDevice()
    }

    /**
     * Builds a fresh ZoomCustomization on each call, so no setting from an earlier call carries
     * over. It installs it with ZoomSDK.setCustomization and then calls the low-light builder. It
     * is public, so it can restyle the SDK again without reinitializing.
     */
    fun setZoomCustomizationBasedOnDevice() {
        val myZoomCustomization = ZoomCustomization()

        // Background Color
        val backgroundColor = ContextCompat.getColor(context, R.color.background)

        // Action Color
        val actionColor = if (isWhiteTheme) apiCustomization.mainColor
            ?: ContextCompat.getColor(
                context,
                R.color.action_btn_back
            ) else ContextCompat.getColor(context, R.color.action_btn_back)


        // The elvis binds inside the if branch. With the white theme and a null mainColor, it
        // falls back to action_btn_back. With any other theme, it is action_btn_back even if
        // mainColor is set. It is computed exactly like actionColor, so the two are always equal
        // here; the separate names only let oval and result colours be changed apart.
        val actionColor2 = if (isWhiteTheme) apiCustomization.mainColor
            ?: ContextCompat.getColor(
                context,
                R.color.action_btn_back
            ) else ContextCompat.getColor(context, R.color.action_btn_back)

        // Used as the guidance foreground but as the feedback background below, where the two
        // colours swap roles.
        val textColor = ContextCompat.getColor(context, R.color.text_main)

        val headerTextSizeRetinaKey = R.dimen.headerTextSize
        // getDimension returns a pixel float for the current display, and toInt truncates it, so
        // 20.7 becomes 20.
        val headerTextSize = context.resources.getDimension(headerTextSizeRetinaKey).toInt()
        val subtextTextSizeRetinaKey = R.dimen.subtextTextSize
        val subtextTextSize = context.resources.getDimension(subtextTextSizeRetinaKey).toInt()
        val buttonTextSizeRetinaKey = R.dimen.buttonTextSize
        val buttonTextSize = context.resources.getDimension(buttonTextSizeRetinaKey).toInt()

        // Used only as the background of a highlighted guidance button.
        val darkGrayColor = Color.rgb(85, 85, 85)
        // An alpha of 0 makes this fully transparent, the same as Color.TRANSPARENT;
        // buttonBorderColor below is identical.
        val startOval = Color.argb(0, 0, 0, 0)
        val buttonBorderColor = Color.argb(0, 0, 0, 0)

        // Overlay customization
        myZoomCustomization.overlayCustomization.backgroundColor = backgroundColor
        // Branding is switched off, and 0 is not a valid resource id, so no branding image is
        // referenced.
        myZoomCustomization.overlayCustomization.showBrandingImage = false
        myZoomCustomization.overlayCustomization.brandingImage = 0

        // Frame customization
        myZoomCustomization.frameCustomization.backgroundColor = backgroundColor
        // A transparent colour, with zero width, radius and elevation, makes the frame draw no
        // visible border.
        myZoomCustomization.frameCustomization.borderColor = Color.TRANSPARENT
        myZoomCustomization.frameCustomization.borderWidth = 0
        myZoomCustomization.frameCustomization.cornerRadius = 0
        myZoomCustomization.frameCustomization.elevation = 0

        // Oval customization
        myZoomCustomization.ovalCustomization.strokeColor = actionColor
        // Both progress colours are actionColor2 passed through withAlphaComponent with 0.7, while
        // the stroke keeps the unmodified actionColor.
        myZoomCustomization.ovalCustomization.progressColor1 =
            actionColor2.withAlphaComponent(0.7f)
        myZoomCustomization.ovalCustomization.progressColor2 =
            actionColor2.withAlphaComponent(0.7f)

        // Guidance Customization
        myZoomCustomization.guidanceCustomization.headerTextSize = headerTextSize
        myZoomCustomization.guidanceCustomization.subtextTextSize = subtextTextSize
        myZoomCustomization.guidanceCustomization.buttonTextSize = buttonTextSize

        // Button text uses the background colour on an action-colour fill. The disabled pair below
        // repeats the normal pair, so enabled and disabled buttons get the same colours, and only
        // the highlight state differs.
        myZoomCustomization.guidanceCustomization.backgroundColors = backgroundColor
        myZoomCustomization.guidanceCustomization.foregroundColor = textColor
        myZoomCustomization.guidanceCustomization.buttonTextNormalColor = backgroundColor
        myZoomCustomization.guidanceCustomization.buttonBackgroundNormalColor = actionColor
        myZoomCustomization.guidanceCustomization.buttonTextHighlightColor = backgroundColor
        myZoomCustomization.guidanceCustomization.buttonBackgroundHighlightColor =
            darkGrayColor
        myZoomCustomization.guidanceCustomization.buttonTextDisabledColor = backgroundColor
        myZoomCustomization.guidanceCustomization.buttonBackgroundDisabledColor = actionColor
        myZoomCustomization.guidanceCustomization.buttonBorderColor = buttonBorderColor
        myZoomCustomization.guidanceCustomization.buttonBorderWidth = 0
        myZoomCustomization.guidanceCustomization.buttonCornerRadius = 8
        myZoomCustomization.guidanceCustomization.buttonRelativeWidth = 1f

        // Ready Page Customization
        myZoomCustomization.guidanceCustomization.readyScreenOvalFillColor = startOval
        // The ready screen's oval fill is the transparent startOval, and its text sits on the page
        // background colour.
        myZoomCustomization.guidanceCustomization.readyScreenTextBackgroundColor = backgroundColor
        myZoomCustomization.guidanceCustomization.readyScreenTextBackgroundCornerRadius =
            5

        // Retry screen customization
        myZoomCustomization.guidanceCustomization.retryScreenImageBorderColor = actionColor
        myZoomCustomization.guidanceCustomization.retryScreenImageBorderWidth = 2
        myZoomCustomization.guidanceCustomization.retryScreenImageCornerRadius =
            10
        myZoomCustomization.guidanceCustomization.retryScreenOvalStrokeColor = backgroundColor
        // Evaluates to 2000.
        myZoomCustomization.guidanceCustomization.retryScreenSlideshowInterval =
            1000 * 2
        myZoomCustomization.guidanceCustomization.enableRetryScreenSlideshowShuffle =
            true
        myZoomCustomization.guidanceCustomization.enableRetryScreenBulletedInstructions =
            true

        // Result Screen Customization
        myZoomCustomization.resultScreenCustomization.backgroundColors = backgroundColor
        myZoomCustomization.resultScreenCustomization.foregroundColor = ContextCompat.getColor(
            context,
            R.color.text_add
        )
        // The activity indicator and upload track use actionColor, while the result animation and
        // upload fill use actionColor2. Because the two are equal, only the 0.2 passed to
        // withAlphaComponent on the track separates them visually.
        myZoomCustomization.resultScreenCustomization.activityIndicatorColor = actionColor
        myZoomCustomization.resultScreenCustomization.customActivityIndicatorRotationInterval =
            800
        myZoomCustomization.resultScreenCustomization.resultAnimationBackgroundColor = actionColor2
        myZoomCustomization.resultScreenCustomization.resultAnimationForegroundColor = backgroundColor
        // 0 names no drawable, so no success background image is supplied.
        myZoomCustomization.resultScreenCustomization.resultAnimationSuccessBackgroundImage = 0
        myZoomCustomization.resultScreenCustomization.showUploadProgressBar =
            true

        myZoomCustomization.resultScreenCustomization.uploadProgressTrackColor =
            actionColor.withAlphaComponent(0.2f)
        myZoomCustomization.resultScreenCustomization.uploadProgressFillColor = actionColor2

        // Feedback Screen Customization
        myZoomCustomization.feedbackCustomization.backgroundColors =
            textColor
        // Inverted against guidance: the feedback bar fills with textColor and draws its text in
        // the page background colour.
        myZoomCustomization.feedbackCustomization.textColor = backgroundColor
        myZoomCustomization.feedbackCustomization.cornerRadius = 5
        myZoomCustomization.feedbackCustomization.relativeWidth = 1f

        // Cancel button customization
        myZoomCustomization.cancelButtonCustomization
            .setLocation(ZoomCancelButtonCustomization.ButtonLocation.CUSTOM)
        // Android's Rect takes left, top, right and bottom, so these values give a box 14 wide and
        // 14 high whose corner is at 16, 16.
        myZoomCustomization.cancelButtonCustomization.setCustomLocation(Rect(16, 16, 30, 30))
        myZoomCustomization.cancelButtonCustomization.customImage = R.drawable.aic_back_zoom
        // Reads globalTheme at call time, not isWhiteTheme. Only Theme.DARK gets aic_back_dark;
        // every other theme keeps aic_back_zoom from the line above.
        if (globalTheme == Theme.DARK) myZoomCustomization.cancelButtonCustomization.customImage =
            R.drawable.aic_back_dark


        // Set Font
        myZoomCustomization.feedbackCustomization.textFont =
            apiCustomization.fontFamily
        // The one fontFamily value goes to feedback text, guidance header and subtext, and result
        // messages. Button text has no font assigned here.
        myZoomCustomization.guidanceCustomization.headerFont =
            apiCustomization.fontFamily
        myZoomCustomization.guidanceCustomization.subtextFont =
            apiCustomization.fontFamily
        myZoomCustomization.resultScreenCustomization.messageFont =
            apiCustomization.fontFamily
        myZoomCustomization.feedbackCustomization.textFont =
            apiCustomization.fontFamily
        // Installs the normal styling before the low-light styling is built, so both are in place
        // when this method returns.
        ZoomSDK.setCustomization(myZoomCustomization)

        // set low light customization
        setZoomCustomizationBasedOnDeviceLowLight()
    }

    /**
     * Builds the low-light look with ZoomSDK.setLowLightCustomization. It is reached only through
     * setZoomCustomizationBasedOnDevice. It copies most normal settings but sets no text sizes or
     * fonts, so those stay at ZoomCustomization defaults, and it never checks for the dark theme.
     */
    private fun setZoomCustomizationBasedOnDeviceLowLight() {
        val myZoomCustomization = ZoomCustomization()

        // Background Color
        val backgroundColor = ContextCompat.getColor(context, R.color.background)

        // Action Color
        val actionColor = if (isWhiteTheme) apiCustomization.mainColor
            ?: ContextCompat.getColor(
                context,
                R.color.action_btn_back
            ) else ContextCompat.getColor(context, R.color.action_btn_back)


        // Same derivation as actionColor, so a white-theme mainColor also tints the low-light
        // screens.
        val actionColor2 = if (isWhiteTheme) apiCustomization.mainColor
            ?: ContextCompat.getColor(
                context,
                R.color.action_btn_back
            ) else ContextCompat.getColor(context, R.color.action_btn_back)

        val textColor = ContextCompat.getColor(context, R.color.text_main)

        val darkGrayColor = Color.rgb(85, 85, 85)
        val startOval = Color.argb(0, 0, 0, 0)
        val buttonBorderColor = Color.argb(0, 0, 0, 0)

        // Overlay customization
        myZoomCustomization.overlayCustomization.backgroundColor = backgroundColor
        myZoomCustomization.overlayCustomization.showBrandingImage = false
        myZoomCustomization.overlayCustomization.brandingImage = 0

        // Frame customization
        myZoomCustomization.frameCustomization.backgroundColor = backgroundColor
        // Transparent colour with zero width, radius and elevation, as in the normal styling, so
        // the frame shows no border here either.
        myZoomCustomization.frameCustomization.borderColor = Color.TRANSPARENT
        myZoomCustomization.frameCustomization.borderWidth = 0
        myZoomCustomization.frameCustomization.cornerRadius = 0
        myZoomCustomization.frameCustomization.elevation = 0

        // Oval customization
        myZoomCustomization.ovalCustomization.strokeColor = actionColor
        myZoomCustomization.ovalCustomization.progressColor1 =
            actionColor2.withAlphaComponent(0.7f)
        myZoomCustomization.ovalCustomization.progressColor2 =
            actionColor2.withAlphaComponent(0.7f)

        // Guidance Customization
        myZoomCustomization.guidanceCustomization.backgroundColors = backgroundColor
        // Guidance colours match the normal styling value for value, so a change there must be
        // repeated here to keep both modes alike.
        myZoomCustomization.guidanceCustomization.foregroundColor = textColor
        myZoomCustomization.guidanceCustomization.buttonTextNormalColor = backgroundColor
        myZoomCustomization.guidanceCustomization.buttonBackgroundNormalColor = actionColor
        myZoomCustomization.guidanceCustomization.buttonTextHighlightColor = backgroundColor
        myZoomCustomization.guidanceCustomization.buttonBackgroundHighlightColor =
            darkGrayColor
        myZoomCustomization.guidanceCustomization.buttonTextDisabledColor = backgroundColor
        myZoomCustomization.guidanceCustomization.buttonBackgroundDisabledColor = actionColor
        myZoomCustomization.guidanceCustomization.buttonBorderColor = buttonBorderColor
        myZoomCustomization.guidanceCustomization.buttonBorderWidth = 0
        myZoomCustomization.guidanceCustomization.buttonCornerRadius = 8
        myZoomCustomization.guidanceCustomization.buttonRelativeWidth = 1f

        // Ready Page Customization
        myZoomCustomization.guidanceCustomization.readyScreenOvalFillColor = startOval
        myZoomCustomization.guidanceCustomization.readyScreenTextBackgroundColor = backgroundColor
        myZoomCustomization.guidanceCustomization.readyScreenTextBackgroundCornerRadius =
            5

        // Retry screen customization
        myZoomCustomization.guidanceCustomization.retryScreenImageBorderColor = actionColor
        myZoomCustomization.guidanceCustomization.retryScreenImageBorderWidth = 2
        myZoomCustomization.guidanceCustomization.retryScreenImageCornerRadius =
            10
        // The retry oval stroke is the background colour, while the retry image border uses
        // actionColor at width 2.
        myZoomCustomization.guidanceCustomization.retryScreenOvalStrokeColor = backgroundColor
        myZoomCustomization.guidanceCustomization.retryScreenSlideshowInterval =
            1000 * 2
        myZoomCustomization.guidanceCustomization.enableRetryScreenSlideshowShuffle =
            true
        myZoomCustomization.guidanceCustomization.enableRetryScreenBulletedInstructions =
            true

        // Result Screen Customization
        myZoomCustomization.resultScreenCustomization.backgroundColors = backgroundColor
        myZoomCustomization.resultScreenCustomization.foregroundColor = ContextCompat.getColor(
            context,
            R.color.text_add
        )
        myZoomCustomization.resultScreenCustomization.activityIndicatorColor = actionColor
        myZoomCustomization.resultScreenCustomization.customActivityIndicatorRotationInterval =
            800
        // Result animation colours mirror the normal styling: action colour behind, background
        // colour in front.
        myZoomCustomization.resultScreenCustomization.resultAnimationBackgroundColor = actionColor2
        myZoomCustomization.resultScreenCustomization.resultAnimationForegroundColor = backgroundColor
        myZoomCustomization.resultScreenCustomization.resultAnimationSuccessBackgroundImage = 0
        myZoomCustomization.resultScreenCustomization.showUploadProgressBar =
            true

        myZoomCustomization.resultScreenCustomization.uploadProgressTrackColor =
            actionColor.withAlphaComponent(0.2f)
        myZoomCustomization.resultScreenCustomization.uploadProgressFillColor = actionColor2

        // Feedback Screen Customization
        myZoomCustomization.feedbackCustomization.backgroundColors =
            textColor
        // Same swapped feedback colours as the normal styling.
        myZoomCustomization.feedbackCustomization.textColor = backgroundColor
        myZoomCustomization.feedbackCustomization.cornerRadius = 5
        myZoomCustomization.feedbackCustomization.relativeWidth = 1f

        // Cancel button customization
        myZoomCustomization.cancelButtonCustomization
            .setLocation(ZoomCancelButtonCustomization.ButtonLocation.CUSTOM)
        myZoomCustomization.cancelButtonCustomization.setCustomLocation(Rect(16, 16, 30, 30))
        // Both assignments use aic_back_zoom, so low light shows this icon for every theme,
        // including dark, unlike the normal styling.
        myZoomCustomization.cancelButtonCustomization.customImage =
            R.drawable.aic_back_zoom
        myZoomCustomization.cancelButtonCustomization.customImage =
            R.drawable.aic_back_zoom

        // Registered separately from setCustomization. Edits to one builder do not reach the
        // other.
        ZoomSDK.setLowLightCustomization(myZoomCustomization)
    }
}
