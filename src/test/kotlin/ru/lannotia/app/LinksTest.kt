/*
 * Checks where addresses end up: from VIEW intents at start and on a new intent, from share
 * intents, and from links followed inside the page. At start, hosts under the app's domain,
 * subdomains included, load as given, and any other host or scheme falls back to the cabinet page.
 * Inside the page, other addresses go to another app through an ACTION_VIEW intent, and a toast
 * appears when no app resolves it.
 */
package ru.lannotia.app

import android.content.Intent
import android.net.Uri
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
class LinksTest {

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Launches with the notification question answered, then reads the address the WebView loaded
     * last.
     */
    private fun opened(intent: Intent) = shadowOf(launch(intent).get().web).lastLoadedUrl

    @Test
    fun linkOnSubdomainOpensAsGiven() {
        assertEquals("https://m.lannotia.ru/lk/tasks/5?tab=2", opened(view("https://m.lannotia.ru/lk/tasks/5?tab=2")))
    }

    @Test
    fun otherHostOrSchemeFallsBackToCabinet() {
        // The first address ends with the domain but is not a subdomain of it, so the match has to
        // respect the dot; the second has the right host with a non-https scheme.
        for (url in listOf("https://xlannotia.ru/lk/x", "ftp://lannotia.ru/lk/x")) {
            assertEquals(url, "https://lannotia.ru/lk", opened(view(url)))
        }
    }

    @Test
    fun newIntentLoadsItsAddress() {
        val controller = launch()
        controller.newIntent(view("https://lannotia.ru/lk/messages"))
        assertEquals("https://lannotia.ru/lk/messages", shadowOf(controller.get().web).lastLoadedUrl)
    }

    @Test
    fun shareOpensNewTask() {
        for (action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            val share = Intent(action).setType("image/*").putExtra(Intent.EXTRA_TEXT, "текст")
            // Single and multiple shares both open the task page rather than the cabinet start
            // page.
            assertEquals("https://lannotia.ru/lk/zadacha", opened(share))
        }
    }

    @Test
    fun ourLinksStayAndOthersGoToAnotherApp() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://lk.lannotia.ru/a")))
        assertNull(shadowOf(activity).nextStartedActivity)

        for (url in listOf("https://xlannotia.ru/", "mailto:help@lannotia.ru")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun linkNoAppOpensShowsToast() {
        val activity = launch().get()
        // Makes startActivity throw when no activity resolves the intent, as on a device with no
        // app for the address.
        shadowOf(activity.application).checkActivities(true)
        val client = shadowOf(activity.web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.com/")))
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast())
    }
}
