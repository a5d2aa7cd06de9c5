/*
 * Unchecked exception type that carries only a message and no cause.
 */
package com.elletia.library.mcamera

class MCameraException(message: String) : RuntimeException(message)
