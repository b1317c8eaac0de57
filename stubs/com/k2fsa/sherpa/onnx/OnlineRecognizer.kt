// Stand-in for the sherpa-onnx library, which no registry here serves. It loads no model: it reads
// the tone code described in README.md (one tone per UTF-8 byte, pitch 300 + 25 x byte Hz) instead.
package com.k2fsa.sherpa.onnx

import java.io.File

data class OnlineZipformer2CtcModelConfig(val model: String)

data class OnlineModelConfig(
    val zipformer2Ctc: OnlineZipformer2CtcModelConfig,
    val tokens: String,
    val numThreads: Int
)

data class FeatureConfig(val sampleRate: Int, val featureDim: Int, val dither: Float)

data class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float
)

data class EndpointConfig(val rule1: EndpointRule, val rule2: EndpointRule, val rule3: EndpointRule)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val enableEndpoint: Boolean,
    val endpointConfig: EndpointConfig,
    val decodingMethod: String,
    val maxActivePaths: Int
)

data class OnlineRecognizerResult(val text: String)

/**
 * Of the config, only the two file paths, enableEndpoint and the endpoint rules are used here.
 * decodingMethod, maxActivePaths, numThreads and the feature settings, which sherpa-onnx applies,
 * have no effect.
 */
class OnlineRecognizer(private val config: OnlineRecognizerConfig) {
    init {
        // Like the library, refuse to start without the files that the config names.
        for (path in listOf(config.modelConfig.zipformer2Ctc.model, config.modelConfig.tokens)) {
            require(File(path).isFile) { "No such file: $path" }
        }
    }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream) = stream.ready()

    fun decode(stream: OnlineStream) = stream.decodeReady()

    fun getResult(stream: OnlineStream) = OnlineRecognizerResult(stream.text())

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val rules = config.endpointConfig
        return listOf(rules.rule1, rules.rule2, rules.rule3).any {
            (!it.mustContainNonSilence || stream.voicedSeen)
                    && stream.trailingFrames / 100f >= it.minTrailingSilence
                    && stream.frames / 100f >= it.minUtteranceLength
        }
    }

    /**
     * Does nothing here, whereas in sherpa-onnx it frees the native recognizer.
     */
    fun release() {}
}

/** Cuts the audio into 10 ms frames; each run of voiced frames is one byte, read from its pitch. */
class OnlineStream {
    private var pending = FloatArray(0)
    private var sampleRate = 16000
    private val bytes = ArrayList<Byte>()
    private var runSamples = 0
    private var runCrossings = 0
    private var lastSample = 0f
    internal var voicedSeen = false
    internal var frames = 0
    internal var trailingFrames = 0

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        pending += samples
    }

    fun inputFinished() {
        decodeReady()
        if (pending.isNotEmpty()) decodeFrame(pending.size)
        closeRun()
    }

    fun release() {
        pending = FloatArray(0)
        bytes.clear()
    }

    internal fun ready() = pending.size >= sampleRate / 100

    internal fun decodeReady() {
        while (ready()) decodeFrame(sampleRate / 100)
    }

    private fun decodeFrame(size: Int) {
        val frame = pending.copyOfRange(0, size)
        pending = pending.copyOfRange(size, pending.size)
        frames++
        if (Math.sqrt(frame.sumOf { it * it.toDouble() } / size) < 0.01) {
            trailingFrames++
            closeRun()
            return
        }
        voicedSeen = true
        trailingFrames = 0
        for (sample in frame) {
            if (runSamples > 0 && (sample < 0) != (lastSample < 0)) runCrossings++
            lastSample = sample
            runSamples++
        }
    }

    private fun closeRun() {
        if (runSamples == 0) return
        val frequency = runCrossings.toDouble() * sampleRate / (2 * runSamples)
        bytes += Math.round((frequency - 300) / 25).coerceIn(0L, 255L).toByte()
        runSamples = 0
        runCrossings = 0
    }

    internal fun text(): String {
        // An unfinished last character is left out.
        var end = 0
        while (end < bytes.size) {
            val lead = bytes[end].toInt() and 0xff
            val length = when {
                lead >= 0xf0 -> 4
                lead >= 0xe0 -> 3
                lead >= 0xc0 -> 2
                else -> 1
            }
            if (end + length > bytes.size) break
            end += length
        }
        return String(bytes.subList(0, end).toByteArray(), Charsets.UTF_8)
    }
}
