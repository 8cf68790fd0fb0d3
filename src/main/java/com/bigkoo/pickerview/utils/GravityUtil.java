/*
 * Answers whether a packed Android gravity value carries a vertical part, and which one, by
 * masking out the vertical bits and comparing them with one constant.
 */
package com.bigkoo.pickerview.utils;

import android.view.Gravity;

/**
 * gravity 垂直方向判断工具
 */
public class GravityUtil {


    /**
     * @return true，包含垂直方向重力
     *          false,不包含垂直方向重力
     */
    public static boolean hasVerticalGravity(int gravity) {
        return Gravity.isVertical(gravity);
    }

    /**
     * @return true，包含向上垂直方向重力
     *          false，不含
     */
    public static boolean hasTopGravity(int gravity) {
        // Masking first keeps horizontal bits from spoiling the equality, so TOP|CENTER_HORIZONTAL
        // still counts as top.
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
    }

    public static boolean hasCenterVerticalGravity(int gravity) {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL;
    }

    /**
     * @return true，包含向下垂直方向重力
     */
    public static boolean hasBottomGravity(int gravity) {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
    }
}
