package ru.lannotia.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Shared by the tests: the activity started as a device would, and the page's requests.

// The start's request for notifications is left out of the activities it started.
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
        idle()
        shadowOf(it.get()).clearNextStartedActivities()
    }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.web: WebView get() = findViewById(R.id.web)!!

fun MainActivity.answerPermission(granted: Boolean) {
    val asked = shadowOf(this).lastRequestedPermission
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    idle()
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
