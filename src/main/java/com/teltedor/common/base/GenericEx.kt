package com.teltedor.common.base

import java.lang.reflect.ParameterizedType

/** The [index]th type argument of the direct superclass of [obj]. */
@Suppress("UNCHECKED_CAST")
fun <VM> getGenericClazz(obj: Any, index: Int): Class<VM> =
    (obj.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[index] as Class<VM>
