/*
 * Result of one video block upload.
 */
package org.zenvenix.creator.restapi.model

/** status: the HTTP status of a block upload; etag: its ETag header. */
class VideoUploadResponse {
    var status: String? = null
    var etag: String? = null
}
