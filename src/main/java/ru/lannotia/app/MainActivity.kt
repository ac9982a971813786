package ru.lannotia.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.io.File
import ru.lannotia.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // адрес личного кабинета, хост хранится в ресурсах
    private val baseUrl by lazy { "https://${getString(R.string.app_host)}/lk" }

    // кто ждёт ответа на запрос разрешения камеры и микрофона
    private var afterCameraAsk: ((Boolean) -> Unit)? = null
    private var afterMicAsk: ((Boolean) -> Unit)? = null

    // один раз за сессию рассказываем про отказ, не чаще
    private var cameraExplained = false
    private var micExplained = false

    // колбэк страницы, ждущий выбранный файл, и куда камера сохранит снимок
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var cameraOutput: Uri? = null

    // результат запроса уведомлений не нужен
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // результат выбора файла или снимка отдаём странице
    private val pickFile =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris: Array<Uri>? = when {
                // выбрали в галерее, файлом
                result.data?.data != null -> arrayOf(result.data!!.data!!)
                // сфотографировали камерой
                result.resultCode == RESULT_OK && cameraOutput != null -> arrayOf(cameraOutput!!)
                // отказался, возвращаем ничего
                else -> null
            }
            // The page's callback must always get a value, null included, or the page cannot open
            // another chooser.
            fileCallback?.onReceiveValue(uris)
            fileCallback = null
            // Reset so a later chooser does not reuse an old callback or snapshot address.
            cameraOutput = null
        }

    // ответ на запрос разрешения передаём тому, кто его ждал
    private val askCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Clearing the field before invoking lets the callback ask again, as the file chooser
            // and the nested microphone check do, and makes each answer reach its waiter only
            // once.
            val go = afterCameraAsk
            afterCameraAsk = null
            go?.invoke(it)
        }

    private val askMic =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            val go = afterMicAsk
            afterMicAsk = null
            go?.invoke(it)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // сменяем стартовую тему на основную
        setTheme(R.style.Theme_Lannotia)
        // The theme has to be set before super.onCreate and before inflation to apply to these
        // views.
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpWebView()
        setUpRefresh()
        setUpBackButton()

        binding.retry.setOnClickListener {
            // If the reload fails again, onReceivedError brings the error screen back.
            showError(false)
            binding.web.reload()
        }

        // при пересоздании страница восстанавливается из сохранённого состояния
        if (savedInstanceState == null) binding.web.loadUrl(startUrl())

        // уведомления не блокируют вход, мы тихо спрашиваем и идём дальше
        askForNotifications()
        registerPushToken()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.web.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.web.restoreState(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent always drops the current page and opens the address that intent points to.
        binding.web.loadUrl(startUrl())
    }

    override fun onPause() {
        super.onPause()
        // куки сохраняем на диск, пока приложение уходит в фон
        CookieManager.getInstance().flush()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        val web = binding.web

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // сайт узнаёт приложение по юзер агенту
            userAgentString = "$userAgentString LannotiaApp/${BuildConfig.VERSION_NAME}"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }

        web.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url

                // весь кабинет идёт в webview
                if (url.isOurs()) return false

                // остальные ссылки (почта, переходы на сторонние страницы) отдаём браузеру
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    .onFailure { toast(getString(R.string.no_browser)) }
                // Returning true stops the WebView from loading it, even when no app could open
                // the link.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.refresh.isRefreshing = false
                // The token's variable and event live only in one document, so each finished page
                // gets them again, the first one included when the token came before it.
                registerPushToken()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // ошибку показываем только для основной страницы
                if (request.isForMainFrame) showError(true)
            }
        }

        web.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // прошлый выбор, если он ещё ждёт, закрываем пустым
                fileCallback?.onReceiveValue(null)
                fileCallback = callback

                // If the camera is refused, the chooser still opens with the gallery only.
                whenCameraAllowed { openChooser(it) }
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // пускаем только камеру и микрофон и только для своего хоста
                val wanted = request.resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }
                if (wanted.isEmpty() || !request.origin.isOurs()) {
                    request.deny()
                    return
                }

                val wantsCamera = wanted.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                val wantsMic = wanted.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)

                // The camera is settled before the microphone, so at most one system dialog is on
                // screen at a time.
                whenCameraAllowed(wantsCamera) { camera ->
                    whenMicAllowed(wantsMic) { mic ->
                        val granted = mutableListOf<String>()
                        if (wantsCamera && camera) granted += PermissionRequest.RESOURCE_VIDEO_CAPTURE
                        if (wantsMic && mic) granted += PermissionRequest.RESOURCE_AUDIO_CAPTURE

                        // The page gets only the resources the user actually allowed. With camera
                        // allowed and microphone refused, only video capture is granted.
                        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())

                        // об отказе говорим один раз
                        if (wantsCamera && !camera && !cameraExplained) {
                            cameraExplained = true
                            toast(getString(R.string.no_camera_permission))
                        }
                        if (wantsMic && !mic && !micExplained) {
                            micExplained = true
                            toast(getString(R.string.no_mic_permission))
                        }
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // страница отменила запрос
                afterCameraAsk = null
                afterMicAsk = null
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.progress = newProgress
                // At 0 and 100 the bar is hidden, so it shows only while a load is under way.
                binding.progress.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }

        // загрузки отдаём системному менеджеру
        web.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            downloadFile(url, contentDisposition, mimetype)
        }
    }

    private fun setUpRefresh() {
        // свайп вниз перезагружает страницу
        binding.refresh.setOnRefreshListener { binding.web.reload() }

        // свайп срабатывает, только когда страница прокручена в самый верх
        binding.refresh.setOnChildScrollUpCallback { _, _ ->
            binding.web.scrollY > 0
        }
    }

    private fun setUpBackButton() {
        // "назад" сначала листает историю страницы, потом закрывает приложение
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.web.canGoBack()) binding.web.goBack() else finish()
            }
        })
    }

    // --- разрешения ---------------------------------------------------------------------

    private fun whenCameraAllowed(needed: Boolean = true, action: (Boolean) -> Unit) {
        // When the resource was not wanted the action still runs, with false, so the caller's
        // chain always continues.
        if (!needed) return action(false)
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return action(true)
        }
        // второй вопрос к системе, пока не ответили на первый, не спрашиваем
        if (afterCameraAsk != null) return action(false)
        afterCameraAsk = action
        askCamera.launch(Manifest.permission.CAMERA)
    }

    private fun whenMicAllowed(needed: Boolean = true, action: (Boolean) -> Unit) {
        if (!needed) return action(false)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return action(true)
        }
        if (afterMicAsk != null) return action(false)
        afterMicAsk = action
        askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    // адрес принадлежит нашему хосту или его поддомену
    private fun Uri?.isOurs(): Boolean {
        // A null Uri or one with no host, such as mailto:, is never ours.
        val host = this?.host ?: return false
        val appHost = getString(R.string.app_host)
        // The leading dot stops a host that merely ends in the same letters from matching. With
        // app_host "a.ru", "m.a.ru" matches but "ba.ru" does not.
        return host == appHost || host.endsWith(".$appHost")
    }

    // --- загрузка файлов ---------------------------------------------------------------

    private fun openChooser(withCamera: Boolean) {
        // выбор из галереи, камера добавляется отдельным пунктом
        val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        val chooser = Intent.createChooser(gallery, getString(R.string.pick_photo))
        if (withCamera) {
            cameraIntent()?.let { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
        }

        runCatching { pickFile.launch(chooser) }
            .onFailure {
                // выбирать нечем: отвечаем странице пустым
                fileCallback?.onReceiveValue(null)
                fileCallback = null
                toast(getString(R.string.no_picker))
            }
    }

    private fun cameraIntent(): Intent? {
        val dir = File(cacheDir, "shots").apply { mkdirs() }
        // The timestamp in the name keeps each snapshot in its own file.
        val file = File(dir, "task-${System.currentTimeMillis()}.jpg")

        val uri = runCatching {
            // The authority must match a FileProvider set up for this package. If getUriForFile
            // throws, the chooser simply offers no camera.
            FileProvider.getUriForFile(this, "$packageName.files", file)
        }.getOrNull() ?: return null

        cameraOutput = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The camera app can write the snapshot only through this grant.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    // --- скачивание --------------------------------------------------------------------

    private fun downloadFile(url: String, contentDisposition: String?, mimeType: String?) {
        val name = URLUtil.guessFileName(url, contentDisposition, mimeType)

        // The request refuses any address but http and https, such as a blob: or data: file the
        // page made, and enqueue can throw, for example when the system download manager is
        // turned off. The user then sees a failure toast.
        runCatching {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                // менеджеру загрузок нужны куки и юзер агент сессии
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                addRequestHeader("User-Agent", binding.web.settings.userAgentString)
                setMimeType(mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            }

            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast(getString(R.string.download_started))
        }.onFailure { toast(getString(R.string.download_failed)) }
    }

    // --- push --------------------------------------------------------------------------

    private fun askForNotifications() {
        // ниже 13 уведомления включены всегда, спрашивать не о чём
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun registerPushToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            // передаём токен странице и сообщаем ей об этом событием
            binding.web.evaluateJavascript(
                "window.lannotiaPushToken = ${JSONObject.quote(token)};" +
                    "document.dispatchEvent(new Event('lannotia:push-token'));",
                null
            )
        }
    }

    // --- вход в кабинет ----------------------------------------------------------------

    private fun startUrl(): String {
        val intent = intent ?: return baseUrl

        // ссылка открыта в приложении: идём прямо на неё
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data
                ?.takeIf { it.isOurs() && (it.scheme == "https" || it.scheme == "http") }
                ?.let { return it.toString() }
        }

        // "поделиться" ведёт на страницу новой задачи
        if (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // Only the new-task page is opened, and the shared content itself is not passed to it.
            return "https://${getString(R.string.app_host)}/lk/zadacha"
        }

        return baseUrl
    }

    // --- вспомогательное ---------------------------------------------------------------

    private fun showError(visible: Boolean) {
        binding.error.visibility = if (visible) View.VISIBLE else View.GONE
        // While the error is visible the refresh layout is hidden and its spinner stopped, so the
        // two never show at once.
        binding.refresh.visibility = if (visible) View.GONE else View.VISIBLE
        binding.refresh.isRefreshing = false
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
