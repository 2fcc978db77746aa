/*
 * Holds one detection result of the type SdmDetector.jniDetect returns: a status code and message,
 * whether a face was found and its box, and many per-measurement floats. Most vital-sign getters
 * turn the float into one-decimal text with the shared DecimalFormat and then pass it through
 * getExamine. While a face is present, getExamine replaces an empty or zero reading with the
 * placeholder "检测中...". Stress, relax, active level, the change and delta values and the shake
 * values are formatted without that check, and the ratios and probabilities are returned as raw
 * floats. Only some fields have setters.
 */
package com.app.cmcr.aidetect;

import android.graphics.Rect;
import android.text.TextUtils;

import java.text.DecimalFormat;

public class DetectorResult {
    /**
     * Status code of the result, read and written only through its accessors; no formatting path
     * here looks at it.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private String msg;

    public String getStress() {
        // Formatted but not passed through getExamine, so a stress of 0 reads "0.0" even while a
        // face is detected.
        return format.format(stress);
    }

    public void setStress(float stress) {
        this.stress = stress;
    }

    private float stress;

    public float getStress_snr() {
        return stress_snr;
    }

    public void setStress_snr(float stress_snr) {
        this.stress_snr = stress_snr;
    }

    private float stress_snr;

    public String getRelax() {
        return format.format(relax);
    }

    public Float getRelax1() {
        // Returns the unformatted value boxed as a Float, for callers that need the number rather
        // than the text from getRelax.
        return relax;
    }

    public void setRelax(float relax) {
        this.relax = relax;
    }

    private float relax;

    /**
     * 指定的血氧数据
     *
     * @return
     */
    public String getSpo2() {
        // With a face present, an spo2 of 0 becomes "检测中..."; otherwise 97.26 is shown as "97.3".
        return getExamine(format.format(spo2));
    }

    public void setSpo2(float spo2) {
        this.spo2 = spo2;
    }

    private float spo2;

    /**
     * 指定的收缩压数据
     *
     * @return
     */
    public String getBp_h() {
        return getExamine(format.format(bp_h));
    }

    public void setBp_h(float bp_h) {
        this.bp_h = bp_h;
    }

    private float bp_h;

    public String getBp_l() {
        return getExamine(format.format(bp_l));
    }

    public void setBp_l(float bp_l) {
        this.bp_l = bp_l;
    }

    private float bp_l;

    public String getHrv() {
        return getExamine(format.format(hrv));
    }

    public void setHrv(float hrv) {
        this.hrv = hrv;
    }

    private float hrv;


    /**
     * 心率
     *
     * @return
     */
    public String getHr() {
        // A heart rate of 72 gives "72.0". A rate of 0 gives "检测中..." when have_face is true and
        // "0.0" when it is false.
        return getExamine(format.format(hr));
    }

    public float getFace_w() {
        return face_w;
    }

    public float getFace_h() {
        return face_h;
    }

    public void setHr(float hr) {
        this.hr = hr;
    }

    /**
     * 心率信噪比
     *
     * @return
     */
    public float getHr_snr() {
        return hr_snr;
    }

    public void setHr_snr(float hr_snr) {
        this.hr_snr = hr_snr;
    }

    private float hr;
    private float hr_snr;
    /**
     * Decides in getExamine and getExamine1 whether zero or negative readings are masked; this
     * class declares no setter for it.
     */
    private boolean have_face;

    /**
     * 是否测试到人脸
     *
     * @return
     */
    public boolean isHave_face() {
        return have_face;
    }

    /**
     * 人脸区域
     *
     * @return
     */
    public float getFaceTop() {
        // Top and left come straight from face_y and face_x, while bottom and right add the height
        // and width; face_y 40 with face_h 120 gives bottom 160.
        return face_y;
    }

    public float getFaceBottom() {
        return face_y + face_h;
    }

    public void setFps_(float fps_) {
        this.fps_ = fps_;
    }

    public float getFaceLeft() {
        return face_x;
    }

    public float getFaceRight() {
        return face_x + face_w;
    }

    /**
     * Face box read by the edge getters and getFaceRect; none of the four has a setter here.
     */
    private float face_x, face_y, face_w, face_h;

    private float fps_;
    private float shake_std_;
    private float shake_std2_;

    public float getFps_() {
        return fps_;
    }

    public String getHrv_change() {
        return format.format(hrv_change);
    }

    /**
     * hrv 变化率
     */
    private float hrv_change;

    /**
     * 收缩压与舒张压差
     *
     * @return
     */
    public String getDelta_bp() {
        return format.format(delta_bp);
    }

    public String getBaseImage() {
        return baseImage;
    }

    private float delta_bp;
    private String baseImage;

    /**
     * Pattern "###0.0" prints at least one integer digit and exactly one fraction digit, so 5
     * gives "5.0" and 0 gives "0.0", the text getExamine tests for. Each result object has its own
     * instance.
     */
    DecimalFormat format = new DecimalFormat("###0.0");

    /**
     * 生理年龄
     *
     * @return
     */
    public String getPhy_age() {
        return getExamine(format.format(phy_age));
    }

    /**
     * 压力指数
     *
     * @return
     */
    public String getPressure_index() {
        return getExamine(format.format(pressure_index));
    }

