/*
 * Shows a debug screen with two switches, a camera-id spinner and read-only texts for the app
 * version code, build properties and vendor library versions. onCreate fills the id list, wires
 * the listeners and reads every text once. onResume pulls the current raw-shot property,
 * screenshot flag and debug camera id back into the widgets. The choices live in static DebugInfo
 * fields and in a system property set through the HIDL client, so they outlast the activity.
 */
package com.elletia.debug

import android.os.Bundle
import android.os.SystemProperties
import android.view.View
import android.widget.AdapterView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ralvilia.cam.R
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.MCameraManager
import com.elletia.library.util.Logger

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.LinkedList

import org.angmarch.views.NiceSpinner

class DebugActivity : AppCompatActivity() {
    /**
     * Index 0 holds the placeholder "Non", so spinner positions match list indexes and position 0
     * means no debug camera.
     */
    private val idList: ArrayList<String> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        idList.add("Non")
        for (id: String in MCameraManager.cameraIdList) {
            idList.add(id)
        }
        // The spinner gets its own copy, while idList stays the lookup for positions in the
        // listener and in onResume.
        val dataset = LinkedList(idList)

        val mRawSwitch = findViewById<Switch>(R.id.switch1)
        // The raw-shot flag is written as "1" or "0" to a system property through the HIDL client
        // rather than kept in the app.
        mRawSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val value: String = if (isChecked) "1" else "0"
            MeituHidlClient.getInstance().setPropertyExpose("sys.meitu.cam.mtraw_enable", value)
            Logger.d("DebugActivity", "set raw shot switch to $isChecked")
        }
        val mScreenShotSwitch = findViewById<Switch>(R.id.switch2)
        // The screenshot flag lives only in a static field, so it resets when the process ends.
        mScreenShotSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            DebugInfo.IS_SCREEN_SHOT_ENABLED = isChecked
            Logger.d("DebugActivity", "set screen shot switch to $isChecked")
        }
        findViewById<NiceSpinner>(R.id.nice_spinner).attachDataSource(dataset)
        findViewById<NiceSpinner>(R.id.nice_spinner).setOnItemSelectedListener(OnIdSelectedListener())

        // The installed package's versionCode is shown next to the package name.
        val info = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.camera_version_title).setText(
            "$packageName: "
        )
        findViewById<TextView>(R.id.camera_version_content)
            .setText(info.versionCode.toString())
        findViewById<TextView>(R.id.rom_version_content)
            .setText(formatString(SystemProperties.get("ro.build.date")))

        // readStringFromPath returns null when the file is missing or unreadable, and
        // setText(null) then shows an empty field.
        findViewById<TextView>(R.id.meitu_rom_version_content).setText(
            formatString(
                readStringFromPath("system/etc/camera_material/mtdb_version.txt")
            )
        )
        findViewById<TextView>(R.id.beauty_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.beauty.version"
                )
            )
        )
        findViewById<TextView>(R.id.awb_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.awb.version"
                )
            )
        )
        findViewById<TextView>(R.id.camx_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.camx.version"
                )
            )
        )

        findViewById<TextView>(R.id.bodyPose_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.bodyPose.version"
                )
            )
        )
        findViewById<TextView>(R.id.colorDenoise_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.colorDenoise.version"
                )
            )
        )
        findViewById<TextView>(R.id.fd_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.fd.version"
                )
            )
        )
        findViewById<TextView>(R.id.iq_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.iq.version"
                )
            )
        )
        findViewById<TextView>(R.id.build_description_content).setText(
            formatString(
                SystemProperties.get(
                    "ro.build.description"
                )
            )
        )
        findViewById<TextView>(R.id.product_model_content).setText(
            formatString(
                SystemProperties.get(
                    "ro.product.model"
                )
            )
        )
        findViewById<TextView>(R.id.ar_version_content).setText(
            formatString(
                SystemProperties.get(
                    "sys.meitu.debug.ar.version"
                )
            )
        )
        // Logs the raw property values before formatString, so stray line breaks show up in the
        // log.
        Logger.d(
            "DebugActivity", "read prop: " +
                    SystemProperties.get("ro.build.date") + " " +
                    SystemProperties.get("sys.meitu.debug.beauty.version") + "  " +
                    SystemProperties.get("sys.meitu.debug.awb.version") + "  " +
                    SystemProperties.get("sys.meitu.debug.camx.version") + "  " +
                    SystemProperties.get("sys.meitu.debug.bodyPose.version") + "   " +
                    SystemProperties.get("sys.meitu.debug.colorDenoise.version") + "   " +
                    SystemProperties.get("sys.meitu.debug.fd.version") + "   " +
                    SystemProperties.get("sys.meitu.debug.iq.version")
        )

    }

    /**
     * setChecked fires the change listener whenever the state flips. Restoring the raw switch
     * therefore writes the same property value back through the HIDL client.
     */
    override fun onResume() {
        super.onResume()
        val mRawSwitch = findViewById<Switch>(R.id.switch1)
        val rawShot: Int = SystemProperties.getInt("sys.meitu.cam.mtraw_enable", 0)
        mRawSwitch.setChecked(rawShot == 1)
        val mScreenShotSwitch = findViewById<Switch>(R.id.switch2)
        mScreenShotSwitch.setChecked(DebugInfo.IS_SCREEN_SHOT_ENABLED)
        // -1 means no debug camera. Otherwise the stored id is looked up as text, e.g. id 2 with
        // list Non,0,1,2 selects index 3.
        if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
            val cameraNiceSpinner = findViewById(R.id.nice_spinner) as NiceSpinner
            cameraNiceSpinner.selectedIndex = idList.indexOf(DebugInfo.VALUE_CAMERA_DEBUG_ID.toString())
        }
    }

    /**
     * The whole file is read in one call sized by available(), and the last character is dropped.
     * Example: "1.2\n" (4 bytes) becomes "1.2". An IOException is printed and null is returned.
     */
    private fun readStringFromPath(path: String): String? {
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        try {
            val fis = FileInputStream(file)
            val len = fis.available()
            val buffer = ByteArray(len)
            fis.read(buffer)
            fis.close()
            val result = String(buffer)
            // Drop the trailing line break of the file
            val ret = if (result.isEmpty()) result else result.substring(0, result.length - 1)
            Logger.d("DebugActivity", ret + "  " + ret.length)
            return ret
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Strips carriage returns from both ends first, then line feeds. Example: "\n1.0\r" becomes
     * "\n1.0", then "1.0".
     */
    private fun formatString(input: String?): String? {
        if (null == input) {
            return null
        }
        return input.trim('\r').trim('\n')
    }

    /**
     * Turns the spinner position into DebugInfo.VALUE_CAMERA_DEBUG_ID, which onResume reads back
     * to restore the selection.
     */
    private inner class OnIdSelectedListener :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            Logger.d("DebugActivity", "onItemSelected() called position: $position id: ${idList[position]}")
            // Position 0 is the "Non" placeholder. Any other position parses its id string, e.g.
            // "1" becomes 1.
            if (position > 0) {
                DebugInfo.VALUE_CAMERA_DEBUG_ID = idList[position].toInt()
            } else {
                DebugInfo.VALUE_CAMERA_DEBUG_ID = -1
            }
        }

        public override fun onNothingSelected(parent: AdapterView<*>) {
            Logger.d("DebugActivity", "onNothingSelected() called")
            DebugInfo.VALUE_CAMERA_DEBUG_ID = -1
        }
    }
}
