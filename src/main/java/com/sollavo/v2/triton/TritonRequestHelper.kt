/*
 * Fetches a stream description for a station over HTTP, parses its XML into a TritonStreamModel,
 * and lets callers read the resulting stream or mark it as failed. Callers go through the
 * companion's send, which keeps one shared instance and replaces it only when the station name
 * changes. isProcessing blocks overlapping requests while one is in flight. canMakeRequest blocks
 * new requests once a non-empty body has been parsed, until repeatRequest reopens it after a
 * randomized, doubling delay. When the client features report no support, the instance methods do
 * nothing and getStream returns an empty string.
 */
package com.sollavo.v2.triton

import android.os.Handler
import android.text.TextUtils
import android.util.Xml

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger

import java.io.IOException
import java.io.StringReader

import kotlin.jvm.JvmStatic
import kotlin.random.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.xmlpull.v1.XmlPullParser

class TritonRequestHelper private constructor(val station: String) {

    companion object Triton {
        @JvmStatic
        fun send(stationName: String) {
            // A call with another station name than the instance's creates a new instance for
            // that station.
            if(!this::instance.isInitialized || instance.station != stationName) {
                // The new instance starts with fresh state (its own model, flags, random delay and
                // supported flag), so nothing carries over from the previous station.
                instance = TritonRequestHelper(stationName)
            }
            instance.sendRequest()
        }


        /**
         * Reading instance before the first send throws, since it is lateinit; send checks
         * isInitialized before touching it.
         */
        @JvmStatic
        lateinit var instance: TritonRequestHelper
        /**
         * A getter, so each request reads the URL currently held in AppConfigDataStore rather than
         * a value captured once.
         */
        val BASE_URL get() = AppConfigDataStore.getInstance().tritonUrl
    }

    /**
     * True from the start of a request until its callback finishes on any path; while it is set,
     * sendRequest only logs.
     */
    private var isProcessing = false
    private val tritonModel = TritonStreamModel()
    /**
     * Cleared once a 200 response with a non-empty body starts being parsed, and set again only by
     * repeatRequest, so later sends for this instance are ignored until then.
     */
    private var canMakeRequest: Boolean = true
    /**
     * Starts between 0 and 5999 ms and is the wait used by the next repeatRequest; each repeat
     * doubles it for the following one, capped at 60000 ms.
     */
    private var randomDelay = Random.nextLong(0, 6000)
    private var isSupported = true

    /**
     * The supported flag is read once per instance, so a change in client features takes effect
     * only when a new instance is created.
     */
    init {
        val sollavoDataStore = SollavoDataStore.getInstance()
        val clientFeatures = sollavoDataStore.clientFeatures
        isSupported = clientFeatures.isTritonSupported
    }

