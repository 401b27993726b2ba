/*
 * Runs speech-to-text capture sessions on the platform SpeechRecognizer and answers each command
 * with a JSON payload holding a capture id and, where it applies, a status and transcript. The
 * public suspend commands take a mutex, record the single active Capture and move recognizer calls
 * onto the main thread. The recognizer's listener callbacks gather final and partial text into
 * that Capture. A continuous capture keeps restarting the recognizer until stop or cancel, while a
 * one-shot capture ends at its first result. Whichever side finishes first completes the Capture's
 * deferred and clears it.
 */
package net.cylarex.phonebridge3

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject
import org.alvevex.kdeconnect.helpers.LifecycleHelper

object PhoneBridgePushToTalk {
    /**
     * Lets start, stop, cancel and once run one at a time, so two commands cannot both create or
     * finalize a capture.
     */
    private val commandMutex = Mutex()

    /**
     * This is the only capture in progress. Writes go through stateLock, and the listener
     * callbacks on the main thread read it directly to check they still own it.
     */
    @Volatile
    private var active: Capture? = null
    private val stateLock = Any()

    suspend fun start(context: Context): JSONObject = commandMutex.withLock {
        // A capture that is already running is reported by its id and left as it is. The readiness
        // checks run only when a new capture is about to start.
        synchronized(stateLock) { active }?.let { return@withLock JSONObject().put("captureId", it.id) }; requireReady(context)
        // The capture is registered before it is dispatched to the main thread, so the ownership
        // check in createAndStart passes.
        val capture = Capture(UUID.randomUUID().toString()); synchronized(stateLock) { active = capture }
        // If the recognizer cannot be created or started, cleanup clears active before the error
        // is rethrown, so the next start is not blocked.
        try { withContext(Dispatchers.Main) { createAndStart(context.applicationContext, capture) } } catch (t: Throwable) { cleanup(capture); throw t }
        JSONObject().put("captureId", capture.id)
    }

    suspend fun stop(): JSONObject = commandMutex.withLock {
        // With no capture in progress, the id in the reply is newly generated and matches no
        // capture.
        val capture = synchronized(stateLock) { active } ?: return@withLock JSONObject().put("captureId", UUID.randomUUID().toString()).put("status", "idle")
        // The flag is set before stopListening, so the onResults and onError that follow complete
        // the capture instead of restarting it.
        capture.stopRequested = true
        withContext(Dispatchers.Main) { runCatching { capture.recognizer?.stopListening() } }
        // Waits up to 5 seconds for the listener's payload. If none arrives, the reply is built
        // from whatever finals and partial text were collected.
        withTimeoutOrNull(5_000) { capture.completion.await() } ?: finalizeCapture(capture, statusForTranscript(capture))
    }

    suspend fun cancel(): JSONObject = commandMutex.withLock {
        val capture = synchronized(stateLock) { active } ?: return@withLock JSONObject().put("captureId", UUID.randomUUID().toString()).put("status", "idle")
        // With cancelled set, onResults drops any late result and onError completes with status
        // cancelled.
        capture.cancelled = true; capture.stopRequested = true
        withContext(Dispatchers.Main) { runCatching { capture.recognizer?.cancel() } }
        // Finalizes at once, without waiting for the listener, and leaves the transcript out.
        finalizeCapture(capture, "cancelled", false)
    }

    suspend fun once(context: Context): JSONObject = commandMutex.withLock {
        // Unlike start, a capture already in progress is reported as busy instead of being reused.
        synchronized(stateLock) { active }?.let { return@withLock JSONObject().put("captureId", it.id).put("status", "busy") }; requireReady(context)
        val capture = Capture(UUID.randomUUID().toString(), oneShot = true); synchronized(stateLock) { active = capture }
        try { withContext(Dispatchers.Main) { createAndStart(context.applicationContext, capture) } } catch (t: Throwable) { cleanup(capture); throw t }
        // If no result arrives in time, ask the recognizer to stop and give it a short grace period before finalizing.
        withTimeoutOrNull(12_000) { capture.completion.await() } ?: run { capture.stopRequested = true; withContext(Dispatchers.Main) { runCatching { capture.recognizer?.stopListening() } }; withTimeoutOrNull(2_000) { capture.completion.await() } ?: finalizeCapture(capture, statusForTranscript(capture)) }
    }

