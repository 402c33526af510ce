/*
 * Manages the microphone and playback route of one voice call through AudioManager and the WebRTC
 * audio module. start switches to communication mode and registers device, recording and (on API
 * 31+) communication-device listeners, all delivered on the given handler. Each event and each
 * selectInput or selectOutput call ends in refresh, which drops stale selections and sends a new
 * snapshot to onChange. close must come last: it unregisters everything, undoes any route it set
 * and restores the earlier mode.
 */
package com.lorvevik.launch.game

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import org.webrtc.audio.JavaAudioDeviceModule

/** Tracks Android's separate capture source and playback route for one voice call. */
internal class VoiceAudioRoutes(
    private val manager:AudioManager,
    private val device:JavaAudioDeviceModule,
    private val handler:Handler,
    private val onChange:(VoiceAudioState) -> Unit
){
    /**
     * Captured at construction, before start changes the mode, so close can put it back.
     */
    private val previousMode=manager.mode
    /**
     * Only read below API 31, where speaker routing uses the speakerphone flag; on newer releases
     * it is always false.
     */
    private val previousSpeaker=android.os.Build.VERSION.SDK_INT<31&&manager.isSpeakerphoneOn
    private var preferredInput:Int?=null
    private var preferredOutput:Int?=null
    private var activeInput:AudioDeviceInfo?=null
    private var error:String?=null
    private var closed=false
    /**
     * True while this object has forced the speakerphone flag, so close and a later automatic
     * selection restore previousSpeaker.
     */
    private var changedSpeaker=false
    /**
     * Set only on API 31+ by listenCommunicationDevice; otherwise null and skipped by close.
     */
    private var unregisterCommunicationListener:(() -> Unit)?=null
    private val audioDevices=object:AudioDeviceCallback(){
        override fun onAudioDevicesAdded(addedDevices:Array<AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices:Array<AudioDeviceInfo>) = refresh()
    }
    private val recordings=object:AudioManager.AudioRecordingCallback(){
        override fun onRecordingConfigChanged(configs:MutableList<AudioRecordingConfiguration>) = updateRecording(configs)
    }

    fun start(){
        manager.mode=AudioManager.MODE_IN_COMMUNICATION
        manager.registerAudioDeviceCallback(audioDevices,handler)
        manager.registerAudioRecordingCallback(recordings,handler)
        if(android.os.Build.VERSION.SDK_INT>=31) listenCommunicationDevice()
        // Seeds activeInput from recordings already running instead of waiting for the first
        // callback.
        updateRecording(manager.activeRecordingConfigurations)
    }

    fun selectInput(id:Int){
        val selected=inputDevices().firstOrNull { it.id==id }
        // An id missing from the current microphones keeps the old preference and only sets the
        // error.
        if(selected==null)error="Bu mikrofon artık bağlı değil."
        else{
            device.setPreferredInputDevice(selected)
            preferredInput=id
            error=null
        }
        refresh()
    }

    fun selectOutput(id:Int?){
        // A null id means automatic routing; a non-null id that is no longer listed gives a null
        // device, so the selection fails.
        val device=id?.let { selectedId -> outputDevices().firstOrNull { it.id==selectedId } }
        var selected=false
        if(id==null||device!=null){
            if(android.os.Build.VERSION.SDK_INT>=31){
                // setCommunicationDevice returns false when Android refuses the route; clearing is
                // needed only if a route was set earlier.
                selected=if(device!=null)manager.setCommunicationDevice(device) else {
                    if(preferredOutput!=null)manager.clearCommunicationDevice()
                    true
                }
            } else {
                // Below API 31 only speaker versus earpiece can be chosen. Example: picking the
                // earpiece sets the flag false and changedSpeaker true; choosing automatic
                // afterwards restores previousSpeaker and resets changedSpeaker, while automatic
                // with nothing changed leaves the flag alone.
                if(device!=null||changedSpeaker){
                    manager.isSpeakerphoneOn=device?.type==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER||(device==null&&previousSpeaker)
                    changedSpeaker=device!=null
                }
                selected=true
            }
        }
        // On failure the previous preferredOutput is kept.
        if(selected)preferredOutput=id
        error=if(selected)null else "Android bu ses çıkışına geçemedi."
        refresh()
    }

    fun close(){
        // Repeat calls do nothing, and the flag also stops late callbacks from reaching onChange.
        if(closed)return
        closed=true
        manager.unregisterAudioDeviceCallback(audioDevices)
        manager.unregisterAudioRecordingCallback(recordings)
        unregisterCommunicationListener?.invoke()
        if(android.os.Build.VERSION.SDK_INT>=31){
            if(preferredOutput!=null)manager.clearCommunicationDevice()
        } else if(changedSpeaker)manager.setSpeakerphoneOn(previousSpeaker)
        // Restores the old mode only if nothing has switched it away from communication meanwhile.
        if(manager.mode==AudioManager.MODE_IN_COMMUNICATION)manager.mode=previousMode
    }

    @RequiresApi(Build.VERSION_CODES.S) private fun listenCommunicationDevice(){
        val listener=android.media.AudioManager.OnCommunicationDeviceChangedListener { refresh() }
        // The executor posts to handler so this listener runs on the same thread as the other
        // callbacks.
        manager.addOnCommunicationDeviceChangedListener({ task -> handler.post(task) },listener)
        unregisterCommunicationListener={ manager.removeOnCommunicationDeviceChangedListener(listener) }
    }
    private fun updateRecording(configs:List<AudioRecordingConfiguration>){
        // Takes the first voice-communication capture; from API 29 silenced clients are skipped,
        // and no match clears activeInput.
        activeInput=configs.firstOrNull { config ->
            config.clientAudioSource==MediaRecorder.AudioSource.VOICE_COMMUNICATION&&(android.os.Build.VERSION.SDK_INT<29||!config.isClientSilenced)
        }?.audioDevice
        refresh()
    }
    private fun inputDevices()=manager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { it.type in microphoneTypes }
    private fun outputDevices():List<AudioDeviceInfo>{
        if(android.os.Build.VERSION.SDK_INT>=31)return manager.availableCommunicationDevices
        val outputs=manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // When any device in legacyAutomaticTypes is connected, the earpiece is left out, so only
        // the speaker is offered besides automatic routing.
        val automatic=outputs.any { it.type in legacyAutomaticTypes }
        return outputs.filter { it.type==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER||(it.type==AudioDeviceInfo.TYPE_BUILTIN_EARPIECE&&!automatic) }
    }
    private fun refresh(){
        if(closed)return
        val inputs=inputDevices()
        val outputs=outputDevices()
        // Drops preferences whose devices disappeared; for output on API 31+ the stale
        // communication route is cleared as well.
        if(preferredInput!=null&&inputs.none { it.id==preferredInput })preferredInput=null
        if(preferredOutput!=null&&outputs.none { it.id==preferredOutput }){
            if(android.os.Build.VERSION.SDK_INT>=31)manager.clearCommunicationDevice()
            preferredOutput=null
        }
        val routedOutput=if(android.os.Build.VERSION.SDK_INT>=31)manager.communicationDevice else null
        onChange(VoiceAudioState(
            inputs=inputs.map { VoiceAudioDevice(it.id,routeLabel(it)) },
            outputs=outputs.map { VoiceAudioDevice(it.id,routeLabel(it)) },
            preferredInput=preferredInput,
            preferredOutput=preferredOutput,
            activeInput=activeInput?.takeIf { microphone -> inputs.any { it.id==microphone.id } }?.let(::routeLabel),
            activeOutput=routedOutput?.let(::routeLabel),error=error
        ))
    }
}
