package ru.lannotia.app

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, which stands in for the device: sends the intent a device
 * would (-Durl=<address>: a link, -Dshare=<text>: a share, none: the launcher's) to the activity
 * the manifest resolves it to, and prints what the app shows. Surefire runs it only when asked:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val share = System.getProperty("share")
        val intent = when {
            url != null -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            share != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
            ?: error("no activity of the app takes $intent")
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)
        val activity = launch(intent, answer = false).get()

        val web = shadowOf(activity.web)
        println("opened: ${web.lastLoadedUrl}")
        println("script: ${web.lastEvaluatedJavascript}")
        val error = activity.findViewById<View>(R.id.error)!!.visibility == View.VISIBLE
        println("shows: ${if (error) "the error view" else "the page"}")
    }
}
