/*
 * Runs one-shot JSON RPC calls against a gateway over a WebSocket, and builds agent listing, chat
 * history and chat sending on top of them. Each call to request opens a fresh socket and waits for
 * a connect.challenge event. It answers with a signed connect request, sends the real method only
 * after the connect succeeds, and resolves a deferred with that method's payload. Failures,
 * rejections and early closes all complete the same deferred exceptionally. Saved device tokens
 * and connection status are written to OpenClawOperatorPrefs per profile, so a later connect can
 * authenticate with the stored token.
 */
package net.cylarex.phonebridge3

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

object OpenClawOperatorClient {
    private const val CLIENT_ID = "openclaw-android"
    private const val CLIENT_MODE = "ui"
    private const val PLATFORM = "android"
    private const val DEVICE_FAMILY = "android"
    private val SCOPES = listOf("operator.read", "operator.write")
    /**
     * A read timeout of zero turns off OkHttp's per-read limit, so a slow gateway reply is bounded
     * only by the withTimeout in request. The 25-second ping keeps an idle socket open during long
     * waits.
     */
    private val HTTP = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The requestId comes from the rejection details and can be blank when the gateway sent none.
     */
    class PairingRequired(val requestId: String, message: String) : IllegalStateException(message)

    fun selectedProfile(context: Context): OpenClawNodePrefs.Profile? = OpenClawOperatorPrefs.selectedGateway(context)

    suspend fun agents(context: Context, profile: OpenClawNodePrefs.Profile): List<OpenClawUiPrefs.Agent> =
        OpenClawUiPrefs.parseAgents(request(context,profile,"agents.list",JSONObject()))

    /**
     * The limit is clamped before sending, so 500 becomes 200 and 0 becomes 1.
     */
    suspend fun history(context: Context, profile: OpenClawNodePrefs.Profile, sessionKey:String, limit:Int=100): List<OpenClawUiPrefs.ChatEntry> =
        OpenClawUiPrefs.parseHistory(request(context,profile,"chat.history",JSONObject()
            .put("sessionKey",sessionKey).put("limit",limit.coerceIn(1,200))))

    /**
     * Detects the reply by counting non-user entries before and after sending, rather than by
     * matching ids. It returns the newest non-user entry's text once that count grows.
     */
    suspend fun sendChat(context: Context, profile: OpenClawNodePrefs.Profile, sessionKey:String, message:String):String {
        val before = history(context,profile,sessionKey,60)
        request(context,profile,"chat.send",JSONObject()
            .put("sessionKey",sessionKey).put("message",message).put("deliver",false).put("idempotencyKey",UUID.randomUUID().toString()))
        val previous=before.count{!it.user}
        // Poll the history until a new non-user entry shows up
        repeat(100){
            // At most 100 rounds of 1200 ms, about 120 seconds of delay, plus the time each
            // history call takes on its own connection.
            delay(1200)
            val latest=history(context,profile,sessionKey,60)
            val assistant=latest.filter{!it.user}
            // Example: 3 non-user entries before sending and 4 now, so 4 > 3 and the last of the 4
            // is returned.
            if(assistant.size>previous) return assistant.last().text
        }
        // No new non-user entry appeared, so an older reply is not passed off as the answer.
        return "OpenClaw accepted the message, but the reply did not arrive before the timeout."
    }

