/*
 * Checks the controls around the WebView: the progress bar, pull to refresh, the offline screen
 * and its retry button, back navigation, and restoring state after recreation. Each test launches
 * MainActivity, calls the WebView client callbacks directly through Robolectric shadows, and reads
 * back view visibility and call counters. An error on a subresource leaves the page in place; only
 * a main-frame failure swaps it for the error view.
 */
package ru.lannotia.app

import android.webkit.WebViewClient
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PageTest {

    /**
     * A host lookup failure, the error seen with no network.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun progressShowsOnlyWhileLoading() {
        val activity = launch().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val bar = activity.findViewById<ProgressBar>(R.id.progress)!!
        // The bar is hidden at both 0 and 100 and shown at any value between them.
        for ((percent, shown) in listOf(0 to View.GONE, 1 to View.VISIBLE, 99 to View.VISIBLE, 100 to View.GONE)) {
            chrome.onProgressChanged(activity.web, percent)
            assertEquals("at $percent%", shown, bar.visibility)
        }
    }

    @Test
    fun pullReloadsOnlyAtTopAndFinishedPageStopsSpinner() {
        val activity = launch().get()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)!!
        // At the top the WebView cannot scroll up, so the layout may start a pull; after scrolling
        // 300 pixels down the gesture belongs to the page.
        assertFalse(refresh.canChildScrollUp())
        activity.web.scrollTo(0, 300)
        assertTrue("scrolled down, the pull goes to the page", refresh.canChildScrollUp())

        // The refresh listener is not exposed, so it is read by reflection to fire a refresh
        // without simulating the gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)

        refresh.isRefreshing = true
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "https://lannotia.ru/lk")
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun mainFrameErrorShowsOfflineScreenAndRetryReloads() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        val error = activity.findViewById<View>(R.id.error)!!
        val refresh = activity.findViewById<View>(R.id.refresh)!!

        // A failed image is not the main frame, so the page stays visible.
        client.onReceivedError(activity.web, request("https://lannotia.ru/img/a.png", mainFrame = false), offline)
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, refresh.visibility)

        client.onReceivedError(activity.web, request("https://lannotia.ru/lk"), offline)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, refresh.visibility)

        assertTrue(activity.findViewById<View>(R.id.retry)!!.performClick())
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, refresh.visibility)
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun backGoesThroughHistoryThenCloses() {
        val activity = launch().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        // With history, a back press goes back in the WebView and keeps the activity open; without
        // history, the press finishes it.
        assertFalse(activity.isFinishing)

        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityRestoresPageAndPauseFlushesCookies() {
        val cookies = recordCookies()
        val tasks = "https://lannotia.ru/lk/tasks"
        val state = Bundle()
        // The single flush counted below comes from the pause, and the history entry pushed
        // earlier is carried into the saved bundle.
        launch().apply { shadowOf(get().web).pushEntryToHistory(tasks) }.pause().saveInstanceState(state)
        assertEquals(1, cookies.flushes)

        val again = Robolectric.buildActivity(MainActivity::class.java).create(state)
        // When created with saved state, the activity loads no address itself; the page then comes
        // back from restoreInstanceState.
        assertNull("loaded again", shadowOf(again.get().web).lastLoadedUrl)
        again.start().restoreInstanceState(state)
        assertEquals(tasks, again.get().web.url)
    }
}
