/*
 * Copies the bundled "models" asset tree into app-private storage under filesDir/QNE/models,
 * keeping its subdirectory layout. copyModelAssets builds the target path and hands it to
 * copyAssetDir. copyAssetDir lists each asset entry and recurses into entries that have children.
 * Entries with an empty listing go to copyAssetFile, which writes one file. A destination file
 * that already exists is left untouched, so repeated runs only fill in files that are absent.
 */
package com.tencent.mps.tie.qnewrap

import android.app.Application
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AssetCopier {
    fun copyModelAssets(context: Application) {
        // For example, a filesDir of /data/user/0/app/files gives
        // /data/user/0/app/files/QNE/models.
        val dirPath = context.filesDir.toString() + "/QNE/models"
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        copyAssetDir(context, "models", dirPath)
    }

    // 将 assets 目录下的所有文件复制到目标目录
    fun copyAssetDir(context: Application, assetDirPath: String, destDirPath: String) {
        if (assetDirPath.isBlank() || destDirPath.isBlank()) {
            return // 避免空输入
        }

        try {
            // 确保目标目录存在
            val destDir = File(destDirPath)
            if (!destDir.exists()) {
                destDir.mkdirs() // 创建目录
            }

            // 获取 assets 目录下的所有文件和子目录
            val assetManager = context.assets
            // A null listing ends this level without copying anything.
            val files = assetManager.list(assetDirPath) ?: return // 如果没有文件，直接返回

            for (fileName in files) {
                val sourceFilePath = "$assetDirPath/$fileName"
                val destinationFilePath = "$destDirPath/$fileName"

                // AssetManager offers no directory test, so a non-empty listing is what marks an
                // entry as a directory; a null listing counts as empty.
                val subFiles = assetManager.list(sourceFilePath) ?: arrayOf()

                if (subFiles.isEmpty()) {
                    // 如果是文件，复制
                    copyAssetFile(context, sourceFilePath, destinationFilePath)
                } else {
                    // 如果是目录，递归复制
                    val subDir = File(destinationFilePath)
                    if (!subDir.exists()) {
                        subDir.mkdirs() // 创建目录
                    }
                    // The recursion passes the extended asset path and destination path, so
                    // nesting depth is mirrored on disk.
                    copyAssetDir(context, sourceFilePath, destinationFilePath)
                }
            }
        } catch (e: IOException) {
            // An IOException stops only the remaining entries at this level, because each nested
            // call catches its own.
            Log.e("AssetsUtil", "Error copying asset directories to SD card: $e")
        }
    }

    // 将 assets 下的单个文件复制到指定路径
    fun copyAssetFile(context: Application, sourceFilePath: String?, destinationFilePath: String?) {
        val file = File(destinationFilePath)
        // Because of this check, an asset whose contents change is not rewritten over an older
        // copy.
        if (file.exists()) {
            Log.i("AssetsUtil", "File $destinationFilePath already exists, skipping.")
            return  // 文件已存在，跳过
        }

        try {
            // use closes both streams even when the copy throws.
            context.assets.open(sourceFilePath).use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: IOException) {
            Log.e("AssetsUtil", "Error copying asset to file: $e")
            // A partial copy would be skipped as existing on later runs.
            file.delete()
        }
    }
}
