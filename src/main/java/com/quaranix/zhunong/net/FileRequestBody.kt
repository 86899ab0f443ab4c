/*
 * Wraps a RequestBody so upload progress can be reported while it is written. Length and type come
 * from the wrapped body, with the length cached after its first read. writeTo routes the wrapped
 * body's output through ByteSink, which forwards each chunk, keeps a running byte total and passes
 * it with the cached length to LoadingListener.
 */
package com.quaranix.zhunong.net

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class FileRequestBody(

    private val requestBody: RequestBody,
    private val loadingListener: LoadingListener
) : RequestBody() {


    /**
     * 上传文件的总字节数
     */
    private var contentLength = 0L


    override fun contentLength(): Long {
        try {
            if (contentLength == 0L) {
                contentLength = requestBody.contentLength()
            }
            return contentLength
        } catch (e: IOException) {

        }
        // Reached only after an IOException; OkHttp reads -1 as an unknown length.
        return -1L
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // The wrapped body writes into a buffer over ByteSink; the flush pushes out the bytes
        // still held there so they are both written and counted.
        val bufferedSink = Okio.buffer(ByteSink(sink))
        requestBody.writeTo(bufferedSink)
        bufferedSink.flush()
    }


    private inner class ByteSink constructor(delegate: Sink) : ForwardingSink(delegate) {

        /**
         * 已写入的字节数
         */
        private var byteLength: Long = 0

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            byteLength += byteCount
            loadingListener.onProgress(byteLength, contentLength)
        }
    }


    /**
     * 回调
     */
    interface LoadingListener {
        /**
         * @param currentLength 已经写入字节数
         * @param contentLength 总的字节数
         */
        fun onProgress(currentLength: Long, contentLength: Long)
    }
}
