/*
 * Turns key-down and key-up broadcasts from a BLE remote into short-press and long-press
 * callbacks. A key down posts a delayed runnable; if the key up arrives first the runnable is
 * cancelled and it counts as a short press, otherwise the runnable marks a long press.
 * bleControlState carries the press kind from the down or timeout to the up and is reset after
 * each up.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elletia.library.util.Logger

class BluetoothControlReceiver(private val context: Context) : BroadcastReceiver() {

    private var bluetoothControlCallback: BluetoothControlCallback? = null

    // Posts the long-press detection after a key down.
    private val handler = Handler()
    private var bleControlState = BLE_CONTROL_STATE_NONE
    /**
     * Runs on the Looper of the thread that constructed this receiver, since Handler() takes the
     * current thread's Looper.
     */
    private val longPressRunnable = Runnable {
        setBleControlState(BLE_CONTROL_STATE_LONG_PRESS)
        bluetoothControlCallback?.onBleKeyLongPress()
    }

    /**
     * Lets callers change which callback the next key up fires: KEY_DOWN gives onBleKeyUp,
     * LONG_PRESS gives onBleKeyLongPressUp, anything else neither.
     */
    fun setBleControlState(bleControlState: Int) {
        this.bleControlState = bleControlState
    }

    /**
     * Cancels a pending long press and resets the state, so the following key up fires neither
     * key-up callback.
     */
    fun removeLongPressRunnable() {
        bleControlState = BLE_CONTROL_STATE_NONE
        handler.removeCallbacks(longPressRunnable)
    }

    fun registerReceiver(
        bluetoothControlCallback: BluetoothControlCallback
    ): BluetoothControlReceiver {
        this.bluetoothControlCallback = bluetoothControlCallback
        val filter = IntentFilter()
        filter.addAction(MT_MANAGER_GATT_KEY_BUTTON_DOWN)
        filter.addAction(MT_MANAGEB_GATT_KEY_BUTTON_UP)
        context.registerReceiver(this, filter)
        // The same filter is registered with the system and with LocalBroadcastManager, so keys
        // are handled whether sent globally or in-process; unRegisterReceiver removes both.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
        return this
    }

    fun unRegisterReceiver() {
        context.unregisterReceiver(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        bluetoothControlCallback = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(TAG_LOG, "action ${intent.action}")
        // Every received action is reported first, before any key handling.
        bluetoothControlCallback?.onReceiveAction(intent.action!!)
        when (intent.action) {
            MT_MANAGER_GATT_KEY_BUTTON_DOWN -> {
                bleControlState = BLE_CONTROL_STATE_KEY_DOWN
                bluetoothControlCallback?.onBleKeyDown()
                // A second key down before the up posts another copy; removeCallbacks on the up
                // drops all pending copies.
                handler.postDelayed(
                    longPressRunnable, LONG_PRESS_DELAY_MILLIS
                )
            }
            MT_MANAGEB_GATT_KEY_BUTTON_UP -> {
                handler.removeCallbacks(longPressRunnable)
                when (bleControlState) {
                    BLE_CONTROL_STATE_KEY_DOWN -> {
                        bluetoothControlCallback?.onBleKeyUp()
                    }
                    BLE_CONTROL_STATE_LONG_PRESS -> {
                        bluetoothControlCallback?.onBleKeyLongPressUp()
                    }
                }
                bleControlState = BLE_CONTROL_STATE_NONE
            }
        }
    }

    interface BluetoothControlCallback {
        fun onBleKeyDown()
        fun onBleKeyLongPress()
        fun onBleKeyUp()
        fun onBleKeyLongPressUp()
        fun onReceiveAction(action: String)
    }

    companion object {
        private val TAG_LOG = BluetoothControlReceiver::class.java.simpleName
        private const val LONG_PRESS_DELAY_MILLIS = 500L

        // Key actions broadcast by the BLE remote
        const val MT_MANAGER_GATT_KEY_BUTTON_DOWN =
            "com.renvozo.bluetooth.blesdk.gatt.key.down"
        const val MT_MANAGEB_GATT_KEY_BUTTON_UP =
            "com.renvozo.bluetooth.blesdk.gatt.key.up"

        private const val BLE_CONTROL_STATE_NONE = 1
        const val BLE_CONTROL_STATE_KEY_DOWN = 2
        const val BLE_CONTROL_STATE_LONG_PRESS = 3


    }
}