    /**
     * 活跃度
     *
     * @return
     */
    public String getActive_level() {
        return format.format(active_level);
    }

    /**
     * 心血管风险
     * 0: 低风险
     * 1: 中风险
     * 2: 高风险
     *
     * @return
     */
    public String getCardiovascular_risk() {
        // Levels 0, 1 and 2 come out as "0.0", "1.0" and "2.0"; with a face detected, level 0 is
        // shown as "检测中..." because getExamine treats it like a missing reading.
        return getExamine(format.format(cardiovascular_risk));
    }

    /**
     * 瞬时状态
     *
     * @return
     */
    public float getInstant_status() {
        return instant_status;
    }

    /**
     * 恢复指数
     *
     * @return
     */
    public String getResilent_index() {
        return getExamine(format.format(resilent_index));
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public int getEmotion() {
        return emotion;
    }

    public String getBr_face() {
        return getExamine(format.format(br_face));
    }

    public String getShake_std_() {
        return format.format(shake_std_);
    }

    public String getShake_std2_() {
        return format.format(shake_std2_);
    }

    public float getLeft_margin() {
        return left_margin;
    }

    private float left_margin;
    private float right_margin;

    public float getRight_margin() {
        return right_margin;
    }

    private float
            phy_age, instant_status;

    private float cardiovascular_risk;
    private float active_level;
    private float pressure_index;
    private float resilent_index;
    private int age, sex, emotion;
    private float br_face;

    /**
     * Each float edge is cast to int, which truncates toward zero: face_x 10.7 with face_w 50.6
     * gives left 10 and right 61 (from 61.3).
     */
    public Rect getFaceRect() {
        Rect rect = new Rect();
        rect.top = (int) getFaceTop();
        rect.bottom = (int) getFaceBottom();
        rect.left = (int) getFaceLeft();
        rect.right = (int) getFaceRight();

        return rect;
    }

    @Override
    public String toString() {
        // Prints the raw floats rather than the formatted getters, and writes have_face twice,
        // once as a Chinese label and once as the boolean.
        return "DetectorResult{" +
                "心率=" + hr +
                ", 心率信噪比=" + hr_snr +
                ", have_face=" + (have_face ? "检测到人脸 " : "未检测到人脸 ") + have_face +
                ", shake_std_=" + shake_std_ +
                ", shake_std2_=" + shake_std2_ +
                ", fps_=" + fps_ +
                '}';
    }


    /**
     * 高血压 百分比
     *
     * @return
     */
    public float getHbp_prob_() {
        return hbp_prob_;
    }

    /**
     * 低血压 百分比
     *
     * @return
     */
    public float getLbp_prob_() {
        return lbp_prob_;
    }

    /**
     * 动脉硬化程度
     *
     * @return
     */
    public float getDelta_bp_prop_() {
        return delta_bp_prop_;
    }

    /**
     * 血管弹性
     *
     * @return
     */
    public float getStiffiness_() {
        return stiffiness_;
    }

    /**
     * 压力井指数
     *
     * @return
     */
    public float getApg_() {
        return apg_;
    }

    /**
     * 醉酒程度
     *
     * @return
     */
    public float getDrunk_level_() {
        return drunk_level_;
    }


    /**
     * 瞬时态风险值
     *
     * @return
     */
    public String getDm_risk_() {
        // Goes through getExamine1, which treats a negative value as not yet measured; a value of
        // 0 is shown as a number.
        return getExamine1(dm_risk_);
    }

    /**
     * 瞬时态有关的疲劳程度
     *
     * @return
     */
    public float getDm_value_() {
        return dm_value_;
    }

    /**
     * 准确指数
     *
     * @return
     */
    public float getDm_value_confidence_() {
        return dm_value_confidence_;
    }

    private float
            hbp_prob_, lbp_prob_, apg_, drunk_level_, dm_value_, dm_value_confidence_;
    /**
     * 糖尿病风险概率
     */
    private float dm_risk_;
    /**
     * 血管硬度指数
     */
    private float stiffiness_;
    /**
     * 收缩压与舒张压差相对应的动脉硬化程度（百分比）
     */
    private float delta_bp_prop_;


    /**
     * 校验心率检测
     *
     * @param result
     * @return
     */
    private String getExamine(String result) {
        // A missing value is masked only when a face is detected; with no face the formatted
        // number, "0.0" included, is returned as is.
        if (isHave_face()) {//有人脸
            // Compares against the formatted text, so any value that rounds to zero is masked too;
            // 0.04 formats to "0.0" and becomes "检测中...".
            return (TextUtils.isEmpty(result) || result.equals("0.0") || result.equals("0.00")) ? "检测中..." : result;
        } else {
            return result;
        }

    }

    private String getExamine1(Float result) {
        if (isHave_face()) {//有人脸
            // The float is autoboxed into result. With a face, -1 gives "检测中...", 0.42 gives "0.4"
            // and 0 gives "0.0".
            return (result < 0) ? "检测中..." : format.format(result);
        } else {
            // Without a face a negative value is formatted as well, so -1 gives "-1.0".
            return format.format(result);
        }

    }

}
