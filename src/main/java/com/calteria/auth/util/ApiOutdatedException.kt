/*
 * Plain Exception subclass that carries only a nullable message.
 */
package com.calteria.auth.util

class ApiOutdatedException(message: String?) : Exception(message)
