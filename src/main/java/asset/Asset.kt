/*
 * Represents one stored asset file, addressed by form, segmentation and asset ids, that can be
 * read back decrypted and passed between Android components as a Parcelable. Reads go through
 * readDecrypted, which opens the file, hands the stream to AssetCipher and turns any failure into
 * null. decryptToString and AssetInputStream build on that result. The parcel form holds the three
 * ids and the file path, in a fixed order that the writer and the creator must both keep.
 */
package asset

import android.os.Parcel
import android.os.Parcelable
import app.auth.AppComponent
import crypto.AssetCipher
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer

data class Asset(
    val formId: String,
    val segmentationId: String,
    val assetId: String,
    val file: File
) : Parcelable, AppComponent {

    /**
     * Returns null for a missing file without logging or deleting anything. Any other Throwable is
     * reported through eventReporter with the three ids, the file is deleted, and null is
     * returned, so a later call sees a missing file.
     */
    fun readDecrypted(): ByteBuffer? {
        return try {
            file.inputStream().use { input ->
                AssetCipher.decrypt(input)
            }
        } catch (ex: Throwable) {
            ex.takeIf { it !is FileNotFoundException }?.let {
                eventReporter.logError(
                    "asset decryption error",
                    it,
                    metadata = mapOf(
                        "form" to formId,
                        "segmentation" to segmentationId,
                        "asset" to assetId
                    )
                )
                file.delete() // drops asset on unrecoverable decryption failure
                null
            }
        }
    }

    fun decryptToString(): String? {
        // Decodes the whole decrypted buffer as UTF-8; null whenever readDecrypted gives null.
        return readDecrypted()?.let { Charsets.UTF_8.decode(it).toString() }
    }

    /**
     * Sits beside the asset, e.g. "/d/a.bin" gives "/d/a.bin.sidecar".
     */
    val sidecarFile: File get() = File("${file.path}.sidecar")

    /**
     * Shows only the ids, never the file path.
     */
    override fun toString(): String = "Asset($formId/$segmentationId/$assetId)"

    override fun describeContents(): Int = 0
    /**
     * Field order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(formId)
        dest.writeString(segmentationId)
        dest.writeString(assetId)
        dest.writeString(file.path)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Asset> {
            override fun createFromParcel(source: Parcel): Asset {
                // Each require throws IllegalArgumentException on a null or blank field, so a
                // malformed parcel never yields an Asset.
                val formId = source.readString()
                require(!formId.isNullOrBlank())
                val segmentationId = source.readString()
                require(!segmentationId.isNullOrBlank())
                val assetId = source.readString()
                require(!assetId.isNullOrBlank())
                val path = source.readString()
                require(!path.isNullOrBlank())

                return Asset(
                    formId = formId,
                    segmentationId = segmentationId,
                    assetId = assetId,
                    file = File(path)
                )
            }

            override fun newArray(size: Int): Array<Asset?> = arrayOfNulls(size)
        }
    }
}
