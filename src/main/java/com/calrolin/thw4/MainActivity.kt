/*
 * Hosts the Flutter UI and answers its platform-channel calls for voice input, AMap location, app
 * backgrounding, APK installation and image processing. Each channel is registered once in
 * configureFlutterEngine. Method channels reply through a MethodChannel.Result, while event
 * channels push to sinks held in fields until Dart cancels. Voice input spans three callbacks:
 * startListening may park the Result and assistant name while microphone permission is requested,
 * onRequestPermissionsResult resumes it, and onActivityResult completes the Result and sends the
 * transcript over the event sink. Image work runs one task at a time on a background thread and
 * replies on the UI thread, and onDestroy stops that thread and the continuous location client.
 */
package com.calrolin.thw4

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.MapsInitializer
import com.calrolin.thw4.livecard.LiveCardPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Request codes keep the permission callback apart from the speech-recognizer activity
         * result; each overridden callback matches its own code exactly and ignores all others.
         */
        private const val REQUEST_CODE_AUDIO_PERMISSION = 1001
        private const val REQUEST_CODE_RECOGNIZE_SPEECH = 1002
        /**
         * Passed straight to Bitmap.compress, whose quality range is 0 to 100, so HEIC conversion
         * always encodes at the highest setting.
         */
        private const val HEIC_JPEG_QUALITY = 100
    }

    /**
     * Set while Dart listens on the transcript channel and null otherwise, so every transcript,
     * error or cancellation event is silently skipped when nobody listens.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the Result of the call that launched the recognizer; onActivityResult completes it
     * with null, and the recognized text travels separately over eventSink.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var methodChannel: MethodChannel? = null
    /**
     * Used only for continuous location; one-shot requests build their own client.
     * startContinuousLocation replaces it and stopContinuousLocation destroys it.
     */
    private var locationClient: AMapLocationClient? = null
    /**
     * Assigned in the stream's onListen before the continuous client starts, so the first fix
     * already has a sink to reach.
     */
    private var locationEventSink: EventChannel.EventSink? = null

    // 权限缓存（用于权限回调后重新执行）
    private var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Saved together with pendingPermissionResult so the retried call after a grant builds the
     * same recognizer prompt.
     */
    private var pendingAssistantName: String? = null

    // 异步图像处理单线程队列，串行执行 bitmap 相关任务。
    private val imageFormatExecutor = Executors.newSingleThreadExecutor()

    /**
     * Privacy consent is registered with both the maps initializer and the location client before
     * super.onCreate, which attaches the engine and runs configureFlutterEngine, so the flags are
     * set before any location channel can create a client.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 高德 SDK 隐私合规声明，需在使用地图/定位前调用
        MapsInitializer.updatePrivacyShow(applicationContext, true, true)
        MapsInitializer.updatePrivacyAgree(applicationContext, true)
        AMapLocationClient.updatePrivacyShow(applicationContext, true, true)
        AMapLocationClient.updatePrivacyAgree(applicationContext, true)
        super.onCreate(savedInstanceState)
    }

    /**
     * All channel names must match the Dart side exactly. Registering a handler under a name that
     * is already taken replaces the earlier handler on this engine.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 语音识别 MethodChannel（方法通道：发起识别 + 查询可用性）
        methodChannel = MethodChannel(flutterEngine.dartExecutor, "com.calrolin.thw4/voice_input")
        // "stopListening" replies with an empty string at once. The recognizer runs as a separate
        // activity and finishes on its own through onActivityResult.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "isAvailable" -> result.success(isSpeechRecognizeAvailable())
                "startListening" -> startListening(call, result)
                "stopListening" -> result.success("")
                else -> result.notImplemented()
            }
        }

        // 语音识别结果 EventChannel（流通道：接收结果回调）
        EventChannel(flutterEngine.dartExecutor, "com.calrolin.thw4/voice_input_transcript")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, events: EventChannel.EventSink) {
                    // Only the latest listener's sink is kept; a new onListen replaces the
                    // previous one.
                    eventSink = events
                }

                override fun onCancel(args: Any?) {
                    eventSink = null
                }
            })

        // 高德地图定位 Channel（方法通道 + 事件通道）
        setupAmapLocation(flutterEngine)

        // 实时卡片插件
        flutterEngine.plugins.add(LiveCardPlugin())

        // 应用退到后台
        MethodChannel(flutterEngine.dartExecutor, "thw/app_background")
            .setMethodCallHandler { call, result ->
                if (call.method == "moveTaskToBack") {
                    // Passing true sends the whole task to the background without finishing the
                    // activity, so the engine and its channels stay alive.
                    moveTaskToBack(true)
                    // The reply is sent after the task has been moved.
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }

        // APK 安装 Channel
        setupApkInstaller(flutterEngine)

        // 图像处理（尺寸探测、水印合成、RGBA → JPEG、HEIC → JPEG、相册 URI 复制）
        setupImageFormatChannel(flutterEngine)
    }

    /**
     * Reacts only to the microphone request code. With no parked Result, for example on a repeated
     * callback, it returns without doing anything.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_AUDIO_PERMISSION) {
            val result = pendingPermissionResult ?: return
            // Cleared before the retry so that startListening can park the Result again if the
            // permission is still missing.
            pendingPermissionResult = null
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予：重新执行 startListening
                startListening(pendingAssistantName, result)
                pendingAssistantName = null
            } else {
                eventSink?.error("PERMISSION", "麦克风权限未授权", null)
                // On denial the channel call still succeeds with null. The reason reaches Dart
                // only as a PERMISSION error on the transcript event channel.
                result.success(null)
            }
        }
    }

    private fun startListening(call: MethodCall, result: MethodChannel.Result) {
        // Reads the optional "assistantName" argument; an absent or null value falls through to
        // the generic prompt.
        startListening(call.argument<String?>("assistantName"), result)
    }

    /**
     * Either requests the permission and returns with the Result parked for
     * onRequestPermissionsResult, or vibrates and launches the system recognizer activity, which
     * answers later in onActivityResult.
     */
    private fun startListening(assistantName: String?, result: MethodChannel.Result) {
        // 检查麦克风权限：未授权时直接申请，而非抛错
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // 缓存请求并申请权限
            pendingPermissionResult = result
            pendingAssistantName = assistantName
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_CODE_AUDIO_PERMISSION,
            )
            // Returns without replying; onRequestPermissionsResult completes the Result later.
            return
        }

        // 权限已授予：触觉反馈 + 发起语音识别
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // A 50 ms one-shot pulse at the device's default amplitude signals that listening is
        // starting.
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))

        pendingResult = result

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Recognition language is fixed to zh-CN whatever the device locale, and free-form
            // modelling suits open questions rather than short commands.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PROMPT, voicePrompt(assistantName))
        }

        // If launching throws, for instance when no activity handles the intent, the call still
        // succeeds with null. The reason goes out as an UNAVAILABLE event, and the parked Result
        // is dropped.
        try {
            startActivityForResult(intent, REQUEST_CODE_RECOGNIZE_SPEECH)
        } catch (e: Exception) {
            eventSink?.error("UNAVAILABLE", "语音输入不可用: ${e.message}", null)
            result.success(null)
            pendingResult = null
        }
    }

    /**
     * The name is trimmed first, so a null, empty or whitespace-only name gets the generic prompt
     * and any other name is inserted into the personalised one.
     */
    private fun voicePrompt(assistantName: String?): String {
        val name = assistantName?.trim()
        return if (name.isNullOrEmpty()) {
            "说出你想问的问题..."
        } else {
            "说出你想问${name}的问题..."
        }
    }

    /**
     * Available means some installed activity resolves the recognize-speech intent. If the lookup
     * itself throws, the method reports true and leaves a failed launch to the catch in
     * startListening.
     */
    private fun isSpeechRecognizeAvailable(): Boolean {
        return try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.resolveActivity(packageManager) != null
        } catch (_: Exception) {
            true
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The super call comes first, so the result is also forwarded to the embedding's own
        // activity-result handling.
        super.onActivityResult(requestCode, resultCode, data)

        // The parked Result is completed with null before the outcome is inspected, whatever that
        // outcome is. Text or a failure reason reaches Dart only through eventSink.
        if (requestCode == REQUEST_CODE_RECOGNIZE_SPEECH) {
            pendingResult?.success(null)
            pendingResult = null

            if (resultCode == RESULT_OK && data != null) {
                val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // Only the top-ranked match is used. A missing list, an empty list or an empty
                // first entry all become "" and produce an EMPTY error event.
                val text = matches?.firstOrNull() ?: ""
                if (text.isNotEmpty()) {
                    eventSink?.success(mapOf("text" to text, "isFinal" to true))
                } else {
                    eventSink?.error("EMPTY", "未识别到语音内容", null)
                }
            } else {
                // Any result code other than RESULT_OK, or RESULT_OK without data, is reported as
                // CANCELLED.
                eventSink?.error("CANCELLED", "语音输入已取消", null)
            }
        }
    }

    // ======================== 高德地图定位 ========================

    /// 单次定位（方法通道：getLocation）
    private fun getAmapLocation(result: MethodChannel.Result) {
        // Each call builds its own client, independent of locationClient. The listener destroys
        // that client before replying in both branches, so no reference to it outlives the
        // request.
        try {
            val client = AMapLocationClient(applicationContext)
            val option = AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                isNeedAddress = true
                isOnceLocation = true  // 单次定位
                isWifiScan = true
                // Network timeout in milliseconds for the location request; the cache flag below
                // lets a cached fix answer it.
                httpTimeOut = 10000L  // 10 秒超时
                isLocationCacheEnable = true
            }

            client.setLocationOption(option)
            client.setLocationListener(AMapLocationListener { location ->
                if (location != null && location.errorCode == 0) {
                    // Missing address parts become empty strings, so the map sent to Dart holds no
                    // null strings.
                    val map = mapOf(
                        "latitude" to location.latitude,
                        "longitude" to location.longitude,
                        "accuracy" to location.accuracy,
                        "address" to (location.address ?: ""),
                        "province" to (location.province ?: ""),
                        "city" to (location.city ?: ""),
                        "district" to (location.district ?: ""),
                        "street" to (location.street ?: ""),
                        "adCode" to (location.adCode ?: "")
                    )
                    client.onDestroy()
                    result.success(map)
                } else {
                    val errorInfo = location?.errorInfo ?: "定位失败"
                    client.onDestroy()
                    result.error("LOCATION_FAILED", errorInfo, null)
                }
            })
            client.startLocation()
        } catch (e: Exception) {
            // Catches only exceptions thrown while creating, configuring or starting the client.
            // Failures found later arrive through the listener instead.
            result.error("EXCEPTION", e.message, null)
        }
    }

    /// 定位通道注册（方法通道：单次定位；事件通道：持续定位）
    private fun setupAmapLocation(flutterEngine: FlutterEngine) {
        // 方法通道（单次定位）
        MethodChannel(flutterEngine.dartExecutor, "com.calrolin.thw4/amap_location")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getLocation" -> getAmapLocation(result)
                    else -> result.notImplemented()
                }
            }

        // 事件通道（持续定位）
        EventChannel(flutterEngine.dartExecutor, "com.calrolin.thw4/amap_location_stream")
            .setStreamHandler(object : EventChannel.StreamHandler {
                // Every new listen restarts continuous location with a fresh client and routes its
                // fixes to this sink.
                override fun onListen(args: Any?, events: EventChannel.EventSink) {
                    locationEventSink = events
                    startContinuousLocation()
                }

                override fun onCancel(args: Any?) {
                    // Cancelling destroys the client, so no further fixes are produced for the
                    // stream.
                    stopContinuousLocation()
                }
            })
    }

    private fun startContinuousLocation() {
        try {
            // Any previous client is destroyed before the new one is created, so at most one
            // continuous client is held at a time.
            locationClient?.onDestroy()
            locationClient = AMapLocationClient(applicationContext)

            val option = AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                isNeedAddress = true
                isOnceLocation = false  // 持续定位
                isWifiScan = true
                // Continuous mode requests a fix every 3000 ms; the timeout and cache settings
                // match the one-shot request.
                interval = 3000L  // 3 秒更新一次
                httpTimeOut = 10000L
                isLocationCacheEnable = true
            }

            locationClient?.setLocationOption(option)
            locationClient?.setLocationListener(AMapLocationListener { location ->
                if (location != null && location.errorCode == 0) {
                    val map = mapOf(
                        "latitude" to location.latitude,
                        "longitude" to location.longitude,
                        "accuracy" to location.accuracy,
                        "address" to (location.address ?: ""),
                        "province" to (location.province ?: ""),
                        "city" to (location.city ?: ""),
                        "district" to (location.district ?: ""),
                        "street" to (location.street ?: ""),
                        "adCode" to (location.adCode ?: "")
                    )
                    locationEventSink?.success(map)
                }
            })
            locationClient?.startLocation()
        } catch (e: Exception) {
            // Only setup exceptions become stream errors; per-fix failures never do.
            locationEventSink?.error("EXCEPTION", e.message, null)
        }
    }

    /**
     * Does nothing when no client exists, which is why it can be called both from onCancel and
     * from onDestroy.
     */
    private fun stopContinuousLocation() {
        locationClient?.onDestroy()
        locationClient = null
    }

    // ======================== APK 安装 ========================

    private fun setupApkInstaller(flutterEngine: FlutterEngine) {
        // Install, permission query and settings navigation share one channel; unknown method
        // names get notImplemented.
        MethodChannel(flutterEngine.dartExecutor, "com.calrolin.thw4/install_apk")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "install" -> installApk(call.argument<String>("path"), result)
                    "canRequestInstallPermission" -> result.success(canRequestInstallPermission())
                    "openUnknownAppSourceSetting" -> {
                        openUnknownAppSourceSetting()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Reports whether the user currently lets this app request package installs, which is the
     * unknown-sources setting for this package.
     */
    private fun canRequestInstallPermission(): Boolean =
        packageManager.canRequestPackageInstalls()

    /**
     * Tries the per-app unknown-sources screen first and falls back to the app details screen.
     * Failures of both are swallowed, so the channel call reports success either way.
     */
    private fun openUnknownAppSourceSetting() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                )
            )
            // Returning here skips the fallback once the first screen has opened.
            return
        } catch (_: Exception) {
        }
        try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                )
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Checks run in a fixed order: empty path, then install permission, then file existence. Each
     * failure has its own error code and stops before any intent is built.
     */
    private fun installApk(path: String?, result: MethodChannel.Result) {
        if (path.isNullOrEmpty()) {
            result.error("INVALID_PATH", "APK 路径为空", null)
            return
        }
        if (!canRequestInstallPermission()) {
            result.error("INSTALL_PERMISSION_DENIED", "需要允许安装未知应用", null)
            return
        }
        val apk = File(path)
        if (!apk.exists()) {
            result.error("FILE_NOT_FOUND", "APK 文件不存在: $path", null)
            return
        }
        try {
            // The authority "<packageName>.fileprovider" must match a FileProvider declared for
            // this app, and the APK must lie under one of its configured paths. Otherwise
            // getUriForFile throws, and the general catch reports INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                apk,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK starts it in
                // its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            // Success means only that the installer was launched, not that installation finished.
            result.success(null)
        } catch (e: ActivityNotFoundException) {
            // Caught before the general Exception so that a missing installer gets its own
            // NO_INSTALLER code.
            result.error("NO_INSTALLER", "未找到系统安装器", null)
        } catch (e: Exception) {
            result.error("INSTALL_FAILED", e.message, null)
        }
    }

    // ======================== 图像格式转换（RGBA → JPEG / HEIC → JPEG） ========================

    private fun setupImageFormatChannel(flutterEngine: FlutterEngine) {
        // Every route here either answers on the calling thread or validates its arguments there
        // and hands the work to imageFormatExecutor.
        MethodChannel(flutterEngine.dartExecutor, "com.calrolin.thw4/image_format")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getEmuiVersion" -> result.success(getEmuiVersion())
                    "getHarmonyOsVersion" -> result.success(getHarmonyOsVersion())
                    "probeImageDimensions" -> probeImageDimensions(call, result)
                    "encodeRawRgbaToJpeg" -> encodeRawRgbaToJpeg(call, result)
                    "composeWatermark" -> composeWatermark(call, result)
                    "convertToJpeg" -> {
                        val sourcePath = call.argument<String>("sourcePath")
                        val destPath = call.argument<String>("destPath")
                        convertToJpeg(sourcePath, destPath, result)
                    }

                    "copyContentUriToFile" -> copyContentUriToFile(call, result)
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * 读取鸿蒙系统版本；非鸿蒙设备返回 null。
     * 依次读取平台版本属性，最后从 ro.huawei.build.display.id 中解析版本号。
     */
    private fun getHarmonyOsVersion(): String? {
        // A non-empty ohos device-type property, or the brand check reporting "Harmony", marks the
        // device as HarmonyOS. Otherwise the method returns null without reading any version
        // property.
        val devicetype = readSystemProperty("ro.build.ohos.devicetype")
        val isOhos = (!devicetype.isNullOrEmpty()) || isHarmonyOsBrand()
        if (!isOhos) return null
        // Version properties are tried in this order, and the first non-empty value wins.
        readSystemProperty("hw_sc.build.platform.version")?.let { return it }
        readSystemProperty("ro.build.version.harmony")?.let { return it }
        val displayId = readSystemProperty("ro.huawei.build.display.id") ?: return null
        // The display-id fallback takes the first number with two to four dot-separated parts that
        // follows whitespace and is directly followed by "("; for example "X 4.0.0(" yields
        // "4.0.0". No match yields null.
        return Regex("\\s(\\d+(?:\\.\\d+){1,3})(?:\\()").find(displayId)?.groupValues?.getOrNull(1)
    }

    /**
     * 华为设备读取 ro.build.version.emui。
     * 若为鸿蒙系统，返回 null；与 getHarmonyOsVersion 的鸿蒙探测互斥。
     */
    private fun getEmuiVersion(): String? {
        // The manufacturer is compared case-insensitively, and any manufacturer other than HUAWEI
        // returns null at once.
        if (!Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) return null
        val hasOhosDevicetype = !readSystemProperty("ro.build.ohos.devicetype").isNullOrEmpty()
        // Uses the same HarmonyOS signals as getHarmonyOsVersion plus a non-empty harmony version
        // property. Whenever that method returns a value this one returns null, so the two never
        // both report a version.
        if (hasOhosDevicetype || isHarmonyOsBrand()) return null
        if (!readSystemProperty("ro.build.version.harmony").isNullOrEmpty()) return null
        return readSystemProperty("ro.build.version.emui")
    }

    /** 反射调用 com.huawei.system.BuildEx.getOsBrand() 判断是否为 "Harmony"，读取失败返回 false。 */
    private fun isHarmonyOsBrand(): Boolean {
        // Any reflection failure, such as a missing class or method or an invocation error, gives
        // false, as does a null or differently named brand.
        return try {
            val buildEx = Class.forName("com.huawei.system.BuildEx")
            val method = buildEx.getMethod("getOsBrand")
            val value = method.invoke(null)
            "Harmony".equals(value?.toString(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 反射读取 SystemProperties；属性为空或读取失败返回 null，不抛异常。
     */
    private fun readSystemProperty(key: String): String? {
        return try {
            // Calls SystemProperties.get(String) through reflection. A result that is not a
            // String, or is blank after trimming, becomes null.
            val sp = Class.forName("android.os.SystemProperties")
                .getDeclaredMethod("get", String::class.java)
            (sp.invoke(null, key) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 原生端水印合成：源照片 → EXIF 方向校正 → 像素上限缩放 → 按目标比例裁剪 → 叠加水印 PNG 层
     * → 按 quarterTurns 旋转 → JPEG 编码。
     */
    private fun composeWatermark(call: MethodCall, result: MethodChannel.Result) {
        // Arguments are validated on the calling thread. The decode, compose and encode work then
        // runs on imageFormatExecutor, and both success and error replies go back on the UI
        // thread.
        val sourcePath = call.argument<String>("sourcePath")
        val overlayPng = call.argument<ByteArray>("overlayPng")
        val destPath = call.argument<String>("destPath")
        // The ratio is width divided by height and defaults to 3/4 when absent; zero or negative
        // values are rejected below.
        val targetAspectRatio = call.argument<Number>("targetAspectRatio")?.toDouble() ?: (3.0 / 4.0)
        val quarterTurns = call.argument<Int>("quarterTurns") ?: 0
        // Quality is clamped into 1 to 100, so 0 becomes 1 and 150 becomes 100.
        val quality = (call.argument<Int>("quality") ?: 92).coerceIn(1, 100)
        // The pixel cap defaults to 12,000,000 and is raised to at least 1.
        val maxOutputPixels = (call.argument<Number>("maxOutputPixels")?.toInt() ?: 12_000_000).coerceAtLeast(1)

        if (sourcePath.isNullOrEmpty() || overlayPng == null || overlayPng.isEmpty() ||
            destPath.isNullOrEmpty() || targetAspectRatio <= 0.0
        ) {
            result.error("INVALID_ARGS", "原片、水印层或合成参数不合法", null)
            return
        }

        // The overlay is copied before the task is queued, so the background thread works on its
        // own array.
        val overlayBytes = overlayPng.copyOf()
        imageFormatExecutor.execute {
            // Collects every intermediate bitmap so the finally block can recycle whatever is
            // still alive on any exit path. keep compares by identity, so a step that returns its
            // input is not listed twice.
            val ownedBitmaps = mutableListOf<Bitmap>()
            fun keep(bitmap: Bitmap): Bitmap {
                if (ownedBitmaps.none { it === bitmap }) ownedBitmaps += bitmap
                return bitmap
            }
            try {
                val sourceFile = File(sourcePath)
                if (!sourceFile.exists()) throw IllegalStateException("源文件不存在: $sourcePath")

                val decodeOptions = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inMutable = true
                }
                val decoded = requireNotNull(BitmapFactory.decodeFile(sourcePath, decodeOptions)) {
                    "无法解码源照片: $sourcePath"
                }
                val source = keep(decoded)
                val oriented = keep(applyExifOrientation(source, sourcePath))
                // Each step may return its input unchanged. The previous bitmap is recycled only
                // when a new one was produced, which keeps the bitmap still in use alive.
                if (oriented !== source) source.recycle()
                val scaled = keep(limitBitmapPixels(oriented, maxOutputPixels))
                if (scaled !== oriented) oriented.recycle()
                // Capture size is taken after orientation and scaling but before cropping. For
                // example, 4000x3000 under a 12,000,000 cap stays 4000x3000, a 3/4 target then
                // crops it to 2250x3000, and captureWidth still reports 4000.
                val captureWidth = scaled.width
                val captureHeight = scaled.height
                val cropped = keep(cropToAspect(scaled, targetAspectRatio))
                if (cropped !== scaled) scaled.recycle()

                val overlayOptions = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val overlayDecoded = requireNotNull(
                    BitmapFactory.decodeByteArray(overlayBytes, 0, overlayBytes.size, overlayOptions),
                ) { "无法解码水印覆盖层" }
                val overlay = keep(overlayDecoded)
                // Drawing needs a mutable bitmap. A cropped subset may be immutable, in which case
                // a mutable ARGB copy becomes the canvas target and the cropped pixels are drawn
                // into it first.
                val composite = keep(
                    if (cropped.isMutable) cropped else requireNotNull(
                        cropped.copy(Bitmap.Config.ARGB_8888, true),
                    ) { "无法创建可编辑成片" },
                )
                val canvas = Canvas(composite)
                if (composite !== cropped) {
                    canvas.drawBitmap(cropped, 0f, 0f, null)
                }
                // The overlay is scaled separately on each axis to cover the whole composite, so
                // an overlay with a different aspect ratio is stretched. save and restore keep
                // that scale from affecting later drawing.
                canvas.save()
                val scaleX = composite.width.toFloat() / overlay.width.toFloat()
                val scaleY = composite.height.toFloat() / overlay.height.toFloat()
                canvas.scale(scaleX, scaleY)
                // Filtering smooths the overlay while it is scaled.
                canvas.drawBitmap(overlay, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                canvas.restore()
                if (composite !== cropped) cropped.recycle()

                // Rotation happens after compositing, so the overlay turns together with the
                // photo.
                val output = keep(rotateBitmap(composite, quarterTurns))
                if (output !== composite) composite.recycle()
                val destFile = File(destPath)
                destFile.parentFile?.mkdirs()
                // Both the compress result and a non-empty file on disk are required before
                // success is reported.
                val written = destFile.outputStream().use { stream ->
                    output.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                }
                if (!written || !destFile.exists() || destFile.length() == 0L) {
                    throw IllegalStateException("JPEG 编码失败: $destPath")
                }
                // The thumbnail comes from the final rotated bitmap, with its longest side at most
                // 400 px.
                val thumbnailBytes = createJpegThumbnail(output, maxDimension = 400, quality = 80)
                runOnUiThread {
                    result.success(
                        mapOf(
                            "path" to destPath,
                            "thumbnail" to thumbnailBytes,
                            "captureWidth" to captureWidth,
                            "captureHeight" to captureHeight,
                        ),
                    )
                }
            } catch (error: Exception) {
                runOnUiThread {
                    result.error("WATERMARK_COMPOSE_FAILED", error.message ?: "原生水印合成失败", null)
                }
            } finally {
                // Recycles in reverse order of acquisition and skips bitmaps that are already
                // recycled.
                ownedBitmaps.asReversed().forEach { bitmap ->
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            }
        }
    }

    /** RGBA(R,G,B,A) 8888 → Bitmap(ARGB_8888) → JPEG。 */
    private fun encodeRawRgbaToJpeg(call: MethodCall, result: MethodChannel.Result) {
        // Expects tightly packed pixels of 4 bytes each, in R, G, B, A order, row by row.
        val rgba = call.argument<ByteArray>("rgbaBytes")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val destPath = call.argument<String>("destPath")
        val quarterTurns = call.argument<Int>("quarterTurns") ?: 0
        val quality = (call.argument<Int>("quality") ?: 92).coerceIn(1, 100)

        if (rgba == null || width == null || height == null
            || width <= 0
            || height <= 0
            || destPath.isNullOrEmpty()
        ) {
            result.error("INVALID_ARGS", "RGBA、尺寸或目标路径不合法", null)
            return
        }

        // The product is computed as a Long so large dimensions cannot overflow Int; for example,
        // 1920x1080 needs 8,294,400 bytes.
        val expectedSize = width.toLong() * height * 4L
        if (rgba.size.toLong() != expectedSize) {
            result.error("INVALID_ARGS", "RGBA 字节数不匹配: expected=$expectedSize actual=${rgba.size}", null)
            return
        }

        // The pixel bytes are copied before the task is queued.
        val rgbaCopy = rgba.copyOf()
        imageFormatExecutor.execute {
            var rawBitmap: Bitmap? = null
            var outputBitmap: Bitmap? = null
            try {
                val rawBmp = createBitmapFromRgba(rgbaCopy, width, height)
                rawBitmap = rawBmp
                // Any multiple of 4 skips rotation. Other values rotate by quarterTurns*90
                // degrees, so 1 gives 90 and -1 gives -90.
                val bmp = if (quarterTurns % 4 == 0) {
                    rawBmp
                } else {
                    val rotateMatrix = Matrix().apply {
                        postRotate((quarterTurns * 90).toFloat())
                    }
                    // With a rotation matrix, createBitmap sizes the result from the rotated
                    // bounds, so a 90 or 270 degree turn swaps width and height.
                    Bitmap.createBitmap(rawBmp, 0, 0, width, height, rotateMatrix, true)
                }
                outputBitmap = bmp

                val destFile = File(destPath)
                destFile.parentFile?.mkdirs()
                destFile.outputStream().use { fos ->
                    if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                        throw IllegalStateException("JPEG 编码失败: $destPath")
                    }
                }
                if (!destFile.exists() || destFile.length() == 0L) {
                    throw IllegalStateException("JPEG 编码失败: $destPath")
                }

                val thumbBytes = createJpegThumbnail(bmp, maxDimension = 400, quality = 80)
                runOnUiThread {
                    result.success(mapOf("path" to destPath, "thumbnail" to thumbBytes))
                }
            } catch (e: Exception) {
                runOnUiThread {
                    result.error("ENCODE_FAILED", e.message ?: "RGBA 转 JPEG 失败", null)
                }
            } finally {
                // The rotated bitmap is recycled only when it is a different object from the raw
                // one, so the raw bitmap is not recycled twice.
                if (outputBitmap != null && outputBitmap !== rawBitmap) outputBitmap.recycle()
                rawBitmap?.recycle()
            }
        }
    }

    /**
     * 仅探测原片宽高（不分配大 Bitmap、不做裁剪缩放）。
     * 先按 EXIF Orientation 校正宽高再返回给 Dart 侧。
     */
    private fun probeImageDimensions(call: MethodCall, result: MethodChannel.Result) {
        val sourcePath = call.argument<String>("sourcePath")
        if (sourcePath.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "sourcePath 不能为空", null)
            return
        }
        // Only headers and EXIF are read, but the work still runs on the shared executor, so it
        // waits behind any queued encode.
        imageFormatExecutor.execute {
            try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in. An
                // unreadable file leaves them non-positive, which the check below turns into an
                // error.
                BitmapFactory.decodeFile(sourcePath, bounds)
                val rawWidth = bounds.outWidth
                val rawHeight = bounds.outHeight
                if (rawWidth <= 0 || rawHeight <= 0) {
                    throw IllegalStateException("无法读取原片尺寸: $sourcePath")
                }
                // EXIF 方向 5-8 表示 90/270 旋转，宽高需互换，否则 Dart 侧会按错误横竖判定。
                val orientation = try {
                    ExifInterface(sourcePath)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                } catch (_: Exception) {
                    ExifInterface.ORIENTATION_NORMAL
                }
                // For example, a 4000x3000 file with orientation 6 is reported as 3000x4000.
                // Unreadable EXIF counts as normal and keeps the raw order.
                val rotated = orientation in 5..8
                val width = if (rotated) rawHeight else rawWidth
                val height = if (rotated) rawWidth else rawHeight
                runOnUiThread {
                    result.success(mapOf("width" to width, "height" to height))
                }
            } catch (e: Exception) {
                runOnUiThread {
                    result.error("PROBE_IMAGE_FAILED", e.message ?: "原片尺寸探测失败", null)
                }
            }
        }
    }

    /**
     * HEIC → JPEG：用 ImageDecoder 解码 HEIC 像素后重新编码为 JPEG（需 Android 9 及以上）。
     */
    private fun convertToJpeg(sourcePath: String?, destPath: String?, result: MethodChannel.Result) {
        // Both paths are checked on the calling thread, before the SDK check and before anything
        // is queued.
        if (sourcePath.isNullOrEmpty() || destPath.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "sourcePath/destPath 不能为空", null)
            return
        }

        // ImageDecoder exists only from Android 9 (API 28), so older systems are rejected without
        // queuing work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result.error("UNSUPPORTED_SDK", "Android 9 以下系统不支持 HEIC 转码", null)
            return
        }

        imageFormatExecutor.execute {
            try {
                val src = File(sourcePath)
                if (!src.exists()) {
                    throw IllegalStateException("源文件不存在: $sourcePath")
                }

                val destFile = File(destPath)
                destFile.parentFile?.mkdirs()

                // decodeHeic uses ImageDecoder, so any format that ImageDecoder supports converts,
                // not only HEIC.
                val bitmap = decodeHeic(src)
                // The also block recycles the bitmap after the stream has closed, and only when
                // compressing did not throw.
                val compressed = destFile.outputStream().use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, HEIC_JPEG_QUALITY, fos)
                }.also { bitmap.recycle() }
                if (!compressed) {
                    throw IllegalStateException("JPEG 编码失败: $destPath")
                }

                runOnUiThread {
                    // Replies with destPath exactly as the caller passed it.
                    result.success(destPath)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    result.error("CONVERT_FAILED", e.message ?: "HEIC 转 JPEG 失败", null)
                }
            }
        }
    }

    /**
     * content:// URI → 本地文件：在后台线程把 URI 内容复制到 destPath，返回其绝对路径。
     */
    private fun copyContentUriToFile(call: MethodCall, result: MethodChannel.Result) {
        val uriString = call.argument<String>("uri")
        val destPath = call.argument<String>("destPath")
        // Both arguments are checked on the calling thread before the URI is parsed.
        if (uriString.isNullOrEmpty() || destPath.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "uri 和 destPath 不能为空", null)
            return
        }
        val uri = Uri.parse(uriString)
        // Only the content scheme is accepted; file URIs and plain paths are rejected before any
        // work is queued.
        if (uri.scheme != "content") {
            result.error("INVALID_URI", "仅支持 content:// URI: $uriString", null)
            return
        }

        imageFormatExecutor.execute {
            val destFile = File(destPath)
            try {
                destFile.parentFile?.mkdirs()
                // openInputStream can return null for a provider that yields no stream, and that
                // case is turned into an error here.
                val input = contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("无法打开相册 URI")
                input.use { stream ->
                    destFile.outputStream().use { stream.copyTo(it) }
                }
                // A copy that leaves no file or a zero-length file counts as a failure.
                if (!destFile.exists() || destFile.length() == 0L) {
                    throw IllegalStateException("相册 URI 复制结果为空")
                }
                // The absolute path is returned, which differs from destPath when that string was
                // relative.
                val path = destFile.absolutePath
                runOnUiThread {
                    result.success(path)
                }
            } catch (e: Exception) {
                // 失败时清理残缺文件，避免下次把半成品当 HEIC 转码
                destFile.delete()
                runOnUiThread {
                    result.error("CONTENT_URI_COPY_FAILED", "华为相册资源复制失败: ${e.message}", null)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeHeic(file: File): Bitmap {
        // Called only from convertToJpeg, after its SDK check has ruled out anything below Android
        // 9.
        val source = ImageDecoder.createSource(file)
        return ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false  // JPEG 编码只读，无需可变
        }
    }

    /**
     * Missing or unreadable EXIF counts as normal and returns the input object itself. Every
     * mapped orientation returns a new bitmap, which is why callers compare results by identity.
     */
    private fun applyExifOrientation(source: Bitmap, sourcePath: String): Bitmap {
        val orientation = try {
            ExifInterface(sourcePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse below
            // uses 270 degrees and the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        // The full source area is transformed with filtering, and a rotation of 90 or 270 swaps
        // the output's width and height.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun rotateBitmap(source: Bitmap, quarterTurns: Int): Bitmap {
        // Normalises any integer into 0..3; for example, -1 becomes 3 (270 degrees) and 5 becomes
        // 1.
        val turns = ((quarterTurns % 4) + 4) % 4
        if (turns == 0) return source
        val matrix = Matrix().apply { postRotate((turns * 90).toFloat()) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun cropToAspect(source: Bitmap, targetAspectRatio: Double): Bitmap {
        val sourceAspectRatio = source.width.toDouble() / source.height.toDouble()
        // Ratios within 0.001 of the target are treated as equal, and the input object itself is
        // returned.
        if (kotlin.math.abs(sourceAspectRatio - targetAspectRatio) <= 0.001) return source
        // A source that is too wide keeps its full height and loses equal strips on the left and
        // right. A source that is too tall keeps its full width; for example, 3000x4000 with
        // target 1.0 keeps 3000 rows starting at row 500.
        if (sourceAspectRatio > targetAspectRatio) {
            // The kept size is clamped into 1..side, so extreme ratios still give a valid,
            // non-empty crop.
            val keepWidth = (source.height * targetAspectRatio).toInt().coerceIn(1, source.width)
            return Bitmap.createBitmap(source, (source.width - keepWidth) / 2, 0, keepWidth, source.height)
        }
        val keepHeight = (source.width / targetAspectRatio).toInt().coerceIn(1, source.height)
        return Bitmap.createBitmap(source, 0, (source.height - keepHeight) / 2, source.width, keepHeight)
    }

    private fun limitBitmapPixels(source: Bitmap, maxOutputPixels: Int): Bitmap {
        val sourcePixels = source.width.toLong() * source.height.toLong()
        if (sourcePixels <= maxOutputPixels) return source
        // Both sides are scaled by the square root of the pixel ratio, so the aspect ratio is kept
        // and the area lands close to the cap. For example, 8000x6000 under a 12,000,000 cap
        // scales by 0.5 to 4000x3000.
        val scale = kotlin.math.sqrt(maxOutputPixels.toDouble() / sourcePixels.toDouble())
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    /** Bitmap → JPEG 字节（缩放到 maxDimension 内，用于缩略图/异步预览图）。 */
    private fun createJpegThumbnail(source: Bitmap, maxDimension: Int, quality: Int): ByteArray {
        // The scale is capped at 1, so thumbnails never upscale. For example, 4000x3000 with a
        // limit of 400 scales by 0.1 to 400x300, and each side stays at least 1.
        val scale = minOf(1.0, maxDimension.toDouble() / maxOf(source.width, source.height).toDouble())
        val thumbWidth = maxOf(1, (source.width * scale).toInt())
        val thumbHeight = maxOf(1, (source.height * scale).toInt())
        // When no resizing is needed the source itself is encoded, and the finally block then
        // leaves it alone.
        val thumb = if (thumbWidth == source.width && thumbHeight == source.height) {
            source
        } else {
            Bitmap.createScaledBitmap(source, thumbWidth, thumbHeight, true)
        }
        try {
            ByteArrayOutputStream().use { baos ->
                if (!thumb.compress(Bitmap.CompressFormat.JPEG, quality, baos)) {
                    throw IllegalStateException("缩略图 JPEG 编码失败")
                }
                return baos.toByteArray()
            }
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap stays alive for its own
            // cleanup.
            if (thumb !== source) thumb.recycle()
        }
    }

    /** RGBA(R,G,B,A) → Bitmap(ARGB_8888)。 */
    private fun createBitmapFromRgba(rgba: ByteArray, width: Int, height: Int): Bitmap {
        // Each RGBA quad is repacked into one ARGB int. Masking with 0xFF undoes Kotlin's signed
        // bytes, so byte -1 becomes 255. For example, R=0x10, G=0x20, B=0x30, A=0xFF gives
        // 0xFF102030.
        val pixels = IntArray(width * height)
        var src = 0
        for (i in pixels.indices) {
            val r = rgba[src++].toInt() and 0xFF
            val g = rgba[src++].toInt() and 0xFF
            val b = rgba[src++].toInt() and 0xFF
            val a = rgba[src++].toInt() and 0xFF
            pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        // Alpha is taken as given, so the caller's pixels must match what ARGB_8888 expects.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    override fun onDestroy() {
        // shutdown stops new image tasks from being accepted while queued ones still run to
        // completion. Continuous location is then stopped before super.onDestroy.
        imageFormatExecutor.shutdown()
        stopContinuousLocation()
        super.onDestroy()
    }
}
