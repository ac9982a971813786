/*
 * Runs MainActivity under Robolectric from a launcher intent and checks its setup: the themes, the
 * first address loaded, the WebView settings, the cookie policy and the push token script handed
 * to the page. The cookie recorder is installed before the launch so that the activity's calls
 * land in it. The permission answer is held back so that the notification request is still waiting
 * to be read at the end.
 */
package ru.lannotia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CabinetTest {

    @Test
    fun launcherOpensCabinetAndHandsPushTokenToPage() {
        // This must run before launch; otherwise the activity talks to the default cookie manager
        // and thirdParty stays null.
        val cookies = recordCookies()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = launch(intent, answer = false).get()
        val web = activity.web

        assertEquals(R.style.Theme_Lannotia_Splash, activity.applicationInfo.theme)
        // The application carries the splash theme, while the running activity's own theme
        // resource is already the normal one.
        assertEquals(R.style.Theme_Lannotia, shadowOf(activity).callGetThemeResId())
        assertEquals("https://lannotia.ru/lk", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" LannotiaApp/1.2"))
        assertTrue(cookies.acceptCookie())
        assertEquals(false, cookies.thirdParty)

        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(script, script.matches(Regex("window\\.lannotiaPushToken = \"[^\"]+\";.*")))
        assertTrue(script.contains("new Event('lannotia:push-token')"))
        // a page that loads later gets the token too
        web.evaluateJavascript("", null)
        // Evaluating an empty script first clears lastEvaluatedJavascript, so the match below can
        // only come from onPageFinished injecting the token script again.
        shadowOf(web).webViewClient.onPageFinished(web, "https://lannotia.ru/lk/zadacha")
        idle()
        assertEquals(script, shadowOf(web).lastEvaluatedJavascript)
        // notifications are asked for, and the page did not wait for the answer
        val asked = shadowOf(activity).nextStartedActivity
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), names)
    }
}
