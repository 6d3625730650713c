/*
 * Each answer model subclasses this and adds its own data part; answers with nothing more, such as
 * CategoryPostApiResponse, subclass it bare.
 */
package org.zenvenix.creator.restapi.model

/**
 * The envelope every answer of the API shares. Error bodies are mapped onto the same models, so
 * callers read the error flag, the code (1007: the session expired, 1015: dual authentication)
 * and the messages on every response.
 */
open class ApiResponse {
    val error: Boolean = false
    val code: Int = 0
    val message: List<String>? = null
}
