/*
 * Opens the page's file input through onShowFileChooser and checks both the chooser the activity
 * starts and the Uri array the page receives through the ValueCallback. When camera permission is
 * held, the chooser offers an image picker plus one capture intent that writes to a Uri from the
 * app's file provider. A picked file, a camera shot and a cancel each deliver one result. A second
 * chooser answers the first with null. A refused camera removes only the capture option, and with
 * no picker the page gets null.
 */
package ru.lannotia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    /**
     * An image-only, single-file input with no capture hint.
     */
    private val input = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    // opens the page's file input; what the page gets lands in the list
    private fun MainActivity.choose(got: MutableList<Array<Uri>?>) {
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { got += it }, input)
        idle()
    }

    private fun MainActivity.chooser() = shadowOf(this).nextStartedActivityForResult.intent

    /**
     * Returns the capture intent offered beside the picker, or null when there is none; single()
     * fails if more than one is offered.
     */
    private fun Intent.camera() =
        getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)?.single() as Intent?

    @Test
    fun pickedFileShotOrCancelReachesPage() {
        val activity = launch().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val got = mutableListOf<Array<Uri>?>()

        activity.choose(got)
        val chooser = activity.chooser()
        assertEquals(activity.getString(R.string.pick_photo), chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val camera = chooser.camera()!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val shot = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ru.lannotia.app.files", shot.authority)
        val picked = Uri.parse("content://media/external/images/7")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got.removeAt(0))

        activity.choose(got)
        val next = activity.chooser()
        val nextShot = next.camera()!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // RESULT_OK with no data counts as a camera shot, so the page receives the output Uri the
        // camera was given.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(nextShot), got.removeAt(0))

        activity.choose(got)
        shadowOf(activity).receiveResult(activity.chooser(), Activity.RESULT_CANCELED, null)
        assertNull(got.removeAt(0))

        // a chooser opened while another waits closes the first with nothing
        activity.choose(got)
        activity.choose(got)
        // So far only the first chooser's callback has been answered, with null; the second is
        // still waiting.
        assertEquals(listOf(null), got)
    }

    @Test
    fun refusedCameraLeavesGalleryAlone() {
        val activity = launch().get()
        activity.choose(mutableListOf())
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermission(false)
        assertNull(activity.chooser().camera())
    }

    @Test
    fun nothingToPickWithGivesPageNothing() {
        val activity = launch().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // With checkActivities on, starting the chooser resolves to no activity, so the page gets
        // null and a toast explains why.
        shadowOf(activity.application).checkActivities(true)
        val got = mutableListOf<Array<Uri>?>()
        activity.choose(got)
        assertEquals(listOf(null), got)
        assertEquals(activity.getString(R.string.no_picker), ShadowToast.getTextOfLatestToast())
    }
}
