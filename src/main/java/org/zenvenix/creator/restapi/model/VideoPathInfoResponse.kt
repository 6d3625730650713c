/*
 * Video upload-path answer: the common ApiResponse fields plus the upload info.
 */
package org.zenvenix.creator.restapi.model

class VideoPathInfoResponse(val data: Data? = null) : ApiResponse() {
    class Data(val uploadUrlInfo: UploadInfo? = null)
}
