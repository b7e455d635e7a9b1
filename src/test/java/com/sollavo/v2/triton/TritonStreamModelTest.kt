/*
 * Unit tests for TritonStreamModel, filled through its create, set and push calls. answer builds a
 * model with a status code, the "_SC" transport suffix and one server per ip and port pair, each
 * with a single http port. It then sets the mount RAD_RADIO and marks the data as successful. The
 * tests check that the stream URL comes from the first server not yet failed, and is empty when
 * the status is not 200, success is unset, or the model was cleared.
 */
package com.sollavo.v2.triton

import org.junit.Assert.assertEquals
import org.junit.Test

class TritonStreamModelTest {

    private fun answer(status: String, vararg servers: Pair<String, String>) = TritonStreamModel().apply {
        createMountPoint()
        createStatus()
        setStatusCode(status)
        createTransportWithSuffix("_SC")
        // Servers are pushed in the order of the pairs, which is the order getStream falls back
        // through.
        for ((ip, port) in servers) {
            createServer()
            setServerIP(ip)
            createPortWithType("http")
            setPortData(port)
            pushPort()
            pushServer()
        }
        setMount("RAD_RADIO")
        pushMountPoint()
        setSuccessData(true)
    }

    @Test
    fun streamComesFromTheFirstServerThatHasNotFailed() {
        val model = answer("200", "one.example" to "80", "two.example" to "8000")
        assertEquals("http://one.example:80/RAD_RADIO_SC", model.getStream())
        model.setStreamFailed()
        assertEquals("http://two.example:8000/RAD_RADIO_SC", model.getStream())
        model.setStreamFailed()
        // Once every server has failed, the stream is an empty string.
        assertEquals("", model.getStream())
    }

    @Test
    fun noStreamWithoutAGoodAnswer() {
        assertEquals("", answer("404", "one.example" to "80").getStream())
        val unfinished = answer("200", "one.example" to "80")
        unfinished.setSuccessData(false)
        assertEquals("", unfinished.getStream())
        val cleared = answer("200", "one.example" to "80")
        cleared.clear()
        assertEquals("", cleared.getStream())
    }
}
