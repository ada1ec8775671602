/*
 * Integer codes for a subscriber's call state in a conference, with nameOf turning a code into a
 * Chinese display label.
 */
package com.dorvonor.mmeeting.entity;

/**
 * @ClassName: SubscriberState
 */

public class SubscriberState {

    public static final int IN_CONFERENCE = 0;
    public static final int CALLING = 1;
    public static final int JOINING = 2;
    public static final int LEFT = 3;
    public static final int NOT_AVAILABLE = 4;
    public static final int BUSY = 5;
    public static final int NO_ANSWER = 6;
    public static final int REJECTED = 7;
    public static final int FAIL_CALLING = 8;

    /**
     * These two codes sit apart from the 0–8 range and have no label of their own in nameOf.
     */
    public static final int MEDIA_ENCRYPTION_NOT_SUPPORTED = 307;
    public static final int INSUFFICIENT_ENCRYPTION_RESOURCES = 308;

    /**
     * Codes 0 to 7 each get a fixed label. FAIL_CALLING (8), 307, 308 and any unlisted value all
     * fall to the default label, so nameOf(8) and nameOf(307) return the same text.
     */
    public static String nameOf(int state) {
        switch (state) {
            case BUSY:
                return "被叫忙";
            case CALLING:
                return "呼叫中";
            case IN_CONFERENCE:
                return "参与中";
            case JOINING:
                return "加入中";
            case LEFT:
                return "已离开";
            case NOT_AVAILABLE:
                return "号码不存在";
            case NO_ANSWER:
                return "无应答";
            case REJECTED:
                return "已拒绝";
            default:
                return "呼叫失败";
        }
    }

}
