/*
 * Listener that receives a possibly null file URL, then a separate finished signal.
 */
package GarroNia.OPEN_BRACE

interface FileUrlCallback {
    fun onFileUrlReady(fileUrl: String?)
    fun onFinished()
}
