/*
 * Writes the encoded audio and video samples into one output Uri through MediaMuxer. Each encoder
 * first registers with addEncoder and later calls addTrack; the muxer starts when the track count
 * matches the number of registered encoders, and isStarted tells encoders when writing is allowed.
 * On Android O and newer it writes through a read/write file descriptor. Older versions write to
 * the Uri's real path, or to a temp file that finish copies to the Uri. finish comes last and
 * stops and releases the muxer.
 */
package ly.img.android.export.muxer

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import ly.img.android.AppContextProvider
import ly.img.android.export.io.stream.StreamUtils
import ly.img.android.export.uri.UriStreamOpener
import ly.img.android.pesdk.utils.GalleryExporter

internal class MuxerWrapper @Throws(IOException::class) constructor(private val outputUri: Uri, format: Int) {

    /**
     * Volatile because encoders read it from their own loop threads while another thread's
     * addTrack sets it.
     */
    @Volatile
    var isStarted = false
        private set

    private val muxer: MediaMuxer
    /**
     * Only its size is used: the number of tracks that must be added before the muxer starts.
     */
    private val encoders: MutableList<Any> = ArrayList()
    private var tempFile: File? = null
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var trackCount: Int = 0


    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The descriptor's owner is kept until finish, so it is not closed while the muxer writes.
            val descriptor = UriStreamOpener.openFileDescriptor(outputUri)!!
            fileDescriptor = descriptor
            muxer = MediaMuxer(descriptor.fileDescriptor, format)
        } else {
            val context = AppContextProvider.getAppContext()
            val filePath = GalleryExporter.getRealPath(context, outputUri)

            // Without a real path the muxer cannot write to the Uri directly, so output goes to a
            // temp file instead.
            if (filePath == null) {
                Log.e("MediaMuxer", "No write permission. The copy mode is active now and export needs more time.")
                val temp = File.createTempFile("video_", null)
                this.tempFile = temp
                muxer = MediaMuxer(temp.path, format)
            } else {
                // Any existing file at that path is removed before the muxer writes there.
                File(filePath).delete()
                muxer = MediaMuxer(filePath, format)
            }
        }
    }


    /**
     * Registers an audio or video encoder; the muxer starts once each has added its track.
     */
    fun addEncoder(encoder: Any) {
        encoders.add(encoder)
    }

    /**
     * Synchronized because encoders may add tracks from different threads, and the count check and
     * start must not interleave.
     */
    @Synchronized
    fun addTrack(encoder: Any, mediaFormat: MediaFormat): Int {
        try {
            val trackIndex = muxer.addTrack(mediaFormat)

            // Example: with two registered encoders, the first call makes the count 1 and returns
            // its index; the second makes it 2 and starts the muxer.
            trackCount++
            if (trackCount == encoders.size) {
                muxer.start()
                isStarted = true
            }
            return trackIndex
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    fun finish() {
        try {
            try {
                muxer.stop()
            } finally {
                // Released even when stop fails, e.g. when no sample was written.
                muxer.release()
                fileDescriptor?.close()
            }

            // The copy runs only after stop, when the temp file is complete.
            tempFile?.let {
                UriStreamOpener.openOutputStream(outputUri)!!.use { stream ->
                    it.inputStream().use { input ->
                        StreamUtils.copy(input, stream)
                    }
                }
            }
        } catch (e: Exception) {
            // A failed stop or copy leaves the output missing or broken, so the export fails.
            e.printStackTrace()
            throw IllegalStateException(e)
        } finally {
            // The temp file is deleted whether the copy succeeded or not.
            tempFile?.delete()
        }
    }


    fun setOrientation(orientation: Int) {
        // MediaMuxer accepts the hint only before start, so it must come before the last track is
        // added.
        muxer.setOrientationHint(orientation)
    }

    /**
     * @see MediaMuxer.writeSampleData
     */
    fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        try {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any write failure reaches the encoder as an IllegalStateException.
            throw IllegalStateException()

        }

    }
}