    /**
     * Each call uses its own socket, identity load and random connect and run ids. Responses are
     * matched only by those ids, so replies from other calls are ignored. The timeout covers the
     * handshake and the RPC together.
     */
    suspend fun request(context: Context, profile: OpenClawNodePrefs.Profile, method:String, params:JSONObject=JSONObject(),timeoutMs:Long=60_000): Any? =
        withTimeout(timeoutMs){
            val app=context.applicationContext
            val identity=OpenClawNodeIdentity.loadOrCreate(app)
            val done=CompletableDeferred<Any?>()
            val connectId=UUID.randomUUID().toString()
            val runId=UUID.randomUUID().toString()
            var socket: WebSocket?=null
            // These flags are set from the result of send. sentConnect also stops a second
            // challenge on the same socket from triggering another connect.
            var sentConnect=false
            var sentRun=false
            socket=HTTP.newWebSocket(Request.Builder().url(profile.url).build(), object:WebSocketListener(){
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    socket=webSocket
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val obj=runCatching{JSONObject(text)}.getOrNull()?:return
                    when(obj.optString("type")){
                        "event" -> {
                            if(obj.optString("event")=="connect.challenge" && !sentConnect){
                                val payload=obj.optJSONObject("payload")?:JSONObject()
                                val nonce=payload.optString("nonce").trim()
                                val signedAt=payload.optLong("ts",-1L)
                                // The timestamp defaults to -1 when absent, so a missing or
                                // negative ts fails here together with a blank nonce.
                                if(nonce.isBlank()||signedAt<0){failRequest(done,socket,IllegalStateException("OpenClaw challenge is missing nonce/timestamp"));return}
                                val saved=OpenClawOperatorPrefs.token(app,profile.id)
                                val scopePayload=SCOPES.joinToString(",")
                                // The signed token follows the same precedence as auth below:
                                // saved device token first, then gateway token. The password is
                                // never signed, so password-only logins sign an empty token field.
                                val tokenForSignature=when{saved.isNotBlank()->saved; profile.gatewayToken.isNotBlank()->profile.gatewayToken; else->""}
                                // Pipe-separated fields signed with the device key
                                val payloadToSign=listOf("v3",identity.deviceId,CLIENT_ID,CLIENT_MODE,"operator",scopePayload,signedAt.toString(),tokenForSignature,nonce,PLATFORM,DEVICE_FAMILY).joinToString("|")
                                // Only one credential is sent: a saved device token, else the
                                // gateway token, else the password, else an empty auth object.
                                val auth=JSONObject().apply{if(saved.isNotBlank())put("deviceToken",saved) else if(profile.gatewayToken.isNotBlank())put("token",profile.gatewayToken) else if(profile.password.isNotBlank())put("password",profile.password)}
                                val connect=JSONObject().put("type","req").put("id",connectId).put("method","connect").put("params",JSONObject()
                                    .put("minProtocol",4).put("maxProtocol",4).put("client",JSONObject().put("id",CLIENT_ID).put("displayName","PhoneBridge Chat").put("version","1.0.37").put("platform",PLATFORM).put("deviceFamily",DEVICE_FAMILY).put("mode",CLIENT_MODE).put("instanceId",identity.deviceId))
                                    .put("role","operator").put("scopes",JSONArray(SCOPES)).put("caps",JSONArray()).put("commands",JSONArray()).put("permissions",JSONObject()).put("auth",auth).put("device",JSONObject().put("id",identity.deviceId).put("publicKey",identity.publicKey).put("signature",identity.sign(payloadToSign)).put("signedAt",signedAt).put("nonce",nonce)))
                                // OkHttp's send returns false when the message cannot be queued,
                                // for example on a closing socket. That ends the request instead
                                // of waiting for the timeout.
                                sentConnect=webSocket.send(connect.toString())
                                if(!sentConnect){failRequest(done,socket,IllegalStateException("OpenClaw WebSocket is not writable"))}
                            }
                        }
                        "res" -> {
                            val id=obj.optString("id")
                            if(id==connectId){
                                if(!obj.optBoolean("ok",false)){
                                    val error=obj.optJSONObject("error")?:JSONObject()
                                    val details=error.optJSONObject("details")?:JSONObject()
                                    // Accepts either camelCase or snake_case request ids, falling
                                    // back to an empty string.
                                    val requestId=details.optString("requestId",details.optString("request_id"))
                                    val message=error.optString("message","OpenClaw operator connection rejected")
                                    val code=details.optString("code",error.optString("code"))
                                    // The check ignores case, so a code such as PAIRING_REQUIRED
                                    // or a message mentioning pairing both lead to
                                    // PairingRequired. Any other rejection is a plain error.
                                    if(code.contains("PAIR",true)||message.contains("pair",true)){
                                        OpenClawOperatorPrefs.setStatus(app,profile.id,OpenClawOperatorPrefs.Status("pairing_required",message,requestId))
                                        failRequest(done,socket,PairingRequired(requestId,if(requestId.isNotBlank())"$message · request $requestId" else message))
                                    }else{
                                        OpenClawOperatorPrefs.setStatus(app,profile.id,OpenClawOperatorPrefs.Status("error",message))
                                        failRequest(done,socket,IllegalStateException(message))
                                    }
                                    return
                                }
                                val payload=obj.optJSONObject("payload")?:JSONObject()
                                // A device token issued by the gateway is stored so the next
                                // connect authenticates with deviceToken and signs that token.
                                payload.optJSONObject("auth")?.optString("deviceToken")?.takeIf{it.isNotBlank()}?.let{OpenClawOperatorPrefs.saveToken(app,profile.id,it)}
                                OpenClawOperatorPrefs.setStatus(app,profile.id,OpenClawOperatorPrefs.Status("connected","Chat / Agents operator ready"))
                                // The actual method is sent only after the connect response is ok,
                                // reusing the same socket.
                                sentRun=webSocket.send(JSONObject().put("type","req").put("id",runId).put("method",method).put("params",params).toString())
                                if(!sentRun){failRequest(done,socket,IllegalStateException("OpenClaw RPC socket is not writable"))}
                            }else if(id==runId){
                                if(!obj.optBoolean("ok",false)){
                                    val error=obj.optJSONObject("error")?:JSONObject()
                                    failRequest(done,socket,IllegalStateException(error.optString("message","$method failed")))
                                    return
                                }
                                // The guard keeps a result from replacing an earlier failure or
                                // timeout. The normal close afterwards reaches onClosed, which
                                // sees the deferred already done.
                                if(!done.isCompleted) done.complete(obj.opt("payload"))
                                webSocket.close(1000,"PhoneBridge RPC complete")
                            }
                        }
                    }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    failRequest(done,socket,t)
                }
                override fun onClosed(webSocket: WebSocket, code:Int, reason:String) {
                    // Only a close before any result counts as a failure. A blank reason gets a
                    // fixed message.
                    if(!done.isCompleted) failRequest(done,socket,IllegalStateException(reason.ifBlank{"OpenClaw connection closed"}))
                }
            })
            // The finally block closes the socket even when the wait ends by timeout or coroutine
            // cancellation.
            try{done.await()}finally{socket?.close(1000,"PhoneBridge done")}
        }

    /**
     * The first outcome wins, because later calls, such as the onFailure that cancel may trigger,
     * find the deferred already completed. Cancel then drops the socket at once without a close
     * handshake.
     */
    private fun failRequest(done: CompletableDeferred<Any?>, socket: WebSocket?, throwable: Throwable) {
        if(!done.isCompleted) done.completeExceptionally(throwable)
        socket?.cancel()
    }
}
