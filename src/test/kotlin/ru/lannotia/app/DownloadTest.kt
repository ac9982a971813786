/*
 * Calls the WebView's download listener directly and checks what reaches the DownloadManager
 * shadow and which toast shows. One activity runs three cases in order. An ordinary address
 * becomes one queued request with the session cookie, the user agent and a name taken from the
 * Content-Disposition header. A blob address is refused. The last case runs with the download
 * service removed from the context. requestCount staying at 1 shows that a refused download queues
 * nothing.
 */
package ru.lannotia.app

import android.app.DownloadManager
import android.content.Context
import android.util.Pair
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun downloadGoesToDownloadManagerWithSession() {
        val activity = launch().get()
        val url = "https://lannotia.ru/lk/files/15"
        CookieManager.getInstance().setCookie(url, "sid=abc")
        val download = shadowOf(activity.web).downloadListener
        // The address ends in a number, so the destination asserted below ending in otchet.pdf
        // shows the name came from the disposition header.
        download.onDownloadStart(url, "", "attachment; filename=\"otchet.pdf\"", "application/pdf", 100)

        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "sid=abc")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", activity.web.settings.userAgentString)))
        assertTrue(request.destination.path!!.endsWith("/Download/otchet.pdf"))
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // a file the page made itself: the download manager takes only http and https
        download.onDownloadStart("blob:https://lannotia.ru/5d1c", "", null, "application/pdf", 100)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, manager.requestCount)

        // with no download manager to take it
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.DOWNLOAD_SERVICE)
        download.onDownloadStart(url, "", null, "application/pdf", 100)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }
}
