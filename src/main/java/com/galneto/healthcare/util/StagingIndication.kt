/*
 * Adds a banner, drawn with Compose inside a ComposeView, to an existing view hierarchy when the
 * staging flag is set, then moves other views down to make room for it. injectView builds the
 * ComposeView and adds it to the container as its first or last child. Once the banner is laid
 * out, its measured height is used to add top padding to one view group and to set a top margin on
 * another view. The status bar height, read from the window's visible display frame, is subtracted
 * from both offsets, but only when a StatusBarPadding is given. The composable picks its text
 * style and icon size from the style enum, and every color passes through a 32-bit mask.
 */
package com.galneto.healthcare.util

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.doOnLayout

class StagingIndication {

    /**
     * Chooses both the text style and the icon size in StagingIndicationComposable: SMALL uses
     * 10sp text with a 12dp icon, REGULAR uses subtitle2 with 16dp, and BIG uses body1 with 24dp.
     */
    enum class StagingIndicationStyle { SMALL, REGULAR, BIG }

    companion object {
        /**
         * This literal is too large for Int, so it is a Long. ANDing a color with it keeps only
         * the low 32 bits, so any value that already fits passes through unchanged; for example,
         * 0xFFFFBA40 stays 0xFFFFBA40.
         */
        private const val colorBase = 0xFFFFFFFF
        private const val backgroundColorDefault: Long = 0xFFFFBA40
        private const val textColorDefault: Long = 0xFF444444
        /**
         * Used as the alpha in Color.copy, where 1f keeps the background fully opaque.
         */
        private const val BACKGROUND_COLOR_ALPHA_DEFAULT = 1f


        private val warningIcon = R.drawable.ic_warning
        private val mediumPadding = 16.dp
        private val smallPadding = 8.dp
        private val smallTextStyle = TextStyle(
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.1.sp
        )
        private val smallIconSize = 12.dp
        private val regularIconSize = 16.dp
        private val bigIconSize = 24.dp

        /**
         * This function injects the staging indication view into the given container. Make sure place at as top at possible in the view hierarchy.
         *
         * @param isStaging Whether the app is running in staging
         * @param stagingViewContainer The container that the staging indication view should be added to
         * @param addStagingViewLast Whether the staging indication view should be added as last position or first (default)
         */
        @JvmStatic
        @JvmOverloads
        fun injectView(
            isStaging: Boolean,
            stagingViewStyle: StagingIndicationStyle = StagingIndicationStyle.REGULAR,
            addStagingViewLast: Boolean = false,
            stagingViewContainer: ViewGroup,
            viewRequiringTopPadding: ViewGroup? = null,
            topMarginToView: TopMarginToView? = null,
            statusBarPadding: StatusBarPadding? = null,
            additionalTopPadding: Int = 0,
            warningIconPadding: Int = 0,
            icon: Int = warningIcon,
            backgroundColor: Long = backgroundColorDefault,
            textColor: Long = textColorDefault,
            backgroundColorAlpha: Float = BACKGROUND_COLOR_ALPHA_DEFAULT,
        ) {
            // When the flag is false, nothing is added and no padding or margin on other views is
            // touched.
            if (!isStaging) return
            val context = stagingViewContainer.context
            val composeView = ComposeView(context).also {
                it.tag = "stagingIndicationView"
                it.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                it.setContent {
                    // Status-bar padding inside the banner is switched on just by passing a
                    // StatusBarPadding; its window is read only later, in the layout callback. The
                    // colors are masked again inside the composable, which gives the same value.
                    StagingIndicationComposable(
                        text = it.context.getString(R.string.staging_indication),
                        resources = it.resources,
                        addStatusBarPadding = statusBarPadding != null,
                        extraTopPadding = additionalTopPadding.dp,
                        icon = icon,
                        warningIconPadding = warningIconPadding.dp,
                        style = stagingViewStyle,
                        backgroundColor = backgroundColor.getColorValueFromRes(),
                        backgroundColorAlpha = backgroundColorAlpha,
                        textColor = textColor.getColorValueFromRes(),
                    )
                }
            }

            // Index -1 appends the banner after the existing children, and index 0 inserts it
            // before them.
            stagingViewContainer.addView(composeView, if (addStagingViewLast) -1 else 0)

            // The callback runs once the banner has been laid out, so its height is known; reading
            // the height earlier would give 0.
            composeView.doOnLayout { stagingView ->
                val statusBarHeight = getStatusBarHeight(statusBarPadding?.viewWindow)
                // The offset is the banner height minus the status bar height. For example, a
                // banner 110px tall that includes a 60px status-bar inset adds 50px to the
                // existing top padding. Because the padding is added rather than set, injecting
                // twice doubles the shift.
                viewRequiringTopPadding.addPaddingTop(
                    stagingView.height,
                    statusBarHeight
                )
                // Unlike the padding, this replaces the view's top margin instead of adding to it.
                topMarginToView?.let { stagingTopMargin ->
                    stagingTopMargin.view.addMarginTop(
                        stagingTopMargin.marginMultiplier,
                        stagingView.height,
                        statusBarHeight
                    )
                }
            }
        }

        @Composable
        private fun StagingIndicationComposable(
            text: String = "",
            resources: Resources,
            addStatusBarPadding: Boolean = false,
            extraTopPadding: Dp = 0.dp,
            icon: Int = warningIcon,
            warningIconPadding: Dp = 0.dp,
            style: StagingIndicationStyle = StagingIndicationStyle.REGULAR,
            backgroundColor: Long = backgroundColorDefault,
            backgroundColorAlpha: Float = BACKGROUND_COLOR_ALPHA_DEFAULT,
            textColor: Long = textColorDefault,
        ) {
            // An empty text falls back to the same string resource that injectView already passes
            // in.
            val text = text.ifEmpty { resources.getString(R.string.staging_indication) }
            val textStyle = when (style) {
                StagingIndicationStyle.SMALL -> smallTextStyle
                StagingIndicationStyle.REGULAR -> MaterialTheme.typography.subtitle2
                StagingIndicationStyle.BIG -> MaterialTheme.typography.body1
            }
            val iconSize = when (style) {
                StagingIndicationStyle.SMALL -> smallIconSize
                StagingIndicationStyle.REGULAR -> regularIconSize
                StagingIndicationStyle.BIG -> bigIconSize
            }
            val modifier = Modifier.getModifier(
                addStatusBarPadding,
                extraTopPadding,
                backgroundColor.getColorValueFromRes(),
                backgroundColorAlpha
            )
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = mediumPadding)
                        .wrapContentWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription makes the icon decorative for accessibility. The
                    // padding is applied inside the fixed size, so a 16dp icon with 2dp padding
                    // draws its image in 12dp.
                    Icon(
                        painter = painterResource(id = icon),
                        contentDescription = null,
                        modifier = Modifier
                            .size(iconSize)
                            .padding(warningIconPadding)
                    )
                    // Puts a fixed 8dp gap between the icon and the text, whatever the style.
                    Spacer(modifier = Modifier.width(smallPadding))
                    Text(
                        text = text,
                        color = Color(textColor.getColorValueFromRes()),
                        textAlign = TextAlign.Center,
                        style = textStyle
                    )
                }
            }
        }

        /**
         * The top of the visible display frame is where the app's visible area begins, and that is
         * used here as the status bar height. With no window, the height is 0, so the offsets use
         * the full banner height.
         */
        internal fun getStatusBarHeight(window: Window?): Int {
            if (window == null) return 0
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            return rect.top
        }

        // Keeps only the lower 32 bits (the ARGB value) of the color.
        internal fun Long.getColorValueFromRes(): Long = colorBase and this

        /**
         * Keeps the left, right and bottom padding and shifts only the top. A null receiver does
         * nothing. If the system bar value is larger than the banner height, the top padding
         * shrinks.
         */
        internal fun ViewGroup?.addPaddingTop(
            stagingViewHeight: Int,
            systemBarPadding: Int,
        ) {
            this?.setPadding(
                this.paddingLeft,
                this.paddingTop + stagingViewHeight - systemBarPadding,
                this.paddingRight,
                this.paddingBottom
            )
        }

        /**
         * Sets an absolute top margin of multiplier × (banner height − system bar height). For
         * example, a multiplier of 2 with a 50px banner and 0 status bar gives 100px. Layout
         * params that are not MarginLayoutParams are wrapped in new MarginLayoutParams built from
         * them, and the other margins are kept.
         */
        internal fun View?.addMarginTop(
            marginMultiplier: Int,
            stagingViewHeight: Int,
            systemBarPadding: Int,
        ) {
            this?.let { view ->
                view.layoutParams = (view.layoutParams as? ViewGroup.MarginLayoutParams
                    ?: ViewGroup.MarginLayoutParams(view.layoutParams))
                    .apply {
                        setMargins(
                            leftMargin,
                            marginMultiplier * (stagingViewHeight - systemBarPadding),
                            rightMargin,
                            bottomMargin
                        )
                    }
            }
        }

        /**
         * Modifiers apply from the outside in. Because background comes after the extra top
         * padding and the status-bar padding, the colored area starts below both of them, and
         * those bands stay uncolored.
         */
        private fun Modifier.getModifier(
            addStatusBarPadding: Boolean,
            extraTopPadding: Dp,
            backgroundColor: Long,
            backgroundColorAlpha: Float
        ): Modifier {
            val modifier = this
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(top = extraTopPadding)
            return if (addStatusBarPadding) {
                modifier
                    .statusBarsPadding()
                    .background(Color(backgroundColor).copy(alpha = backgroundColorAlpha))
            } else {
                modifier
                    .background(Color(backgroundColor).copy(alpha = backgroundColorAlpha))
            }
        }

        /**
         * The view whose top margin is set after layout. marginMultiplier scales the banner offset
         * and defaults to 1.
         */
        data class TopMarginToView(val view: View, val marginMultiplier: Int = 1)

        /**
         * Passing this turns on status-bar padding in the banner and supplies the window whose
         * visible frame gives the status bar height that is subtracted from the offsets.
         */
        data class StatusBarPadding(val viewWindow: Window)
    }
}
