/*
 * Builds a settings screen that edits one camera configuration at a time, either the RGB or the IR
 * instance held by CameraConfigTools, and writes each change back through setConfig. onCreate
 * counts the cameras and calls initCameraType. Selecting a type sets the cameraConfig field, then
 * rebuilds the camera, device-type and camera-API spinners. Selecting a camera opens it in
 * getCamera, which fills the resolution, fps and three rotation spinners before releasing it. The
 * spinner listeners dereference cameraConfig with !!, so it must be assigned before any spinner
 * reports a selection; some switches write to Constant globals and the "crcmoss" preferences
 * instead.
 */
package com.app.cmcross.activity

import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.app.cmcross.Constant
import com.app.cmcross.CrashApplication
import com.app.cmcross.R
import com.app.cmcross.entity.CameraConfig
import com.app.cmcross.enums.DevicesType
import com.app.cmcross.util.CameraConfigTools
import com.orhanobut.logger.Logger

class SettingConfigActivity : AppCompatActivity() {


    /**
     * Private "crcmoss" preferences holding IS_RECORDING_HINT, DEVICES_TYPE and ISCAMERATYPE.
     * Assigned in onCreate before initCameraType, which reads it with !!.
     */
    var sharedPreferences: SharedPreferences? = null
    /**
     * Config being edited, taken from CameraConfigTools as either rgbCameraConfig or
     * irCameraConfig. Null until initCameraType assigns it, and most spinner listeners use !! on
     * it.
     */
    var cameraConfig: CameraConfig? = null
    /**
     * Fps ranges of the camera last opened by getCamera, in the same order as the sp_fps entries,
     * so the fps listener can index it by spinner position.
     */
    var fpsRange: MutableList<IntArray>? = null
    /**
     * Preview sizes of the camera last opened by getCamera, in the same order as the sp_resolution
     * entries.
     */
    var previewSizes: List<Camera.Size>? = null
    /**
     * Position 0 selects the RGB config with type 0 and position 1 selects the IR config with type
     * 1; initCameraType depends on this order.
     */
    var cameraTypeArray = listOf("RGB算法", "IR算法")
    /**
     * Shared by the three rotation spinners. The stored value is the degree itself, not the index,
     * so 180 is shown at position 2.
     */
    var cameraDataRotation = listOf(0, 90, 180, 270)
    /**
     * Position maps to cameraType = position + 1 in initCameraAPi, so Camera1 stores 1 and Camera2
     * stores 2.
     */
    var cameraApiArray = listOf("Camera1", "Camera2")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_config1)
        // Re-hiding on every system UI visibility change hides the bars again after the user
        // swipes them into view.
        hideNavigationBar()
        window.decorView.setOnSystemUiVisibilityChangeListener { hideNavigationBar() }
        sharedPreferences = getSharedPreferences("crcmoss", MODE_PRIVATE)
        // On brand "qti" one extra entry is added to the count reported by Camera. For example, 2
        // reported cameras give three labels, 相机0 to 相机2.
        var amount = getCameraCount()
        if (Build.BRAND == "qti") {
            amount += 1
        }
        // With amount 0 the array stays empty; only a toast is shown, and initCameraType still
        // runs with no camera entries.
        val cameraArray = Array(amount) { "" }

        if (amount == 0) {
            Toast.makeText(this, "未检测到摄像头，请检查设备", Toast.LENGTH_LONG).show()
        } else {
            // The label index equals the spinner position, and initCamera uses that position as
            // both the cameraId and the id passed to Camera.open.
            for (i in 0 until cameraArray.size) {
                cameraArray[i] = "相机" + i
            }
        }
        findViewById<TextView>(R.id.tv_version).text = Constant.VERSIONNAME
        // Must run after sharedPreferences is assigned, because initCameraType reads it with !!.
        initCameraType(cameraArray)

        // This title-bar text works as the reset button; its click listener is attached near the
        // end of onCreate.
        findViewById<TextView>(R.id.cmcr_right).text = "默认设置"
        // The switch is cleared before its listener is attached, so no toast appears at startup.
        findViewById<Switch>(R.id.isNpu).isChecked = false
        findViewById<Switch>(R.id.isNpu).setOnCheckedChangeListener(onNpuCheckedChangeListener)
        findViewById<Switch>(R.id.is_hidden_copyright).setOnCheckedChangeListener(
            onCopyrightCheckedChangeListener
        )
        findViewById<Switch>(R.id.isMirror).setOnCheckedChangeListener(
            onMirrorCheckedChangeListener
        )

        // The stored flag defaults to the current Constant value. The switch is set before its
        // listener is attached, so restoring the flag does not write it back to preferences.
        sharedPreferences?.getBoolean("IS_RECORDING_HINT", Constant.IS_RECORDING_HINT)?.let {
            Constant.IS_RECORDING_HINT = it
            findViewById<Switch>(R.id.is_fps).isChecked = it
        }
        // The exposure row is shown only on PHONE, and the IR entry is hidden on TV. The
        // device-type listener applies the same rules again whenever the type changes.
        if (Constant.devicesType == DevicesType.PHONE.getType()) {
            findViewById<LinearLayout>(R.id.linear_exposure).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.linear_exposure).visibility = View.GONE
        }
        if (Constant.devicesType == DevicesType.TV.getType()) {
            findViewById<LinearLayout>(R.id.btn_ir).visibility = View.GONE

        } else {
            findViewById<LinearLayout>(R.id.btn_ir).visibility = View.VISIBLE

        }

        findViewById<Switch>(R.id.is_fps).setOnCheckedChangeListener(onCheckedFpsChangeListener)
        // Exposure display is kept only in Constant.IS_SHOW_EXPOSURE; this screen does not persist
        // it.
        findViewById<Switch>(R.id.is_exposure).isChecked = Constant.IS_SHOW_EXPOSURE
        findViewById<Switch>(R.id.is_exposure).setOnCheckedChangeListener(
            onCheckedExposureChangeListener
        )

        // The switch state is set later from Constant.ISSAVELOG by the camera-type listener. If
        // that changes the state, this listener fires and passes the value to CrashApplication.
        findViewById<Switch>(R.id.isSaveLog).setOnCheckedChangeListener(onSaveLogCheckedChangeListener)

        findViewById<TextView>(R.id.cmcr_title).text = getString(R.string.cmcr_setting)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            finish()
        }
        // The "type" extra uses the same 0 for RGB and 1 for IR convention as cameraConfig.type.
        findViewById<LinearLayout>(R.id.btn_rgb).setOnClickListener {
            Logger.d("点击了设置sdk界面！")
            val intent = Intent(this, SettingActivity::class.java)
            intent.putExtra("type", 0)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.btn_ir).setOnClickListener {
            Logger.d("点击了设置sdk界面！")
            val intent = Intent(this, SettingActivity::class.java)
            intent.putExtra("type", 1)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.linear_version).setOnClickListener {
            val intent = Intent(this@SettingConfigActivity, VersionsActivity::class.java)
            startActivity(intent)
        }
        // Each button resets the config for one algorithm under the current devicesType: positive
        // resets IR (1) and negative resets RGB (0). initCameraType then reassigns cameraConfig
        // from CameraConfigTools according to the stored ISCAMERATYPE and rebuilds all spinners.
        findViewById<TextView>(R.id.cmcr_right).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("恢复设置")
                .setMessage("请选择需要恢复的默认设置")
                .setPositiveButton("红外算法") { dialog, which ->
                    cameraConfig =
                        CameraConfigTools.getInstance().reset(Constant.devicesType, 1)
                    initCameraType(cameraArray)
                }.setNegativeButton("彩色算法") { dialog, which ->
                    cameraConfig =
                        CameraConfigTools.getInstance().reset(Constant.devicesType, 0)
                    initCameraType(cameraArray)
                }
            val dialog = builder.create()
            dialog.show()
        }

    }

    /**
     * Changes only the in-memory Constant flag; nothing is saved to preferences.
     */
    private val onCheckedExposureChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            Constant.IS_SHOW_EXPOSURE = isChecked
        }
    private val onCopyrightCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (cameraConfig != null) {
                cameraConfig!!.isHiddenCopyright = isChecked
                val irCameraConfig =
                    CameraConfigTools.getInstance().irCameraConfig
                irCameraConfig.isHiddenCopyright = isChecked
                val rgbCameraConfig =
                    CameraConfigTools.getInstance().rgbCameraConfig
                rgbCameraConfig.isHiddenCopyright = isChecked
                CameraConfigTools.getInstance().setConfig(irCameraConfig)
                CameraConfigTools.getInstance().setConfig(rgbCameraConfig)

            } else {
                findViewById<Switch>(R.id.is_hidden_copyright).isChecked = !isChecked
                Toast.makeText(this@SettingConfigActivity, "请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Mirroring applies only to the config being edited. If cameraConfig is null, the change is
     * ignored.
     */
    private val onMirrorCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (cameraConfig != null) {
                cameraConfig!!.isMirror = isChecked
                CameraConfigTools.getInstance().setConfig(cameraConfig)
            }
        }

    /**
     * Updates the global flag and commits it synchronously under the key that onCreate reads back.
     */
    private val onCheckedFpsChangeListener =
        object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                Constant.IS_RECORDING_HINT = isChecked

                sharedPreferences?.edit()
                    ?.putBoolean("IS_RECORDING_HINT", Constant.IS_RECORDING_HINT)?.commit()


            }
        }

    /**
     * Only logs the state and shows a toast; the state is not stored anywhere.
     */
    private val onNpuCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            Logger.d("点击了" + isChecked)
            Toast.makeText(this@SettingConfigActivity, "暂未实现", Toast.LENGTH_SHORT).show()
        }
    }

    private val onSaveLogCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

            CrashApplication.setSaveLog(isChecked)
        }
    }

    /**
     * On KitKat and later, the flags hide both the status bar and the navigation bar while keeping
     * the layout stable. With the non-sticky IMMERSIVE flag, a swipe brings the bars back, and the
     * visibility listener set in onCreate hides them again.
     */
    private fun hideNavigationBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window.decorView.setSystemUiVisibility(8)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
             window.decorView.systemUiVisibility =
                 View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                         View.SYSTEM_UI_FLAG_FULLSCREEN or
                         View.SYSTEM_UI_FLAG_IMMERSIVE
        }

    }

    /**
     * Returns Camera.getNumberOfCameras() unchanged; both branches yield the same value, including
     * 0.
     */
    fun getCameraCount(): Int {
        val amount = Camera.getNumberOfCameras()
        if (amount != 0) {
            return amount
        }
        return 0
    }


    /**
     * Selecting Camera1 shows the fps row and Camera2 hides it, and the choice is saved as
     * cameraType = position + 1.
     */
    fun initCameraAPi() {
        val cameraAPIArrayAdapter =
            ArrayAdapter(this, R.layout.config_spinner_item, cameraApiArray)
        cameraAPIArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_camera_api).adapter = cameraAPIArrayAdapter
        findViewById<Spinner>(R.id.sp_camera_api).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Logger.d("cameraAPi选择了" + cameraApiArray[position])
                    if (position == 0) {
                        findViewById<LinearLayout>(R.id.linear_fps).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.linear_fps).visibility = View.GONE
                    }
                    // Relies on initCameraType having assigned cameraConfig before this spinner
                    // reports a selection.
                    cameraConfig!!.cameraType = position + 1
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        // cameraType 0 or 1 preselects Camera1, and any other value or a null config preselects
        // Camera2. When the spinner reports the selection, the listener writes position + 1 back,
        // so a stored 0 becomes 1.
        if (null != cameraConfig && cameraConfig!!.cameraType == 1 || cameraConfig != null && cameraConfig!!.cameraType == 0) {

            findViewById<Spinner>(R.id.sp_camera_api).setSelection(0)
        } else {
            findViewById<Spinner>(R.id.sp_camera_api).setSelection(1)
        }
    }

    /**
     * Spinner positions are mapped to types in the code, so Constant.devicesTypeArr must list
     * PHONE, COMMON and TV in that order. PHONE hides the camera-specific rows, while COMMON and
     * TV show them.
     */
    fun initDevicesType() {
        val cameraDevicesTypeAdapter =
            ArrayAdapter(this, R.layout.config_spinner_item, Constant.devicesTypeArr)
        cameraDevicesTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_devices_type).adapter = cameraDevicesTypeAdapter
        findViewById<Spinner>(R.id.sp_devices_type).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Logger.d("设备类型选择了" + Constant.devicesTypeArr[position])
                    when (position) {
                        0 -> {
                            Constant.devicesType = DevicesType.PHONE.getType()
                            findViewById<LinearLayout>(R.id.linear_camera_type).visibility =
                                View.GONE
                            findViewById<CardView>(R.id.cardView).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.linear_face_rotation).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.linear_camera_api).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.linrar_data_rotation).visibility =
                                View.GONE

                        }

                        1 -> {
                            Constant.devicesType = DevicesType.COMMON.getType()
                            findViewById<LinearLayout>(R.id.linrar_data_rotation).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.linear_camera_type).visibility =
                                View.VISIBLE
                            findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.linear_face_rotation).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.linear_camera_api).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.linrar_data_rotation).visibility =
                                View.VISIBLE
                        }

                        2 -> {
                            Constant.devicesType = DevicesType.TV.getType()
                            findViewById<LinearLayout>(R.id.linrar_data_rotation).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.linear_camera_type).visibility =
                                View.VISIBLE
                            findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.linear_face_rotation).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.linear_camera_api).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.linrar_data_rotation).visibility =
                                View.VISIBLE

                        }

                        // Position 3 only shows a toast and keeps the previous devicesType, which
                        // is then saved again unchanged.
                        3 -> {
                            Toast.makeText(this@SettingConfigActivity, "暂未实现", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                    // Saved on every selection, including the one the spinner reports when first
                    // shown.
                    sharedPreferences?.edit()?.putInt("DEVICES_TYPE", Constant.devicesType)
                        ?.commit()
                    if (Constant.devicesType == DevicesType.PHONE.getType()) {
                        findViewById<LinearLayout>(R.id.linear_exposure).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.linear_exposure).visibility = View.GONE
                    }
                    if (Constant.devicesType == DevicesType.TV.getType()) {
                        findViewById<LinearLayout>(R.id.btn_ir).visibility = View.GONE

                    } else {
                        findViewById<LinearLayout>(R.id.btn_ir).visibility = View.VISIBLE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        // Maps the current type back to a spinner position. An unknown type falls to position 0,
        // and once that selection is reported the listener switches the type to PHONE.
        if (Constant.devicesType == DevicesType.COMMON.getType()) {

            findViewById<Spinner>(R.id.sp_devices_type).setSelection(1)
            findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
        } else if (Constant.devicesType == DevicesType.PHONE.getType()) {
            findViewById<Spinner>(R.id.sp_devices_type).setSelection(0)
            findViewById<CardView>(R.id.cardView).visibility = View.GONE
        } else if (Constant.devicesType == DevicesType.TV.getType()) {
            findViewById<Spinner>(R.id.sp_devices_type).setSelection(2)
            findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
        } else {
            findViewById<Spinner>(R.id.sp_devices_type).setSelection(0)
        }
    }

    /**
     * This opens the camera at this index only to list its preview sizes and fps ranges, preselect
     * the stored ones, and then release it. A missing fpsRange or resolution throws here and is
     * caught, and the camera is released there. In that case no resolution, fps or rotation
     * spinner is rebuilt.
     */
    fun getCamera(position: Int) {
        // Declared outside the try so the catch block can release a camera that opened but then
        // failed.
        var camera: Camera? = null
        try {
            camera = Camera.open(position)
            val parameters = camera.getParameters()

            // Kept in the field so the resolution listener can turn a position back into a width
            // and height.
            previewSizes = parameters.getSupportedPreviewSizes()
            var index = 0
            // Sized to the list and filled for every index, so requireNoNulls below succeeds.
            val resolutionArr = arrayOfNulls<String>(previewSizes!!.size)

            val fps = cameraConfig?.fpsRange?: throw NullPointerException()
            val resolution = cameraConfig?.resolution?: throw NullPointerException()
            for (i in 0 until previewSizes!!.size) {
                resolutionArr[i] = previewSizes!![i].width.toString() + "*" + previewSizes!![i].height
                // If the stored resolution is absent, index stays 0 and the first size is
                // preselected. For example, stored 1280*720 found at position 3 preselects 3.
                if (previewSizes!![i].width == resolution[0] && previewSizes!![i].height == resolution[1]) {
                    index = i
                }
            }
            initResolution(resolutionArr.requireNoNulls(), index)

            fpsRange = parameters.supportedPreviewFpsRange
            var fpsIndex = 0
            val fpsRangeArr = arrayOfNulls<String>(fpsRange!!.size)
            for (i in 0 until fpsRange!!.size) {
                if (fpsRange!![i][0] == fps[0] && fpsRange!![i][1] == fps[1]) {
                    fpsIndex = i
                }
                // Labels read "min,max" in the Camera API's fps × 1000 units, for example
                // "7000,30000"; a range missing from the list leaves fpsIndex at 0.
                fpsRangeArr[i] = fpsRange!![i][0].toString() + "," + fpsRange!![i][1]
            }
            initFPS(fpsRangeArr.requireNoNulls(), fpsIndex)
            // The rotation spinners are rebuilt only after the camera opened and both stored
            // values were present.
            initDataRotation()
            initFaceRotation()
            initPreviewRotation()
            camera.stopPreview()
            // Releasing the camera here makes it available again to other users of the camera.
            camera.release()
        } catch (e: Exception) {
            e.printStackTrace()
            camera?.release()
        }

    }

    /**
     * 预览角度
     */
    fun initPreviewRotation() {
        // The listener stores the degree value in previewRotation and saves the config.
        val cameraRotationAdapter =
            ArrayAdapter(this, R.layout.config_spinner_item, cameraDataRotation)
        cameraRotationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_preview_rotation).adapter = cameraRotationAdapter
        findViewById<Spinner>(R.id.sp_preview_rotation).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Logger.d("预览角度选择了：" + cameraDataRotation[position])
                    cameraConfig!!.previewRotation = cameraDataRotation[position]
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        // The loop preselects the position whose degree equals the stored previewRotation. If
        // nothing matches, the spinner keeps position 0, and that 0 is written back when the
        // selection is reported.
        for (i in cameraDataRotation.indices) {
            if (cameraDataRotation[i] == cameraConfig?.previewRotation) {
                findViewById<Spinner>(R.id.sp_preview_rotation).setSelection(i)
            }
        }
    }

    /**
     * 原始人脸角度
     */
    fun initFaceRotation() {
        // Same scheme as the preview rotation, but writes faceRotation.
        val cameraRotationAdapter =
            ArrayAdapter(this, R.layout.config_spinner_item, cameraDataRotation)
        cameraRotationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_face_rotation).adapter = cameraRotationAdapter
        findViewById<Spinner>(R.id.sp_face_rotation).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Logger.d("预览角度选择了：" + cameraDataRotation[position])
                    cameraConfig!!.faceRotation = cameraDataRotation[position]
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        for (i in cameraDataRotation.indices) {
            if (cameraDataRotation[i] == cameraConfig?.faceRotation) {
                findViewById<Spinner>(R.id.sp_face_rotation).setSelection(i)

            }
        }

    }

    /**
     * Same scheme as the other rotation spinners, but writes dataRotation from the
     * sp_data_rotation spinner.
     */
    fun initDataRotation() {
        val cameraRotationAdapter =
            ArrayAdapter(this, R.layout.config_spinner_item, cameraDataRotation)
        cameraRotationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_data_rotation).adapter = cameraRotationAdapter
        findViewById<Spinner>(R.id.sp_data_rotation).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Logger.d("camera数据角度选择了：" + cameraDataRotation[position])
                    cameraConfig!!.dataRotation = cameraDataRotation[position]
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        for (i in cameraDataRotation.indices) {
            if (cameraDataRotation[i] == cameraConfig?.dataRotation) {
                findViewById<Spinner>(R.id.sp_data_rotation).setSelection(i)
            }
        }
    }


    /**
     * arr must be built from the fpsRange field in the same order. The listener copies the pair at
     * the chosen position into a new IntArray before saving.
     */
    fun initFPS(arr: Array<String>, fps: Int) {
        val fpsArrayAdapter = ArrayAdapter(this, R.layout.config_spinner_item, arr)
        fpsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_fps).adapter = fpsArrayAdapter
        findViewById<Spinner>(R.id.sp_fps).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    cameraConfig!!.fpsRange = intArrayOf(
                        fpsRange!![position][0],
                        fpsRange!![position][1]
                    )
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        // fps is the index computed in getCamera, or 0 when the stored range was not found.
        findViewById<Spinner>(R.id.sp_fps).setSelection(fps)

    }

    /**
     * The chosen position is saved as cameraId, and then getCamera reopens that camera to refill
     * the dependent spinners. With an empty array no item is selected, so getCamera never runs.
     */
    fun initCamera(cameraArray: Array<String>) {
        val cameraArrayAdapter = ArrayAdapter(this, R.layout.config_spinner_item, cameraArray)
        cameraArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_camera).adapter = cameraArrayAdapter
        findViewById<Spinner>(R.id.sp_camera).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Logger.d("camera选择了" + cameraArray[position])
                    // Uses ?. here, unlike the other listeners, so a null config skips the id
                    // update, but getCamera still runs with this position.
                    cameraConfig?.cameraId = position
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                    getCamera(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // A single camera always selects position 0. Otherwise the stored cameraId is used, and
        // any exception from setSelection is ignored, leaving the default position.
        if (cameraArray.size == 1) {
            findViewById<Spinner>(R.id.sp_camera).setSelection(0)
        } else {
            try {

                cameraConfig?.let{
                    findViewById<Spinner>(R.id.sp_camera).setSelection(it.cameraId)
                }


            } catch (e: Exception) {

            }
        }
    }

    fun initResolution(strings: Array<String>, resolutionIndex: Int) {
        val resolutionArrayAdapter =
            ArrayAdapter(this, R.layout.config_spinner_item, strings)
        resolutionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_resolution).adapter = resolutionArrayAdapter
        // The resolution stored is the width and height of previewSizes at the chosen position, so
        // strings must have been built from previewSizes in the same order.
        findViewById<Spinner>(R.id.sp_resolution).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    cameraConfig!!.resolution = intArrayOf(
                        previewSizes!![position].width,
                        previewSizes!![position].height
                    )

                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // resolutionIndex comes from getCamera and is 0 when the stored size is absent.
        findViewById<Spinner>(R.id.sp_resolution).setSelection(resolutionIndex)
    }

    /**
     * Called once from onCreate and again after a reset. Each call replaces the adapters and
     * listeners of the spinners it rebuilds.
     */
    fun initCameraType(cameraArray: Array<String>) {
        val cameraTypeAdapter = ArrayAdapter(this, R.layout.config_spinner_item, cameraTypeArray)
        cameraTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner>(R.id.sp_camera_type).adapter = cameraTypeAdapter
        findViewById<Spinner>(R.id.sp_camera_type).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Switching type replaces cameraConfig with the other instance, stamps its
                    // type and commits ISCAMERATYPE synchronously, so the next launch preselects
                    // the same algorithm.
                    when (position) {
                        0 -> {
                            cameraConfig = CameraConfigTools.getInstance().rgbCameraConfig
                            cameraConfig?.type = 0
                            sharedPreferences!!.edit().putInt("ISCAMERATYPE", 0).commit()
                        }

                        1 -> {
                            cameraConfig = CameraConfigTools.getInstance().irCameraConfig
                            cameraConfig?.type = 1
                            sharedPreferences!!.edit().putInt("ISCAMERATYPE", 1).commit()
                        }
                    }
                    findViewById<Switch>(R.id.is_hidden_copyright).isChecked =
                        cameraConfig?.isHiddenCopyright ?: false
                    findViewById<Switch>(R.id.isSaveLog).isChecked = Constant.ISSAVELOG

                    findViewById<Switch>(R.id.isMirror).isChecked = cameraConfig?.isMirror ?: false
                    CameraConfigTools.getInstance().setConfig(cameraConfig)
                    // initCamera runs first so the camera and its resolution and fps spinners
                    // reflect the new config before the device type and camera API spinners are
                    // rebuilt.
                    initCamera(cameraArray)
                    initDevicesType()
                    initCameraAPi()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        // cameraConfig is assigned before setSelection so that it is already set when the
        // listeners fire. ISCAMERATYPE defaults to 0, so the RGB config is the default.
        if (sharedPreferences!!.getInt("ISCAMERATYPE", 0) == 0) {
            cameraConfig = CameraConfigTools.getInstance().rgbCameraConfig
            findViewById<Spinner>(R.id.sp_camera_type).setSelection(0)
        } else {
            cameraConfig = CameraConfigTools.getInstance().irCameraConfig
            findViewById<Spinner>(R.id.sp_camera_type).setSelection(1)
        }

    }


}
