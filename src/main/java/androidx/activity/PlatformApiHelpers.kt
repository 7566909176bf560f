/*
 * Static wrappers, callable from Java as plain static methods through @JvmStatic, that each
 * construct, fetch or cast one platform object. Builders are created from the given values, the
 * dispatcher and styleable calls pass straight through to their receiver, and the to... methods
 * cast an untyped object to a platform interface. Nothing is stored, so the methods can be called
 * in any order.
 */
package androidx.activity

import android.content.ClipData
import android.content.Context
import android.content.res.TypedArray
import android.graphics.ImageDecoder
import android.media.session.MediaSession
import android.os.Bundle
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ContentInfo
import android.view.WindowInsets
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * Each helper wraps one platform type or call, so a caller reaches these classes only through this
 * object; the types above are newer than many supported API levels, so callers must check the
 * device level before calling any of them.
 */
object PlatformApiHelpers {
    @JvmStatic
    fun doNothing() {}

    @JvmStatic
    fun copyContentInfoBuilder(contentInfo: ContentInfo): ContentInfo.Builder {
        return ContentInfo.Builder(contentInfo);
    }

    @JvmStatic
    fun createContentInfoBuilder(clipData: ClipData?, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(clipData, source);
    }

    @JvmStatic
    fun createMediaSession(context: Context?, tag: String?, bundle: Bundle?): MediaSession {
        return MediaSession(context, tag, bundle);
    }

    @JvmStatic
    fun createParamsBuilder(textPaint: TextPaint?): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint);
    }

    @JvmStatic
    fun createWindowInsetsBuilder(): WindowInsets.Builder {
        // Starts with no insets set; callers add each kind before building.
        return WindowInsets.Builder();
    }

    /**
     * Callers register back callbacks on this dispatcher rather than overriding the dialog's
     * onBackPressed.
     */
    @JvmStatic
    fun getDialogBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        // Only the dialog's own dispatcher is returned; nothing is registered here.
        return componentDialog.getOnBackInvokedDispatcher();
    }

    @JvmStatic
    fun saveAttributeData(coordinatorLayout: CoordinatorLayout, context: Context?, styleable: IntArray?, attributeSet: AttributeSet?, typedArray: TypedArray?, defStyleAttr: Int, defStyleRes: Int) {
        // Forwards all six values unchanged and in the same order to the layout.
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    @JvmStatic
    fun toHeaderDecodedListener(listener: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // A cast to a nullable type lets null pass through, but any non-null object of another
        // type throws ClassCastException.
        return listener as ImageDecoder.OnHeaderDecodedListener?;
    }

    @JvmStatic
    fun toOnBackInvokedCallback(callback: Any?): OnBackInvokedCallback? {
        // Same nullable cast as above: null passes, any object of another type throws
        // ClassCastException.
        return callback as OnBackInvokedCallback?;
    }

    @JvmStatic
    fun toOutcomeReceiver(receiver: Any?): OutcomeReceiver<*, *>? {
        // With star projections, only the receiver type is checked at runtime; the result and
        // error types are not, since generics are erased.
        return receiver as OutcomeReceiver<*, *>?;
    }
}