    /**
     * Returns an empty string when the tag has no attributes; when it has some, a lookup that
     * throws also leaves the empty string.
     */
    private fun getAttributeByName(xmlParser: XmlPullParser, name: String): String{
        val attributeCount = xmlParser.attributeCount
        var value = ""
        if(attributeCount > 0) {
            try {
                value = xmlParser.getAttributeValue(null, name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return value
    }

    private fun sendRequest(){
        if(isSupported) {
            if(!isProcessing && canMakeRequest) {
                isProcessing = true

                // The mount parameter is joined with &, so for station ABC the request URL is the
                // configured URL followed by &mount=ABC.
                val path = "$BASE_URL&mount=$station"
                val client = OkHttpClient.Builder().build()

                val request = Request.Builder()
                    .url(path)
                    .get()
                    .build()

                // enqueue returns at once; the callbacks below run later on OkHttp's worker
                // thread, and every path through them clears isProcessing.
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            isProcessing = false
                            tritonModel.setSuccessData(false)
                            Logger.logD("TritonHelper: Response failed")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            Logger.logD("TritonHelper: Success response")
                            try {
                                if (response.code() == 200) {
                                    // string() reads the whole body and closes it; a null body
                                    // becomes an empty string and is treated as a failure below.
                                    val answer: String = response.body()?.string() ?: ""
                                    if (!TextUtils.isEmpty(answer)) {
                                        // Cleared before parsing starts, so even a body that later
                                        // fails to parse blocks further requests until
                                        // repeatRequest.
                                        canMakeRequest = false
                                        val parser: XmlPullParser = Xml.newPullParser()
                                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                                        parser.setInput(StringReader(answer))
                                        var eventType = parser.eventType
                                        // Holds the name of the most recent start or end tag, and
                                        // TEXT events are dispatched by it. For example, <port
                                        // type="x">80</port> first creates a port with type x,
                                        // then sets its data to 80.
                                        var name = ""
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            when (eventType) {
                                                XmlPullParser.START_TAG -> {
                                                    name = parser.name
                                                    Logger.logD("TritonRequestHelper: Start parsing tag with Name: $name")
                                                    // Start tags of server, port, transport and
                                                    // mountpoint call the model's create methods, and
                                                    // the matching end tags below call its push methods.
                                                    // The values read between a start tag and its end
                                                    // tag therefore arrive between that pair of calls.
                                                    when(name) {
                                                        "media-format" -> {
                                                            val container = getAttributeByName(parser, "container")
                                                            val cuepoints = getAttributeByName(parser, "cuepoints")
                                                            val trackScheme = getAttributeByName(parser, "trackScheme")
                                                            tritonModel.createMediaFormat(container, cuepoints, trackScheme)
                                                        }
                                                        "server" -> tritonModel.createServer()
                                                        "status" -> tritonModel.createStatus()
                                                        "port" -> {
                                                            val portType = getAttributeByName(parser, "type")
                                                            tritonModel.createPortWithType(portType)
                                                        }
                                                        "audio" -> {
                                                            val index = getAttributeByName(parser, "index")
                                                            val samplerate = getAttributeByName(parser, "samplerate")
                                                            val codec = getAttributeByName(parser, "codec")
                                                            val bitrate = getAttributeByName(parser, "bitrate")
                                                            val channels = getAttributeByName(parser, "channels")
                                                            tritonModel.createAudio(index, samplerate, codec, bitrate, channels)
                                                        }
                                                        "transport" -> {
                                                            val mountSuffix = getAttributeByName(parser, "mountSuffix")
                                                            tritonModel.createTransportWithSuffix(mountSuffix)
                                                        }
                                                        "mountpoint" -> tritonModel.createMountPoint()
                                                        "shoutcast-v1", "shoutcast-v2", "sse-sideband" -> {
                                                            val mountSuffix = getAttributeByName(parser, "mountSuffix")
                                                            val streamSuffix = getAttributeByName(parser, "streamSuffix")
                                                            val metadataSuffix = getAttributeByName(parser, "metadataSuffix")
                                                            // enabled is true only for the exact lowercase text
                                                            // true; a missing attribute gives the empty string
                                                            // and so false.
                                                            val enabled = getAttributeByName(parser, "enabled").equals("true")
                                                            tritonModel.pushMetadataWithName(name, mountSuffix, streamSuffix, metadataSuffix, enabled)
                                                        }
                                                    }
                                                }
                                                XmlPullParser.END_TAG -> {
                                                    name = parser.name
                                                    Logger.logD("TritonRequestHelper: Stop parsing tag with Name: $name")
                                                    when(name) {
                                                        "server" -> tritonModel.pushServer()
                                                        "port" -> tritonModel.pushPort()
                                                        "transport" -> tritonModel.pushTransport()
                                                        "mountpoint" -> tritonModel.pushMountPoint()
                                                    }
                                                }
                                                XmlPullParser.TEXT -> {
                                                    // Whitespace-only text between tags trims to empty
                                                    // and is skipped.
                                                    val value = parser.text.trim()
                                                    if (!TextUtils.isEmpty(value)) {
                                                        Logger.logD("TritonRequestHelper: Trying to get a value from tag: $name / value= $value")
                                                        when(name) {
                                                            "status-message" -> tritonModel.setStatusMessage(value)
                                                            "timeout" -> tritonModel.setTimeout(value)
                                                            "format" -> tritonModel.setFormat(value)
                                                            "status-code" -> {
                                                                // When the model rejects the status code, parsing
                                                                // stops at once and the rest of the document is
                                                                // skipped. The result is still reported as
                                                                // successful data, and isProcessing is cleared
                                                                // before returning from onResponse.
                                                                if(!tritonModel.setStatusCode(value)){
                                                                    Logger.logD("TritonRequestHelper: Status code is not valid. Skip everything")
                                                                    tritonModel.setSuccessData(true)
                                                                    isProcessing = false
                                                                    Logger.logD("TritonHelper: parse XML ended")
                                                                    return
                                                                }
                                                            }
                                                            "send-page-url" -> tritonModel.setSendPageUrl(value)
                                                            "bitrate", "audio" -> tritonModel.setBitrate(value)
                                                            "ip" -> tritonModel.setServerIP(value)
                                                            "port" -> tritonModel.setPortData(value)
                                                            "mount" -> tritonModel.setMount(value)
                                                            "authentication" -> tritonModel.setAuthentication(value)
                                                            "transport" -> tritonModel.setTransport(value)
                                                        }
                                                    }
                                                }
                                            }
                                            eventType = parser.next()
                                        }
                                        tritonModel.setSuccessData(true)
                                        isProcessing = false
                                        Logger.logD("TritonHelper: parse XML ended")
                                    } else {
                                        isProcessing = false
                                        tritonModel.setSuccessData(false)
                                    }
                                } else {
                                    // The body isn't read on this path, so the response is closed
                                    // here.
                                    response.close()
                                    isProcessing = false
                                    tritonModel.setSuccessData(false)
                                }
                            } catch (e: Exception) {
                                // So does a body that can't be read or parsed.
                                isProcessing = false
                                tritonModel.setSuccessData(false)
                            }
                        }
                    })

            } else {
                Logger.logD("Triton request is already in progress")
            }
        }
    }

    /**
     * Without support the empty string is returned and the model is never consulted.
     */
    fun getStream():String{
        return if(isSupported) tritonModel.getStream() else ""
    }

    /**
     * Only passes the failure on to the model; it starts no new request, which is left to
     * repeatRequest.
     */
    fun notifyStreamFailed(){
        if(isSupported) {
            tritonModel.setStreamFailed()
        }
    }

    fun repeatRequest(){
        if(isSupported) {
            // Handler() posts on the calling thread's Looper, so repeatRequest must be called from
            // a thread that has one.
            Handler().postDelayed({
                // double the delay up to a 60 second cap
                if (randomDelay * 2 < 60000) {
                    // Starting from 3000 ms, successive repeats wait 3000, 6000, 12000, 24000 and
                    // 48000 ms, then 60000 ms each time, since 96000 would pass the cap.
                    randomDelay *= 2
                } else {
                    randomDelay = 60000
                }
                // Reopens requests and clears the model before sending, so the next response is
                // parsed into an empty model; sendRequest still does nothing while a request is in
                // flight.
                canMakeRequest = true
                tritonModel.clear()
                sendRequest()
            }, randomDelay)

        }
    }
}
