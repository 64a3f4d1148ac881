/*
 * Stores Parcelable and Serializable objects in WorkManager Data as byte arrays and reads them
 * back the same way. Each put has a matching get. A value written with putParcelable must be read
 * with getParcelable of the same type, and likewise for Serializable.
 */
package ru.nornenix.warehouse.extensions

import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun Data.Builder.putParcelable(key: String, parcelable: Parcelable): Data.Builder {
    val parcel = Parcel.obtain()
    try {
        parcelable.writeToParcel(parcel, 0)
        val byteArray = parcel.marshall()
        putByteArray(key, byteArray)
        return this
    } finally {
        parcel.recycle()
    }
}

fun Data.Builder.putSerializable(key: String, serializable: Serializable): Data.Builder {
    ByteArrayOutputStream().use { byteArrayOutputStream ->
        ObjectOutputStream(byteArrayOutputStream).use {
            it.writeObject(serializable)
            it.flush()
        }

        val byteArray = byteArrayOutputStream.toByteArray()
        putByteArray(key, byteArray)

        return this
    }


}

inline fun <reified T : Parcelable> Data.getParcelable(key: String): T? {
    val parcel = Parcel.obtain()

    try {
        // A missing key returns null, and the finally block still recycles the parcel.
        val byteArray = getByteArray(key) ?: return null
        parcel.unmarshall(byteArray, 0, byteArray.size)
        // Rewinds after unmarshall so that createFromParcel reads from the first byte.
        parcel.setDataPosition(0)
        // Finds the type's static CREATOR field by reflection, which the reified T makes possible.
        val creator = T::class.java.getField("CREATOR").get(null)
                as Parcelable.Creator<T>

        return creator.createFromParcel(parcel)
    } finally {
        parcel.recycle()
    }
}

inline fun <reified T: Serializable> Data.getSerializable(key: String): T? {
    val byteArray = getByteArray(key) ?: return null
    return ByteArrayInputStream(byteArray).use {
        ObjectInputStream(it).use {
            it.readObject() as T
        }
    }

}
