/*
 * Supplies EApiCore's shared instance when invoked as a plain function.
 */
package com.daltenix.eyeEar.apis

/**
 * 默认实例提供方
 */
internal object EApiCoreInstanceProvider : () -> EApiCore {
    override fun invoke(): EApiCore {
        return EApiCore.Helper.instance
    }
}
