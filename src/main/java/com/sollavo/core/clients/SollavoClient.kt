package com.sollavo.core.clients

import com.sollavo.core.models.Model
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.triton.TritonRequestHelper
import org.json.JSONObject

/**
 * Loads what the app needs from the station server before it shows anything: the app
 * configuration, the client features and the page features of the current station. Its state
 * tells how far it got; the listeners of a start hear of each change until it ends.
 */
object SollavoClient : DataStore.ModelsListener {

    /** The Triton mount whose stream the live station plays, as the main screen asks for it. */
    private const val TRITON_MOUNT = "RAD_RADIO"

    enum class ClientState { INITIAL, LOADING, LOADED, ERROR }

    interface StateListener {
        fun stateChanged(client: SollavoClient?)
    }

    private val listeners = LinkedHashSet<StateListener>()

    var state = ClientState.INITIAL
        set(value) {
            field = value
            listeners.toList().forEach { it.stateChanged(this) }
            if (value == ClientState.LOADED || value == ClientState.ERROR) listeners.clear()
        }

    /**
     * Loads for the current station (the first one of the configuration when none is set). With
     * force everything is loaded again and the data store forgets what it holds, as after a
     * station switch.
     */
    @JvmOverloads
    fun start(listener: StateListener, force: Boolean = false) {
        listeners.add(listener)
        if (state == ClientState.LOADING) return
        state = ClientState.LOADING
        if (force) SollavoDataStore.getInstance().clear()
        if (!force && AppConfigDataStore.getInstance().isLoaded) {
            loadFeatures()
            return
        }
        AppConfigRequest().send(object : ModelRequest.ResponseHandler {
            override fun onSuccess(request: ModelRequest, response: Model) {
                val config = JSONObject(response.toString())
                AppConfigDataStore.getInstance().setConfig(config)
                LocaleUtils.getInstance().setLocalization(config.optString("language"), config.optJSONObject("strings"))
                loadFeatures()
            }

            override fun onFailure(request: ModelRequest, error: Throwable, message: String?) {
                state = ClientState.ERROR
            }
        })
    }

    private fun loadFeatures() {
        val store = SollavoDataStore.getInstance()
        if (store.currentStationId == null) {
            store.setCurrentStation(store.stationsInfo.firstOrNull()?.id)
        }
        store.registerListeners(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION, SollavoDataStore.PAGE_FEATURES_NOTIFICATION)
        store.getClientFeatures(false)
        if (store.currentStationId != null) store.getPageFeatures(false)
        finishIfLoaded()
    }

    override fun onModelFetched(key: String, model: Any?) {
        val store = SollavoDataStore.getInstance()
        // In the full radio app the client features register the stations, so the first is known only now.
        if (store.currentStationId == null) {
            store.setCurrentStation(store.stationsInfo.firstOrNull()?.id)
            store.getPageFeatures(false)
        }
        finishIfLoaded()
    }

    override fun onModelFetchFailed(key: String, error: Throwable?) {
        finish(ClientState.ERROR)
    }

    private fun finishIfLoaded() {
        val store = SollavoDataStore.getInstance()
        if (state == ClientState.LOADING && store.clientFeatures != null && store.pageFeatures != null) {
            finish(ClientState.LOADED)
        }
    }

    /** With Triton on, its stream is looked up as soon as the client is loaded. */
    private fun finish(end: ClientState) {
        val store = SollavoDataStore.getInstance()
        store.unregisterListeners(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION, SollavoDataStore.PAGE_FEATURES_NOTIFICATION)
        if (end == ClientState.LOADED && store.clientFeatures.isTritonSupported) {
            TritonRequestHelper.send(TRITON_MOUNT)
        }
        state = end
    }

    private class AppConfigRequest : ModelRequest("app-config") {
        override fun parse(json: JSONObject): Model = object : Model(json) {
            override fun generateIdentifier(): String = _json.toString()
        }
    }
}
