/*
 * Uploads content to object storage buckets through one ObsClient tied to an Android lifecycle.
 * The constructor registers the manager as a lifecycle observer and builds the client, which every
 * upload shares. Each upload overload builds a PutObjectRequest from a path, a File or a byte
 * array. It relays progress to the UI thread and runs the blocking putObject on the IO dispatcher.
 * When the lifecycle reaches ON_DESTROY the client is closed on a background thread.
 */
package com.teltedor.manager

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.obs.services.ObsClient
import com.obs.services.model.ProgressStatus
import com.obs.services.model.PutObjectRequest
import com.obs.services.model.PutObjectResult
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class ObsManager(var context: Context, var lifecycle: Lifecycle) :
    LifecycleObserver {
    /**
     * Uses the "app.obs.endpoint" system property when it is set, and otherwise falls back to the
     * built-in default host.
     */
    private val endPoint = System.getProperty("app.obs.endpoint", "obs.cn-north-4.myhuaweicloud.com")
    /**
     * Assigned once in init and never replaced, so a closed client stays in place for any later
     * call.
     */
    private var obsClient: ObsClient

    companion object {
        //        华为云OBS 域名 obs.cn-north-4.myhuaweicloud.com

        //        xnkp-record  录音
        //        xnkp-image  图片
        //        xnkp-other 其他
        var NAME_AUDIO_PRIVATE = "xnkp-record"
        var NAME_IMAGE_PRIVATE = "xnkp-image"
        /**
         * uploadFileResult always targets this bucket. Because it is a var, reassigning it changes
         * the target for every later call.
         */
        var NAME_IMAGE_PUBLIC = "xnkp-other"

    }

    init {
        // Registering here is what makes onDestroy run on ON_DESTROY.
        lifecycle.addObserver(this)

        obsClient = ObsClient(
            "YOUR_ACCESS_KEY",
            "YOUR_SECRET_KEY",
            endPoint
        )
    }

    /**
     * The path is only wrapped in a File, and nothing checks that it exists before putObject runs.
     */
    suspend fun upload(
        name: String, path: String, bucket: String,
        progressListener: ((status: ProgressStatus) -> Unit)? = null
    ): PutObjectResult {
        // 上传文件
        // 您可以从您信任的开放平台或者您的应用服务器端先把AK/SK/Token获取到本地
        // 或者您可以在创建ObsClient用permanentCredential参数传入永久AK/SK,
        // 或者您可以在创建ObsClient用temporaryCredential参数传入临时AK/SK/Token
        val putObjectRequest =
            PutObjectRequest(
                bucket,
                name
            ) // 填写桶名称，对象名称，例如"bucket-test", "object-test.txt"
        putObjectRequest.file =
            File(path) // 填写上传文件夹，例如"/Users/user/image.png"
        // Each status is posted to the main thread, so a listener may touch views. With a null
        // listener the posted block does nothing.
        putObjectRequest.setProgressListener { status ->
            context.runOnUiThread {
                progressListener?.invoke(status)
            }
        }
        // Suspends the caller until putObject returns, and any exception it throws reaches the
        // caller of upload.
        return withContext(Dispatchers.IO) { obsClient.putObject(putObjectRequest) }
    }

    suspend fun upload(
        name: String, file: File, bucket: String,
        progressListener: ((status: ProgressStatus) -> Unit)? = null
    ): PutObjectResult {
        // 上传文件
        // 您可以从您信任的开放平台或者您的应用服务器端先把AK/SK/Token获取到本地
        // 或者您可以在创建ObsClient用permanentCredential参数传入永久AK/SK,
        // 或者您可以在创建ObsClient用temporaryCredential参数传入临时AK/SK/Token
        val putObjectRequest =
            PutObjectRequest(
                bucket,
                name
            ) // 填写桶名称，对象名称，例如"bucket-test", "object-test.txt"
        putObjectRequest.file =
            file // 填写上传文件夹，例如"/Users/user/image.png"
        putObjectRequest.setProgressListener { status ->
            context.runOnUiThread {
                progressListener?.invoke(status)
            }
        }
        return withContext(Dispatchers.IO) { obsClient.putObject(putObjectRequest) }
    }

    suspend fun upload(
        name: String, byteArray: ByteArray, bucket: String,
        progressListener: ((status: ProgressStatus) -> Unit)? = null
    ): PutObjectResult {
        // 上传文件
        // 您可以从您信任的开放平台或者您的应用服务器端先把AK/SK/Token获取到本地
        // 或者您可以在创建ObsClient用permanentCredential参数传入永久AK/SK,
        // 或者您可以在创建ObsClient用temporaryCredential参数传入临时AK/SK/Token
        val putObjectRequest =
            PutObjectRequest(
                bucket,
                name
            ) // 填写桶名称，对象名称，例如"bucket-test", "object-test.txt"
        // The whole array is sent from memory as a stream, so this request has input set rather
        // than file.
        putObjectRequest.input = ByteArrayInputStream(byteArray)
        putObjectRequest.setProgressListener { status ->
            context.runOnUiThread {
                progressListener?.invoke(status)
            }
        }
        return withContext(Dispatchers.IO) { obsClient.putObject(putObjectRequest) }
    }

    /**
     * Uploads a picked file to the public bucket; the result's objectUrl is the address to submit.
     */
    suspend fun uploadFileResult(name: String, file: File): PutObjectResult =
        upload(name, file, NAME_IMAGE_PUBLIC)

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Closing runs off the main thread, so the ON_DESTROY callback returns without waiting for
        // the close.
        doAsync { obsClient.close() }
    }

}
