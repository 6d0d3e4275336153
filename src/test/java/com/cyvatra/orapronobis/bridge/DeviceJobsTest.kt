/*
 * Robolectric tests of device-facing bridge methods: speech, microphone routing, native recording
 * and a biometric key vault. Each launches the host activity, calls the plugin through Page and
 * plays the device's side by hand through Robolectric shadows. That means running engine
 * callbacks, registering audio devices, answering the permission prompt and firing biometric
 * success. Calls that wait on the device use page.begin to start and page.answer to collect the
 * result after the test has supplied the device's response. A private helper reaches into the
 * androidx biometric view model so the success carries the cipher the app bound to the prompt.
 */
package com.cyvatra.orapronobis.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.media.AudioPort
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.util.Base64
import com.cyvatra.orapronobis.Host
import com.cyvatra.orapronobis.Page
import com.getcapacitor.JSObject
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {

    @Test
    fun speechSpeaksThroughTheEngineAndReportsItsEvents() {
        val page = Page(Host.launch().get())
        // listen returns a function giving the latest payload of the named event, or null before
        // any arrives.
        val starts = page.listen("oraSpeechStart")
        val ends = page.listen("oraSpeechEnd")
        page.call("speakText", JSObject().put("text", "Ora pro nobis").put("utteranceId", "u1"))
        // The engine is created in the background after the call, so its shadow is awaited before
        // use.
        Host.until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow never reports init on its own; success is supplied here, and only then is the
        // text spoken.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        Host.until { engine.lastSpokenText == "Ora pro nobis" }
        // Utterance progress is fired by hand, and the plugin relays it as start and end events
        // carrying the utterance id.
        engine.utteranceProgressListener.onStart("u1")
        engine.utteranceProgressListener.onDone("u1")
        Host.until { starts()?.getString("id") == "u1" }
        Host.until { ends()?.getString("id") == "u1" }
        page.call("stopSpeech")
        Host.until { engine.isStopped }
        // A call without text is rejected with this message.
        assertEquals("text is required", page.rejection("speakText"))
    }

    @Test
    fun microphoneChoiceListsInputsRoutesAndFallsBack() {
        val activity = Host.launch().get()
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A USB headset that the next lines register both as an input and as a communication
        // device.
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()
        // A microphone is a source port; the builder leaves the role unset.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(usb, "mPort"), "mRole", AudioPort.ROLE_SOURCE)
        shadowOf(am).setInputDevices(listOf(usb))
        shadowOf(am).setAvailableCommunicationDevices(listOf(usb))
        val page = Page(activity)
        // The listed device carries a kind derived from its type, its product name and a key for
        // applyAudioInput.
        val device = page.call("listAudioInputs").getJSONArray("devices").getJSONObject(0)
        assertEquals("usb", device.getString("kind"))
        assertEquals(usb.productName.toString(), device.getString("name"))

        val applied = page.call("applyAudioInput", JSObject().put("key", device.getString("key")))
        assertEquals(true, applied.getBoolean("applied"))
        assertEquals(false, applied.getBoolean("fellBack"))
        // Applying the listed key routes communication to that device.
        assertEquals(usb, am.communicationDevice)
        // An unknown key does not fail; it reports fellBack with applied false.
        val gone = page.call("applyAudioInput", JSObject().put("key", "bt:00:11"))
        assertEquals(false, gone.getBoolean("applied"))
        assertEquals(true, gone.getBoolean("fellBack"))
        page.call("applyAudioInput", JSObject().put("key", device.getString("key")))
        page.call("clearAudioInput")
        // Clearing after a fresh apply leaves no communication device set.
        assertEquals(null, am.communicationDevice)
    }

    @Test
    fun nativeTakeAsksForTheMicrophoneRecordsToItsFileAndReadsBackInChunks() {
        val activity = Host.launch().get()
        val page = Page(activity)
        // The user answers the prompt; Android hands the answer back under the request code the plugin asked with.
        fun answered(result: Int): JSObject {
            // begin starts the call without waiting for its answer, which only arrives after the
            // permission result below.
            val id = page.begin("startNativeRecording")
            // The permission request shows up as an activity started for result; its intent is
            // used to route the answer back.
            val prompt = shadowOf(activity).nextStartedActivityForResult
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // The app permission is granted before the result is delivered so that a later
            // permission check by the plugin agrees with a granted answer.
            if (result == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            }
            shadowOf(activity).receiveResult(
                prompt.intent, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)),
            )
            return page.answer(id)
        }
        // A denied prompt resolves with reason permission, and a granted one starts recording.
        assertEquals("permission", answered(PackageManager.PERMISSION_DENIED).getString("reason"))
        assertEquals(true, answered(PackageManager.PERMISSION_GRANTED).getBoolean("started"))
        // A second start while recording answers busy instead of starting again.
        assertEquals("busy", page.call("startNativeRecording").getString("reason"))
        // Where a device's recorder would write the take, the test writes its bytes.
        val take = ByteArray(700) { (it * 7).toByte() }
        File(activity.filesDir, "homily-native-take.m4a").writeBytes(take)
        // Stopping reports the size of whatever is in the take file.
        assertEquals(take.size.toLong(), page.call("stopNativeRecording").getLong("sizeBytes"))

        val read = ByteArrayOutputStream()
        // Each read asks for 256 bytes from the count read so far, which for 700 bytes is three
        // calls of 256, 256 and 188. eof is true on the last call.
        do {
            val chunk = page.call("readNativeTakeChunk", JSObject().put("offset", read.size()).put("length", 256))
            read.write(Base64.decode(chunk.getString("data"), Base64.NO_WRAP))
        } while (!chunk.getBoolean("eof"))
        assertArrayEquals(take, read.toByteArray())

        page.call("discardNativeTake")
        val after = page.call("readNativeTakeChunk")
        // After discarding, a read with no arguments reports eof at size 0 rather than rejecting.
        assertEquals(true, after.getBoolean("eof"))
        assertEquals(0L, after.getLong("sizeBytes"))
    }

    @Test
    fun biometricVaultSealsAndUnsealsTheKeyBehindThePrompt() {
        val activity = Host.launch().get()
        // The manager is told authentication is possible, but unlock still rejects until a key is
        // enrolled.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val page = Page(activity)
        assertEquals("not-enrolled", page.rejection("vaultBiometricUnlock"))
        // A 32-byte key in base64, no line wraps, the same form unlock returns.
        val vaultKey = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)

        // Starts a method that raises the biometric prompt, waits for the prompt, succeeds it with
        // the bound cipher and returns the answer.
        fun prompted(method: String, args: JSObject = JSObject()): JSObject {
            val id = page.begin(method, args)
            Host.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
            succeedWithTheBoundCipher(activity)
            return page.answer(id)
        }
        assertEquals(true, prompted("vaultBiometricEnroll", JSObject().put("keyB64", vaultKey)).getBoolean("ok"))
        val status = page.call("vaultBiometricStatus")
        assertEquals(true, status.getBoolean("available"))
        assertEquals(true, status.getBoolean("enrolled"))
        // Unlock returns exactly the base64 key that was enrolled.
        assertEquals(vaultKey, prompted("vaultBiometricUnlock").getString("keyB64"))
        // A new enrollment left at its prompt has dropped the old key, and the old data with it.
        page.begin("vaultBiometricEnroll", JSObject().put("keyB64", vaultKey))
        assertFalse(page.call("vaultBiometricStatus").getBoolean("enrolled"))
        // Clearing when already not enrolled still leaves status false, and unlock again rejects
        // as not-enrolled.
        page.call("vaultBiometricClear")
        assertFalse(page.call("vaultBiometricStatus").getBoolean("enrolled"))
        assertEquals("not-enrolled", page.rejection("vaultBiometricUnlock"))
    }

    /**
     * The prompt's success as a device gives it: the shadow's session answers with the cipher the
     * app bound to the prompt (ShadowBiometricPrompt's own success carries no CryptoObject).
     */
    private fun succeedWithTheBoundCipher(activity: FragmentActivity) {
        // The view model is looked up by name through the activity's ViewModelProvider so the same
        // instance the prompt used is returned.
        val model = Class.forName("androidx.biometric.BiometricViewModel")
        @Suppress("UNCHECKED_CAST")
        val viewModel = ViewModelProvider(activity)[model as Class<ViewModel>]
        val crypto = model.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }
            .invoke(viewModel) as androidx.biometric.BiometricPrompt.CryptoObject
        // The shadow's current session holds the callback the app passed to authenticate.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        val callback = ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback")
        // Reset before succeeding, so the next wait for a current prompt only ends on a prompt
        // shown after this one.
        ShadowBiometricPrompt.reset()
        // The cipher from the androidx CryptoObject is rewrapped in the platform CryptoObject the
        // callback expects.
        callback.onAuthenticationSucceeded(
            BiometricPrompt.AuthenticationResult(
                BiometricPrompt.CryptoObject(crypto.cipher!!),
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC,
            ),
        )
    }
}
