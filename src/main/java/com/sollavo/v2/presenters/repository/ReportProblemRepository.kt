/*
 * Builds and uploads a problem report. sendReport dumps the current logcat buffer into
 * logs/log.txt under the app's external files directory, waits 500 ms, then copies the dump to
 * serverLogs.log. It hands that path, the user's email, and the message followed by a device
 * summary to a FilesUploader. The repository is also the uploader's listener, so onSuccess and
 * onFailure delete both log files and publish true or false through responseLiveData, which
 * callers observe for the result. A local IOException before the upload takes the same failure
 * path.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.v2.common.PreferenceSettings

import com.nobexinc.v2.rc.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Response

class ReportProblemRepository( private val  context: Context): FilesUploader.OnResponseListener {

    private val _responseLiveData = MutableLiveData<Boolean>()

    /**
     * Builds the device summary that is appended after the user's message. trimIndent strips the
     * shared indentation, so each value sits on its own unindented line, with the user id line
     * first.
     */
    private fun generateBody(): String {
        val userIdText = getUserId()
        val appletId = AppConfigDataStore.getInstance().appletID.toString()
        val appName = context.getString(R.string.app_name)
        val versionName = "5.4.7"
        val stationName = SollavoDataStore.getInstance().currentStationName
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val networkType = Utils.getNetworkType()
        val subsToken = PreferenceSettings.getInstance().subsToken
        return """
            $userIdText
            WLS: $appletId
            App name: $appName
            Version name: $versionName
            Station name: $stationName
            Manufacturer: $manufacturer
            Model: $model
            Android version: $androidVersion
            Network type: $networkType
            Subscription token: $subsToken
            """.trimIndent()
    }


    private fun getUserId(): String {
        val clientModel = SollavoDataStore.getInstance()
            .getClientModel(false)
        // A missing client model and an empty client id both give the fixed fallback text instead
        // of the formatted user id line.
        return if (clientModel != null && !TextUtils.isEmpty(clientModel.clientId)) {
            String.format(
                LocaleUtils.getInstance().getString(context, R.string.user_id),
                clientModel.clientId
            )
        } else {
            "CANNOT GET USER ID"
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, so a 2500-byte log is written as 1024,
     * 1024 and 452 bytes. An existing serverLogs.log is overwritten.
     */
    private fun makeACopyOfLogsFile(logsDir: File, logFile: File): File {
        val inStream = FileInputStream(logFile)
        val fileToReturn = File(logsDir, "serverLogs.log")
        val outStream = FileOutputStream(fileToReturn)
        val buffer = ByteArray(1024)
        var read = inStream.read(buffer)
        while (read > 0) {
            outStream.write(buffer, 0, read)
            read = inStream.read(buffer)
        }
        inStream.close()
        outStream.flush()
        outStream.close()
        return fileToReturn
    }

    /**
     * Runs after every upload outcome so that neither log file stays on disk; a missing directory
     * or file is simply skipped.
     */
    private fun removeLogFiles() {
        val logsDir = File(context.getExternalFilesDir(null), "logs")
        if (logsDir.exists()) {
            val logFile = File(logsDir, "log.txt")
            val serverLogFile = File(logsDir, "serverLogs.log")
            if (logFile.exists()) {
                logFile.delete()
            }
            if (serverLogFile.exists()) {
                serverLogFile.delete()
            }
        }
    }

    @Throws(IOException::class)
    private fun saveLogToFile(logFile: File) {
        // The -d flag dumps the current log buffer and exits instead of streaming: its end is awaited.
        val command = arrayOf("logcat", "-d", "-f", logFile.absolutePath)
        Runtime.getRuntime().exec(command).waitFor()
    }

    val responseLiveData: LiveData<Boolean>
        get() = _responseLiveData

    override fun onFailure() {
        removeLogFiles()
        _responseLiveData.postValue(false)
    }

    override fun onSuccess(response: Response?) {
        removeLogFiles()
        _responseLiveData.postValue(true)
    }

    fun sendReport(
        email: String,
        message: String
    ) {
        val filesUploader = FilesUploader(FilesUploader.Type.REPORT, this)

        // The try covers only the steps run right away; the delayed copy and upload run after
        // sendReport has returned, outside it.
        try {
            val logsDir = File(context.getExternalFilesDir(null), "logs")
            if (!logsDir.exists()) {
                logsDir.mkdirs()
            }
            val logFile =
                File(logsDir, "log.txt")
            // createNewFile leaves an existing log.txt in place and returns false rather than
            // failing.
            logFile.createNewFile()
            saveLogToFile(logFile)
            // The copy and upload run 500 ms after logcat has written its dump to the file.
            Handler().postDelayed({
                val serverLogFile: File = makeACopyOfLogsFile(logsDir, logFile)
                Logger.logD("REPORT_PROBLEM: Files uploader. Send report")
                filesUploader.sendReport(
                    serverLogFile.getAbsolutePath(),
                    email,
                    message + "\n" + generateBody()
                )
            }, 500)
        } catch (e: IOException) {
            Logger.logE("REPORTREPOSITORY: Cannot get the local logs")
            // Going through onFailure removes any partial log files and sends false to observers.
            onFailure()
        }
    }
}
