/*
 * Adds up the entry counts of the six typed parameter maps, so each jsonParams entry counts as one
 * parameter.
 */
@file:JvmName("ParamSerializerKt")

package com.evdanex.roadtravel.basiclibrary.navigation.utils

import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams

/**
 * 获取总参数数量
 */
fun NavigationParams.getTotalParamsCount(): Int {
    return stringParams.size +
           intParams.size +
           booleanParams.size +
           longParams.size +
           doubleParams.size +
           jsonParams.size
}
