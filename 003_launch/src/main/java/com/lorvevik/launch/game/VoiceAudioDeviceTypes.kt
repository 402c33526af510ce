/*
 * Defines which device types count as microphones and which, before API 31, hide the earpiece,
 * plus routeLabel, which builds the name shown for a device. VoiceAudioRoutes uses the sets to
 * filter its lists and calls routeLabel for every listed and active device.
 */
package com.lorvevik.launch.game

import android.media.AudioDeviceInfo
import android.os.Build

internal val microphoneTypes=setOf(
    AudioDeviceInfo.TYPE_BUILTIN_MIC,AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_USB_DEVICE,AudioDeviceInfo.TYPE_USB_ACCESSORY,
    AudioDeviceInfo.TYPE_USB_HEADSET,AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,AudioDeviceInfo.TYPE_LINE_ANALOG,
    AudioDeviceInfo.TYPE_LINE_DIGITAL
)
/**
 * A connected device of any of these types hides the earpiece in VoiceAudioRoutes.outputDevices on
 * older releases.
 */
internal val legacyAutomaticTypes=setOf(
    AudioDeviceInfo.TYPE_WIRED_HEADSET,AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_DEVICE,AudioDeviceInfo.TYPE_USB_ACCESSORY,
    AudioDeviceInfo.TYPE_USB_HEADSET,AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,AudioDeviceInfo.TYPE_LINE_ANALOG,
    AudioDeviceInfo.TYPE_LINE_DIGITAL,AudioDeviceInfo.TYPE_HEARING_AID
)

internal fun routeLabel(info:AudioDeviceInfo):String{
    val routeType=when(info.type){
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE->"Hoparlör"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE->"Telefon ahizesi"
        // The same type covers both directions, so isSource picks the microphone label.
        AudioDeviceInfo.TYPE_WIRED_HEADSET->
            if(info.isSource)"Kablolu kulaklık mikrofonu" else "Kablolu kulaklık"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES->"Kablolu kulaklık"
        AudioDeviceInfo.TYPE_USB_HEADSET,AudioDeviceInfo.TYPE_USB_DEVICE,AudioDeviceInfo.TYPE_USB_ACCESSORY->"USB ses aygıtı"
        AudioDeviceInfo.TYPE_BUILTIN_MIC->"Dahili mikrofon"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,AudioDeviceInfo.TYPE_BLE_SPEAKER->"Bluetooth"
        AudioDeviceInfo.TYPE_HEARING_AID->"İşitme cihazı"
        else->"Ses aygıtı"
    }
    // Built-in routes keep the plain label; other routes get the product name when it adds something.
    if(info.type in setOf(
            AudioDeviceInfo.TYPE_BUILTIN_MIC,AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE
        ))return routeType
    val product=info.productName.toString().trim()
    // Example: a Bluetooth headset whose product name differs from the device model and the type
    // label gets "Bluetooth · <name>"; a blank name, or one equal to Build.MODEL, keeps only the
    // type label.
    return if(product.isEmpty()||product==Build.MODEL||product==routeType)routeType else "$routeType · $product"
}
