/*
 * Exception that pairs an HTTP status code with a user-facing message.
 */
package com.example.app1

class ApiError(val code: Int, override val message: String) : Exception(message)
