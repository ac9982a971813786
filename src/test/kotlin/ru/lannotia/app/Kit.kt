package ru.lannotia.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.RoboCookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers

// Shared by the tests: the activity started as a device would, and the page's requests.

// The user answers the start's request for notifications unless told not to.
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN), answer: Boolean = true): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
        idle()
        if (answer) it.get().answerPermission(true)
    }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.web: WebView get() = findViewById(R.id.web)!!

// answers the system's question that is waiting, as its dialog would
fun MainActivity.answerPermission(granted: Boolean) {
    val asked = shadowOf(this).nextStartedActivity
    val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, answer)
    idle()
}

// a cookie manager that remembers what the app asked of it, in place of Robolectric's
class Cookies : RoboCookieManager() {
    var thirdParty: Boolean? = null
    var flushes = 0
    override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) { thirdParty = accept }
    override fun flush() { flushes++ }
}

fun recordCookies() = Cookies().also {
    ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", it)
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
