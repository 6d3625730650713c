/*
 * Listener that receives possibly null upload info, or a nullable error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.UploadInfo

interface UploadInfoCallback {
    fun onUploadInfo(videoData: UploadInfo?)
    fun onError(message: String?)
}
