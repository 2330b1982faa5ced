/*
 * Runs a single setup of the QNE SDK and the native QneWrap library, then lets the native model
 * calls through only if that setup succeeded. setup installs the logger, copies the model assets,
 * calls QneSDK.setup and loads libQneWrap. It stores the outcome in setupSuccess. javaSetupAsync
 * and javaSetupSync are Java-facing wrappers around the suspend setup. Before a successful setup,
 * createQneModel, benchmarkQneModel and destroyTsrQneModel return 0, -1 or nothing without
 * entering native code. nativeInference and nativeBenchmarkInterpreter have no such check.
 */
package com.tencent.mps.tie.qnewrap

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import com.tencent.qne.QneSDK
import com.tencent.qne.delegate.IQneLogDelegate
import com.tencent.qne.delegate.Level
import com.tencent.qne.model.QneInterpreter
import com.tencent.qne.util.SoLoadStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object QneHelper {
    private const val TAG = "QneHelper"

    // 添加状态标志，表示setup方法是否执行成功
    @Volatile
    private var setupSuccess: Boolean = false
    /**
     * Set to true by the first setup attempt even if that attempt fails, so a failed setup is not
     * retried in this process.
     */
    private val hasSetup = AtomicBoolean(false)

    /**
     * External functions bind to libQneWrap, which is loaded in setup; calling one before that
     * load throws UnsatisfiedLinkError.
     */
    external fun nativeInference(
        config: ModelConfig,
        bitmap: Bitmap,
        cb: ((String, ByteArray, Int, Int) -> Unit)?,
    )

    @JvmStatic
    fun createQneModel(modelConfig: ModelConfig): Long {
        if (!setupSuccess) {
            LogUtils.logger?.logWithLevel(
                Log.WARN,
                TAG,
                "createTsrQneModel() setup failed!"
            )
            // 0 is the "no model" handle returned when setup has not succeeded.
            return 0
        }
        return nativeCreateTsrQneModel(modelConfig)
    }

    external fun nativeCreateTsrQneModel(modelConfig: ModelConfig): Long

    @JvmStatic
    fun benchmarkQneModel(modelConfig: ModelConfig, warmupLoops: Int, testLoops: Int): Int {
        if (!setupSuccess) {
            LogUtils.logDebug("benchmarkQneModel() !hasSetup")
            // -1 means setup has not succeeded; any other value comes from the native benchmark.
            return -1
        }
        LogUtils.logDebug("benchmarkQneModel with config: $modelConfig")
        return nativeBenchmarkQneModel(modelConfig, warmupLoops, testLoops)
    }

    /**
     * These defaults apply only to direct Kotlin calls, because benchmarkQneModel always passes
     * explicit loop counts.
     */
    external fun nativeBenchmarkQneModel(
        modelConfig: ModelConfig,
        warmupLoops: Int = 5,
        testLoops: Int = 20
    ): Int

    @JvmStatic
    fun destroyTsrQneModel(handle: Long) {
        if (!setupSuccess) {
            LogUtils.logDebug("destroyTsrQneModel() !hasSetup")
            return
        }
        nativeDestroyTsrQneModel(handle)
    }

    external fun nativeDestroyTsrQneModel(handle: Long)

    // Benchmark API
    external fun nativeBenchmarkInterpreter(
        modelId: String,
        width: Int,
        height: Int,
        channel: Int,
        trace: Boolean
    ): String

    @JvmStatic
    fun isQneNpuAvailable(): Boolean {
        // A null NPU backend is read as no NPU being available.
        return QneInterpreter.getNpuBackend() != null
    }

    @JvmStatic
    fun isSetupSuccess(): Boolean {
        return setupSuccess
    }

    @JvmStatic
    fun javaSetupAsync(
        application: Application,
        callback: (Boolean) -> Void?,
        logger: LogUtils.Logger,
    ) {
        // Each call creates a new scope that is not tied to any lifecycle, and the callback runs
        // on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result = setup(application, logger)
            callback(result)
        }
    }


    @JvmStatic
    fun javaSetupSync(application: Application, logger: LogUtils.Logger): Boolean {
        // runBlocking blocks the calling thread until setup finishes, including the asset copy.
        return runBlocking {
            setup(application, logger)
        }
    }


    suspend fun setup(application: Application, logger: LogUtils.Logger): Boolean {
        // A concurrent second caller skips this block and immediately returns the current
        // setupSuccess, which may still be false while the first call is running.
        if (hasSetup.compareAndSet(false, true)) {
            setupSuccess = withContext(Dispatchers.IO) {
                try {
                    //-----------------------------------------------------------------
                    // 初始化日志系统
                    //-----------------------------------------------------------------
                    LogUtils.setLogger(logger)
                    // Routes the SDK's own log output into the same logger.
                    val logDelegate = LogDelegate(logger)
                    LogUtils.logInfo(
                        TAG,
                        "setup version=2.0.1.381, time=20250620_1501, git=db8a945f7"
                    )
                    //-----------------------------------------------------------------
                    // 复制model到APP内部存储区
                    //-----------------------------------------------------------------
                    AssetCopier.copyModelAssets(application)
                    //-----------------------------------------------------------------
                    // 开始QNE初始化
                    //-----------------------------------------------------------------
                    val shiplyDelegate = LocalModelShiplyDelegate(application)
                    val status: SoLoadStatus = QneSDK.setup(application, shiplyDelegate, logDelegate)
                    if (status.success) {
                        // The wrapper library is loaded only after the SDK reports a successful
                        // load.
                        System.loadLibrary("QneWrap")
                        LogUtils.logInfo(TAG, "setup load libQneWrap.so success!")
                        true
                    } else {
                        LogUtils.logError(TAG, "QneSDK.setup() failed!")
                        false
                    }
                } catch (e: Throwable) {
                    // Catching Throwable also turns an UnsatisfiedLinkError from loadLibrary into
                    // a false result.
                    LogUtils.logError(TAG, "setup failed: ${e.message}")
                    false
                }
            }
        }

        // Later calls return the cached result without repeating any work.
        return setupSuccess
    }

    private class LogDelegate(private val logger: LogUtils.Logger) : IQneLogDelegate {
        override fun print(level: Level, tag: String, msg: String, tr: Throwable?) {

            // The exhaustive when maps each SDK Level to the android.util.Log priority of the same
            // name; for example, Level.WARN becomes Log.WARN (5). The Throwable tr is not passed
            // on.
            val targetLevel: Int = when (level) {
                Level.VERBOSE -> Log.VERBOSE
                Level.DEBUG -> Log.DEBUG
                Level.INFO -> Log.INFO
                Level.WARN -> Log.WARN
                Level.ERROR -> Log.ERROR
            }
            logger.logWithLevel(targetLevel, tag, msg)
        }
    }
}