    /**
     * Must run on the main thread. It throws if another command replaced the active capture before
     * this dispatch ran.
     */
    private fun createAndStart(context: Context, capture: Capture) {
        if (active !== capture) throw IllegalStateException("PTT capture ownership changed")
        val recognizer = SpeechRecognizer.createSpeechRecognizer(context); capture.recognizer = recognizer
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit; override fun onBeginningOfSpeech() = Unit; override fun onRmsChanged(rmsdB: Float) = Unit; override fun onBufferReceived(buffer: ByteArray?) = Unit; override fun onEndOfSpeech() = Unit; override fun onEvent(eventType: Int, params: Bundle?) = Unit
            // An empty partial result keeps the earlier text. For example, "hello" followed by an
            // empty bundle stays "hello".
            override fun onPartialResults(partialResults: Bundle?) { capture.partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty().ifEmpty { capture.partial } }
            // A non-empty top result is added to finals and clears partial. A continuous capture
            // then listens again, while one-shot or stop-requested captures complete.
            override fun onResults(results: Bundle?) { if (active !== capture || capture.cancelled) return; results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.let { capture.finals += it; capture.partial = "" }; if (capture.oneShot || capture.stopRequested) completeFromListener(capture) else restart(context, capture) }
            // Timeouts, no-match and busy errors only restart listening for a continuous capture; other errors end it.
            override fun onError(error: Int) { if (active !== capture) return; if (capture.cancelled) return completeFromListener(capture, "cancelled", false); val benign = error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY; if (capture.stopRequested || capture.oneShot) completeFromListener(capture) else if (benign) restart(context, capture) else completeFromListener(capture) }
        })
        // Every later restart reuses a freshly built intent with the same extras.
        recognizer.startListening(recognizerIntent())
    }

    /**
     * Asks for free-form partial and final results. It ends an utterance after 1200 ms of silence,
     * or possibly after 700 ms. Up to five alternatives are requested, but only the first is read.
     */
    private fun recognizerIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true); putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_200L); putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 700L)
    }

    /**
     * The conditions are checked again after the 180 ms delay, because stop or cancel may have run
     * in between. If restarting fails, the capture ends with what it has.
     */
    private fun restart(context: Context, capture: Capture) { if (active === capture && !capture.stopRequested && !capture.cancelled) Handler(context.mainLooper).postDelayed({ if (active === capture && !capture.stopRequested && !capture.cancelled) runCatching { capture.recognizer?.startListening(recognizerIntent()) }.onFailure { completeFromListener(capture) } }, 180) }
    /**
     * The first completion wins and later calls return without changing the payload.
     */
    private fun completeFromListener(capture: Capture, forcedStatus: String? = null, includeTranscript: Boolean = true) { if (capture.completion.isCompleted) return; capture.completion.complete(buildPayload(capture, forcedStatus ?: statusForTranscript(capture), includeTranscript)); cleanup(capture) }
    /**
     * Joins finals with spaces and adds the partial text unless it repeats the last final. For
     * finals ["turn on", "lights"], a partial of "lights" gives "turn on lights", and "now" gives
     * "turn on lights now".
     */
    private fun transcript(capture: Capture): String { val all = capture.finals.toMutableList(); capture.partial.trim().takeIf(String::isNotEmpty)?.let { if (all.lastOrNull()?.trim() != it) all += it }; return all.map(String::trim).filter(String::isNotEmpty).joinToString(" ").trim() }
    private fun statusForTranscript(capture: Capture) = if (transcript(capture).isBlank()) "empty" else "queued"
    private fun buildPayload(capture: Capture, status: String, includeTranscript: Boolean) = JSONObject().put("captureId", capture.id).apply { if (includeTranscript) transcript(capture).takeIf(String::isNotBlank)?.let { put("transcript", it) } }.put("status", status)
    /**
     * Returns its own payload even when the deferred already holds the listener's result.
     */
    private fun finalizeCapture(capture: Capture, status: String, includeTranscript: Boolean = true) = buildPayload(capture, status, includeTranscript).also { if (!capture.completion.isCompleted) capture.completion.complete(it); cleanup(capture) }
    /**
     * active is cleared only if it still points at this capture, so a newer capture is never
     * dropped. Teardown is posted to the main looper, and each call runs inside runCatching.
     */
    private fun cleanup(capture: Capture) { synchronized(stateLock) { if (active === capture) active = null }; Handler(Looper.getMainLooper()).post { runCatching { capture.recognizer?.cancel() }; runCatching { capture.recognizer?.destroy() }; capture.recognizer = null } }
    private fun granted(context: Context, permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    /**
     * Both the process lifecycle, at least STARTED, and LifecycleHelper must report foreground.
     */
    private fun requireForeground() { if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || !LifecycleHelper.isInForeground()) throw IllegalStateException("NODE_BACKGROUND_UNAVAILABLE: command requires foreground") }
    /**
     * Checks run in order: foreground, then microphone permission (a SecurityException), then
     * recognizer availability.
     */
    private fun requireReady(context: Context) { requireForeground(); if (!granted(context, Manifest.permission.RECORD_AUDIO)) throw SecurityException("MIC_PERMISSION_REQUIRED: grant Microphone permission"); if (!SpeechRecognizer.isRecognitionAvailable(context)) throw IllegalStateException("UNAVAILABLE: Speech recognizer unavailable") }
    /**
     * Holds state shared by the command coroutines and the main-thread listener. completion
     * resolves once with the payload that stop or once returns.
     */
    private data class Capture(val id: String, val oneShot: Boolean = false, val completion: CompletableDeferred<JSONObject> = CompletableDeferred(), val finals: MutableList<String> = mutableListOf(), var partial: String = "", var stopRequested: Boolean = false, var cancelled: Boolean = false, var recognizer: SpeechRecognizer? = null)
}
