/*
 * Feeds WebView permission requests to the activity's WebChromeClient and checks what the page is
 * granted and which runtime permissions are asked. A request goes through only from the app's
 * origins and only for camera or microphone. Each resource gets its own runtime question, asked
 * one after another, and the page receives only the resources the user allowed. Only one request
 * may wait at a time, and a cancelled request is neither granted nor denied.
 */
package ru.lannotia.app

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /**
     * Records grant and deny instead of acting on them; granted stays null and denied false until
     * the activity calls one.
     */
    private class Ask(origin: String, vararg val wanted: String) : PermissionRequest() {
        val from: Uri = Uri.parse(origin)
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = from
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private fun MainActivity.ask(request: Ask) =
        shadowOf(web).webChromeClient.onPermissionRequest(request).also { idle() }

    /**
     * Returns the single permission in the latest system request; single() fails if several were
     * asked together.
     */
    private fun MainActivity.asked() = shadowOf(this).lastRequestedPermission.requestedPermissions.single()

    @Test
    fun otherOriginsAndResourcesAreDenied() {
        val activity = launch().get()
        for (request in listOf(Ask("https://lannotia.ru.evil.com/", RESOURCE_VIDEO_CAPTURE),
                Ask("https://lannotia.ru/", RESOURCE_PROTECTED_MEDIA_ID))) {
            activity.ask(request)
            assertTrue(request.denied)
        }
        // The denied requests raised no runtime question, so the last one asked is still the
        // notification request from launch.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, activity.asked())
    }

    @Test
    fun pageGetsWhatUserAllowedAndRefusalIsExplainedOnce() {
        val activity = launch().get()
        val call = Ask("https://m.lannotia.ru/", RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        activity.ask(call)
        assertEquals(Manifest.permission.CAMERA, activity.asked())
        activity.answerPermission(true)
        assertEquals(Manifest.permission.RECORD_AUDIO, activity.asked())
        activity.answerPermission(false)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE), call.granted)
        assertEquals(activity.getString(R.string.no_mic_permission), ShadowToast.getTextOfLatestToast())

        val again = Ask("https://lannotia.ru/", RESOURCE_AUDIO_CAPTURE)
        activity.ask(again)
        activity.answerPermission(false)
        assertTrue(again.denied)
        // Only one toast was shown in the whole test, so the second microphone refusal added no
        // new explanation.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun oneQuestionAtATimeAndCancelForgetsWaiter() {
        val activity = launch().get()
        val first = Ask("https://lannotia.ru/", RESOURCE_VIDEO_CAPTURE)
        val second = Ask("https://lannotia.ru/", RESOURCE_VIDEO_CAPTURE)
        activity.ask(first)
        activity.ask(second)
        assertTrue("asked while the first waits", second.denied)
        activity.answerPermission(true)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE), first.granted)

        val cancelled = Ask("https://lannotia.ru/", RESOURCE_VIDEO_CAPTURE)
        activity.ask(cancelled)
        // Cancelling before the answer makes the activity forget the waiter, so the later grant
        // reaches nothing.
        shadowOf(activity.web).webChromeClient.onPermissionRequestCanceled(cancelled)
        activity.answerPermission(true)
        assertNull(cancelled.granted)
        assertFalse(cancelled.denied)
    }
}
