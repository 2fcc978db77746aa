/*
 * Builds fixed file locations for model, engine-config and log files under one folder in external
 * storage, and manages the files kept there. The static path fields are joined once at class load,
 * and each getter appends a file name to the model or config folder. resetConfig and
 * copyFileFromRawToOthers restore config files from packaged raw resources, creating the folder
 * tree before writing. savePath writes an edited config list back as text, and toMsg turns numeric
 * result codes into status text for display.
 */
package com.app.cmcross.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.app.cmcross.CrashApplication;
import com.app.cmcross.R;
import com.app.cmcross.enums.EngineConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ModelUtils {

    /**
     * Read once when the class loads, and every later path is built from it, so all paths stay
     * fixed for the life of the process.
     */
    private static File sdcard = Environment.getExternalStorageDirectory();

    private static String path = sdcard + File.separator + "com.cmcross.app";

    /**
     * Static fields are set in textual order, so path must stay declared above this line; if it
     * were moved below, the qualified reference would read null and give "null/model/". Each
     * folder path ends with a separator so the getters can append a bare file name.
     */
    private static String modelPath = ModelUtils.path + File.separator + "model" + File.separator;

    private static String configPath = ModelUtils.path + File.separator + "config" + File.separator;

    private static String logPath = ModelUtils.path + File.separator + "log" + File.separator;

    private ModelUtils(){}

    public static String getAgePredictorPath() {
        // Example: with a model folder of <storage>/com.cmcross.app/model/, this returns
        // <storage>/com.cmcross.app/model/age_predictor.csta.
        return modelPath + "age_predictor.csta";
    }

    public static String getEdgecnnModelPath() {
        return modelPath + "edgecnn.bin";
    }

    public static String getEdgecnnParamModelPath() {
        return modelPath + "edgecnn.param";
    }

    /**
     * Both engine config files live in the config folder that resetConfig deletes and then refills
     * under these same names.
     */
    public static String getEngineConfigRGBPath() {
        return configPath + "engine_config_rgb.txt";
    }

    public static String getEngineConfigIRPath() {
        return configPath + "engine_config_ir.txt";
    }

    public static String getOpencvFaceShapeModelPath(){
        return modelPath + "face.xml";
    }

    public static String getFaceDetectorPath() {
        return modelPath + "face_detector.csta";
    }

    public static String getFaceLandmarkerPts5Path() {
        return modelPath + "face_landmarker_pts5.csta";
    }

    public static String getGenderPredictorPath() {
        return modelPath + "gender_predictor.csta";
    }

    public static String getModelbinPath() {
        return modelPath + "model.bin";
    }

    public static String getSdmPath() {
        return modelPath + "sdm.bin";
    }

    public static String getFace() {
        return modelPath + "face.dat";
    }
    public static String getFaceShapeModelPath() {
        return modelPath + "dlibmodel.dat";
    }

    /**
     * Returned with its trailing separator, so callers can append a file name directly.
     */
    public static String getModelPath() {
        return modelPath;
    }

    public static String getConfigPath() {
        return configPath;
    }

    public static String getLogPath() {
        return logPath;
    }

    /**
     * Deletes the whole config folder, then restores both engine config files from raw resources.
     * Files are copied only when the delete succeeded, and a failed copy reports the reset as
     * failed. If the folder is absent, nothing is copied and a message says so. The returned string
     * is the status text shown to the user.
     */
    public static String resetConfig(Context context) {
        String result;
        File file = new File(ModelUtils.getConfigPath());
        if (file.exists()) {
            // The delete removes the config folder itself; copyFileFromRawToOthers creates it
            // again before writing.
            if (FileUtil.deleteDirectory(file.getAbsolutePath())) {
                result = "重置成功";
                // The non-short-circuit & runs both copies even when the first fails, so the RGB
                // file is still restored; copied is false if either copy fails.
                boolean copied = copyFileFromRawToOthers(context, R.raw.engine_config_ir, ModelUtils.getEngineConfigIRPath())
                        & copyFileFromRawToOthers(context, R.raw.engine_config_rgb, ModelUtils.getEngineConfigRGBPath());
                if (!copied) {
                    result = "重置失败";
                }
            } else {
                result = "重置失败";
            }
        } else {
            result = "当前文件夹没有配置文件";
        }
        return result;
    }

    /**
     * True when the config folder path exists at all, even if it is empty or lacks both engine
     * config files.
     */
    public static boolean isConfig() {
        File file = new File(ModelUtils.getConfigPath());
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Copies a raw resource to targetPath, reading it through the CrashApplication instance. The
     * root, model, config and log folders are created first, so any target under them can be
     * opened. Errors are printed, not thrown; the result is true only when the whole file was
     * written.
     */
    public static boolean copyFileFromRawToOthers(final Context context, final int id, final String targetPath) {
        // The resource is opened outside the try, so a bad id throws Resources.NotFoundException
        // to the caller instead of returning false.
        InputStream is = CrashApplication.getInstance().getResources().openRawResource(id);
        FileOutputStream fos = null;
        File file = new File(path);
        if (!file.exists()) {
            // Only the root folder logs its mkdirs result; the sub-folder calls below ignore
            // theirs.
            Log.v("model——utils",file.mkdirs()+"");
        }

        File modelFile = new File(getModelPath());

        if (!modelFile.exists()){
            modelFile.mkdirs();
        }

        File configFile = new File(getConfigPath());

        if (!configFile.exists()){
            configFile.mkdirs();
        }

        File logFile = new File(getLogPath());

        if (!logFile.exists()){
            logFile.mkdirs();
        }

        try {
            // Opening overwrites any existing file at targetPath.
            fos = new FileOutputStream(targetPath);
            byte[] buf = new byte[1024];
            int ch;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; for example, a
            // 2500-byte resource is written as 1024, 1024 and 452 bytes.
            while ((ch = is.read(buf))>0) {
                fos.write(buf, 0, ch);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes the entries to filePath one per line, in list order: an entry of type 0 is written as
     * its name alone, and any other type as key=value. For example, entries (type 0, name N) and
     * (type 1, key K, value V) produce the lines N and K=V. The log and config folders are created
     * first, the file is overwritten, and the text uses the platform default charset.
     */
    public static boolean savePath(String filePath,List<EngineConfig> paths){
        File logFile = new File(getLogPath());

        if (!logFile.exists()){
            logFile.mkdirs();
        }

        File configFile = new File(getConfigPath());

        if (!configFile.exists()){
            configFile.mkdirs();
        }

        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(filePath);
            for (int i = 0; i < paths.size(); i++){
                if (paths.get(i).getType() == 0){
                    fos.write((paths.get(i).getName() + "\n").getBytes());
                }else {
                    fos.write((paths.get(i).getKey() + "=" + paths.get(i).getValue() + "\n").getBytes());
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A return in finally replaces the true already returned from the try, so a
                    // failed close reports the save as failed.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 返回与scode相对应的文字消息
     */
    public String toMsg(int scode) {
        String info = "";
        // Decimal text of scode, used by the default branch so that an unlisted code such as 42 is
        // shown as "42".
        String code = "" + scode;
        switch (scode) {

            // Code 0 leaves info empty.
            case 0:
                break;
            case 1:
                info = CrashApplication.getInstance().getString(R.string.initialization_error);
                break;
            case 2:
                info = "输入参数有误";
                break;
            case 3:
                info = "许可证错误";
                break;
            case 4:
                info = "配置文件错误";
                break;
            case 5:
                info = CrashApplication.getInstance().getString(R.string.model_loading_failed);
                break;
            case 6:
                info = "消息格式错误";
                break;
            case 200:
                info = "网络连接正常";
                break;
            case 100:
                info = CrashApplication.getInstance().getString(R.string.network_connection_failed);
                break;
            case 103:
                info = CrashApplication.getInstance().getString(R.string.network_disconnected);
                break;
            case 504:
                info = CrashApplication.getInstance().getString(R.string.request_timed_out);
                break;
            case 1000:
                info = CrashApplication.getInstance().getString(R.string.http_msg_1000);
                break;
            case 1001:
                info = CrashApplication.getInstance().getString(R.string.parameter_error);
                break;
            case 1002:
                info = CrashApplication.getInstance().getString(R.string.signature_error);
                break;
            case 1003:
                info = CrashApplication.getInstance().getString(R.string.concurrency_limit);
                break;
            case 1004:
                info = CrashApplication.getInstance().getString(R.string.authorization_failed);
                break;
            case 1005:
                info = CrashApplication.getInstance().getString(R.string.sign_verification_failed);
                break;
            case 1006:
                info = CrashApplication.getInstance().getString(R.string.server_error);
                break;
            // Codes 5001 to 5009 each name one model or config file that is missing.
            case 5001:
                info = "缺少age_predictor.cstaw模型";
                break;
            case 5002:
                info = "缺少edgecnn.bin模型";
                break;
            case 5003:
                info = "缺少edgecnn.param模型";
                break;
            case 5004:
                info = "缺少engine_config_rgb.txt配置文件";
                break;
            case 5005:
                info = "缺少engine_config_ir.txt配置文件";
                break;
            case 5006:
                info = "缺少face_detector.csta模型";
                break;
            case 5007:
                info = "缺少face_landmarker_pts5.csta模型";
                break;
            case 5008:
                info = "缺少gender_predictor.csta模型";
                break;
            case 5009:
                info = "缺少sdm.bin模型";
                break;
            default:
                info = code;
                break;
        }
        return info;
    }

}
