package com.sollavo.v2.triton

/**
 * Collects Triton's livestream answer as TritonRequestHelper parses it, and builds the stream
 * address from it: a server that has not failed, its port, the mount and the transport's suffix.
 * Attributes missing from the answer come as null.
 */
class TritonStreamModel {

    private class Server {
        var ip = ""
        val ports = LinkedHashMap<String, String>()
        var failed = false
    }

    private val servers = ArrayList<Server>()
    private var server: Server? = null
    private var portType = ""
    private var mount = ""
    private var transportSuffix = ""
    private var statusCode = ""
    private var successData = false
    /** The answer's other details (format, bitrate, timeout, media format ...), kept as read. */
    private val details = LinkedHashMap<String, String>()

    @Synchronized
    fun createMediaFormat(container: String?, cuepoints: String?, trackScheme: String?) {
        details["media-format"] = "$container $cuepoints $trackScheme"
    }

    @Synchronized
    fun createAudio(index: String?, samplerate: String?, codec: String?, bitrate: String?, channels: String?) {
        details["audio$index"] = "$codec $samplerate Hz $bitrate bit/s $channels ch"
    }

    @Synchronized
    fun createStatus() {
        statusCode = ""
    }

    @Synchronized
    fun createServer() {
        server = Server()
    }

    @Synchronized
    fun pushServer() {
        server?.let { if (it.ip.isNotEmpty()) servers.add(it) }
        server = null
    }

    @Synchronized
    fun createPortWithType(type: String?) {
        portType = type.orEmpty()
    }

    @Synchronized
    fun pushPort() {
        portType = ""
    }

    @Synchronized
    fun createTransportWithSuffix(mountSuffix: String?) {
        transportSuffix = mountSuffix.orEmpty()
    }

    @Synchronized
    fun pushTransport() {
    }

    @Synchronized
    fun createMountPoint() {
        servers.clear()
        mount = ""
    }

    @Synchronized
    fun pushMountPoint() {
    }

    @Synchronized
    fun pushMetadataWithName(name: String?, mountSuffix: String?, streamSuffix: String?, metadataSuffix: String?, enabled: Boolean) {
        details[name.orEmpty()] = "enabled=$enabled mount=$mountSuffix stream=$streamSuffix metadata=$metadataSuffix"
    }

    @Synchronized
    fun setStatusMessage(value: String?) {
        details["status-message"] = value.orEmpty()
    }

    /** False for any status but 200: such an answer holds no stream. */
    @Synchronized
    fun setStatusCode(value: String?): Boolean {
        statusCode = value.orEmpty()
        return value == "200"
    }

    @Synchronized
    fun setTimeout(value: String?) {
        details["timeout"] = value.orEmpty()
    }

    @Synchronized
    fun setFormat(value: String?) {
        details["format"] = value.orEmpty()
    }

    @Synchronized
    fun setSendPageUrl(value: String?) {
        details["send-page-url"] = value.orEmpty()
    }

    @Synchronized
    fun setBitrate(value: String?) {
        details["bitrate"] = value.orEmpty()
    }

    @Synchronized
    fun setAuthentication(value: String?) {
        details["authentication"] = value.orEmpty()
    }

    @Synchronized
    fun setTransport(value: String?) {
        details["transport"] = value.orEmpty()
    }

    @Synchronized
    fun setServerIP(value: String?) {
        server?.ip = value.orEmpty()
    }

    @Synchronized
    fun setPortData(value: String?) {
        server?.ports?.set(portType, value.orEmpty())
    }

    @Synchronized
    fun setMount(value: String?) {
        mount = value.orEmpty()
    }

    @Synchronized
    fun setSuccessData(success: Boolean) {
        successData = success
    }

    @Synchronized
    fun clear() {
        servers.clear()
        server = null
        mount = ""
        transportSuffix = ""
        statusCode = ""
        successData = false
        details.clear()
    }

    /** The server now in use failed: the next stream comes from another one. */
    @Synchronized
    fun setStreamFailed() {
        servers.firstOrNull { !it.failed }?.failed = true
    }

    /** The stream's address, or "" while there is no usable answer or every server failed. */
    @Synchronized
    fun getStream(): String {
        val usable = servers.firstOrNull { !it.failed }
        if (!successData || statusCode != "200" || mount.isEmpty() || usable == null) return ""
        val port = usable.ports["http"] ?: usable.ports.values.firstOrNull() ?: return ""
        return "http://${usable.ip}:$port/$mount$transportSuffix"
    }
}
