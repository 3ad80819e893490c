/*
 * Lists the four content categories that make an image fail the check. Each category has a short
 * code, a label and an advice text. The enum implements the label interface, so callers can work
 * with the code and the label without knowing the concrete enum. Gson reads and writes each
 * constant by its code, and getByCode turns a code back into its constant.
 */
package com.garridor.infra.domain.entity;

import com.google.gson.annotations.SerializedName;

/**
 * @Description 政、暴、黄、毒、赌 判定为不通过的标签枚举类
 */
public enum POHLabelEnum implements ISceneLabelEnum {

    /**
     * With this annotation, Gson writes this constant as "op" instead of its Java name, and reads
     * "op" back as this constant.
     */
    @SerializedName("op")
    ObscenePornography("op", "低俗色情",  "素材检测出 “低俗色情” 相关内容，建议调整内容"),


    @SerializedName("extremism")
    Extremism("extremism", "暴恐涉政", "素材检测出 “暴恐涉政” 相关内容，建议调整内容"),

    @SerializedName("drug")
    DrugRelated("drug", "涉及毒品", "素材检测出 “涉及毒品” 相关内容，建议调整内容"),

    @SerializedName("gambling")
    GamblingRelated("gambling", "涉及赌博", "素材检测出 “涉及赌博” 相关内容，建议调整内容");


    private final String code;

    private final String comment;

    private final String desc;

    /**
     * Checks the constants in declaration order and returns the one whose code matches exactly,
     * case included. For example, "gambling" gives GamblingRelated. An unknown or null code gives
     * null, so callers must check for null.
     */
    public static POHLabelEnum getByCode(String code) {
        for (POHLabelEnum value : POHLabelEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    POHLabelEnum(final String code, final String comment, final String desc) {
        this.code = code;
        this.comment = comment;
        this.desc = desc;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public String getDesc() {
        return desc;
    }

}
