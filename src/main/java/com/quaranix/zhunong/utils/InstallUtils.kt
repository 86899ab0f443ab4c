/*
 * Downloads an APK from httpUrl into a file named after saveName and reports through
 * DownloadCallBack; every callback except onStart is posted to the main looper. installAPK then
 * hands a downloaded file's path to the system installer. A caller runs downloadAPK, waits for
 * onComplete(path), and passes that path to installAPK with an Activity.
 */
package com.quaranix.zhunong.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 下载新版本APK并打开系统安装界面，回调都在主线程
 */
class InstallUtils(
    private val context: Context,
    private val httpUrl: String,
    private val saveName: String,
    private val callBack: DownloadCallBack
) {

    /**
     * Bound to the main looper, so callbacks posted here run on the UI thread even though OkHttp
     * answers on its own worker thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun downloadAPK() {
        // Runs on the calling thread, before the request is queued.
        callBack.onStart()
        // Falls back to the cache directory when external storage is unavailable. An existing file
        // with the same name is overwritten.
        val file = File(context.getExternalFilesDir(null) ?: context.cacheDir, "$saveName.apk")
        OkHttpClient().newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onFail(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val body = response.body()
                        if (!response.isSuccessful || body == null) {
                            // Non-2xx answers and missing bodies go to the catch below. The caller
                            // then gets onFail instead of an empty file reported as complete.
                            throw IOException("下载失败：" + response.code())
                        }
                        // This is -1 when the server sends no length.
                        val total = body.contentLength()
                        var current = 0L
                        // Starts at -1 so the first chunk always reports.
                        var percent = -1L
                        body.byteStream().use { input ->
                            FileOutputStream(file).use { output ->
                                val buffer = ByteArray(8192)
                                var len = input.read(buffer)
                                while (len != -1) {
                                    output.write(buffer, 0, len)
                                    current += len
                                    // 进度每变化1%才通知一次
                                    val now = current
                                    // Example: with total 100000, chunks of 8192 give 8% and then
                                    // 16%, so each new percentage posts once. With an unknown
                                    // length, every chunk posts.
                                    if (total <= 0 || now * 100 / total != percent) {
                                        percent = if (total > 0) now * 100 / total else -1
                                        handler.post { callBack.onLoading(total, now) }
                                    }
                                    len = input.read(buffer)
                                }
                            }
                        }
                    }
                    // Posted only after use has closed both streams, so the file is complete when
                    // onComplete receives the path.
                    handler.post { callBack.onComplete(file.absolutePath) }
                } catch (e: Exception) {
                    handler.post { callBack.onFail(e) }
                }
            }
        })
    }

    /**
     * Each downloadAPK call produces onStart, then any number of onLoading, then exactly one of
     * onComplete or onFail, delivered in that order.
     */
    interface DownloadCallBack {
        fun onStart()
        fun onComplete(path: String)
        fun onLoading(total: Long, current: Long)
        fun onFail(e: Exception)
    }

    interface InstallCallBack {
        fun onSuccess()
        fun onFail(e: Exception)
    }

    companion object {
        /**
         * 打开系统安装界面，7.0以上用FileProvider的content Uri
         */
        fun installAPK(activity: Activity, path: String, callBack: InstallCallBack) {
            try {
                val file = File(path)
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Lets the installer read the content Uri that replaces the plain file path on
                    // these versions.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // getUriForFile throws unless the manifest declares a FileProvider with this
                    // authority covering the download directory. The catch turns that into onFail.
                    FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                } else {
                    Uri.fromFile(file)
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                // Needed when the installer is started outside the caller's own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                // Means only that startActivity did not throw. Both callbacks run synchronously on
                // the calling thread.
                callBack.onSuccess()
            } catch (e: Exception) {
                callBack.onFail(e)
            }
        }
    }
}
