package com.sylatia.openapi.annotations

/**
 * 标记工具类, value为其用途
 */
@Target(AnnotationTarget.CLASS)
annotation class Utils(val value: String)
