package org.zenvenix.creator.restapi.model

/** Where a video or file goes: fileId and fileUrl name the stored file, videoBaseUrl takes the blocks. */
data class UploadInfo(
    var fileId: String? = null,
    var fileName: String? = null,
    var fileUrl: String? = null,
    var videoBaseUrl: String = ""
)
