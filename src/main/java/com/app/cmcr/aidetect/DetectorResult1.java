/*
 * Read-only holder of the same measurements as DetectorResult. Each field getter returns the
 * stored value unchanged, so floats stay floats, nothing is formatted and no placeholder text
 * replaces a zero or negative reading. No setters are declared, so its own methods never change a
 * field. The face box fields are combined by the edge getters and getFaceRect in the same way as
 * in DetectorResult.
 */
package com.app.cmcr.aidetect;

import android.graphics.Rect;

public class DetectorResult1 {
    private int code;
    private String msg;
    /**
     * Face box fields; bottom is face_y plus face_h and right is face_x plus face_w.
     */
    private float face_x, face_y, face_w, face_h;

    private float hr, hr_snr;
    /**
     * Exposed only through isHave_face; unlike in DetectorResult, no getter here uses it to mask
     * readings.
     */
    private boolean have_face;
    private float fps_;
    private float shake_std_;
    private float shake_std2_;
    /**
     * hrv 变化率
     */
    private float hrv_change;
    private float delta_bp;
    private String baseImage;
    private float phy_age;

    private float stress;
    private float stress_snr;
    private float relax;
    private float spo2;
    private float bp_h;
    private float bp_l;
    private float hrv;


    private float left_margin;
    private float right_margin;
    private float br_face;
    private float instant_status;

    private float cardiovascular_risk;
    private float active_level;
    private float pressure_index;
    private float resilent_index;
    private int age, sex, emotion;

    /**
     * Heart rate comes back as a raw float, while DetectorResult turns the same field into
     * one-decimal text or a placeholder.
     */
    public float getHr() {
        return hr;
    }

    public float getHr_snr() {
        return hr_snr;
    }

    public boolean isHave_face() {
        return have_face;
    }

    public float getStress() {
        return stress;
    }

    public float getStress_snr() {
        return stress_snr;
    }

    public float getRelax() {
        return relax;
    }

    public float getSpo2() {
        return spo2;
    }

    public float getBp_h() {
        return bp_h;
    }

    public float getBp_l() {
        return bp_l;
    }

    public float getHrv() {
        return hrv;
    }

    public float getFps_() {
        return fps_;
    }

    public float getHrv_change() {
        return hrv_change;
    }

    public float getDelta_bp() {
        return delta_bp;
    }

    public String getBaseImage() {
        return baseImage;
    }

    public float getPhy_age() {
        return phy_age;
    }

    public float getPressure_index() {
        return pressure_index;
    }

    public float getResilent_index() {
        return resilent_index;
    }

    public float getActive_level() {
        return active_level;
    }

    public float getCardiovascular_risk() {
        return cardiovascular_risk;
    }

    /**
     * 瞬时状态
     *
     * @return
     */
    public float getInstant_status() {
        return instant_status;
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

    public float getBr_face() {
        return br_face;
    }

    public float getLeft_margin() {
        return left_margin;
    }

    public float getRight_margin() {
        return right_margin;
    }

    public float getShake_std_() {
        return shake_std_;
    }

    public float getShake_std2_() {
        return shake_std2_;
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
    public float getDm_risk_() {
        // Returned raw, so a negative value reaches the caller as a number. DetectorResult turns
        // it into "检测中..." while a face is present.
        return dm_risk_;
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
     * code and msg can only be read here; DetectorResult also offers setters for both.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public float getFaceTop() {
        return face_y;
    }

    public float getFaceBottom() {
        return face_y + face_h;
    }

    public float getFaceLeft() {
        return face_x;
    }

    public float getFaceRight() {
        return face_x + face_w;
    }

    /**
     * Casting truncates each edge toward zero: face_y 39.9 with face_h 100.5 gives top 39 and
     * bottom 140 (from 140.4).
     */
    public Rect getFaceRect() {
        Rect rect = new Rect();
        rect.top = (int) getFaceTop();
        rect.bottom = (int) getFaceBottom();
        rect.left = (int) getFaceLeft();
        rect.right = (int) getFaceRight();

        return rect;
    }


}
