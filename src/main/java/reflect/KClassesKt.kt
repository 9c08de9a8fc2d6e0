/*
 * Converts a KClass to its Java Class, either as is or, for primitive types, as the matching boxed
 * wrapper class.
 */
package reflect

import kotlin.reflect.KClass

public fun <T : Any> KClass<T>.toJavaClass() : Class<T> {
    // Throws ClassCastException if the receiver is not a class-based KClass.
    val javaClass = this.java
    return javaClass
}
fun <T : Any> KClass<T>.toWrapperJavaClass(): Class<T> {
    val javaClass = this.java
    // For Int::class, .java gives the primitive int class, so the name "int" maps to
    // java.lang.Integer; non-primitive classes come back unchanged.
    return if (javaClass.isPrimitive) {
        // The unchecked cast is needed because the branches are typed only as Class of some
        // wildcard.
        when (javaClass.name) {
            "double" -> Double::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "void" -> Void::class.javaObjectType
            "boolean" -> Boolean::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "short" -> Short::class.javaObjectType
            else -> javaClass
        } as Class<T>
    } else javaClass
}
