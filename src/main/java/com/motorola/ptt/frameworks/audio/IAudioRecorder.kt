/*
 * Interface for audio capture with a sampling rate, an enable switch, start/stop, and release.
 */
package com.motorola.ptt.frameworks.audio

interface IAudioRecorder {
    fun getSamplingRate(): Int
    fun enableRecording(isEnabled: Boolean)
    fun startRecording(samplesPerBuffer: Int)
    fun stopRecording()
    fun release()
}
