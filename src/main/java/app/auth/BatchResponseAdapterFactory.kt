/*
 * Lets Gson read a BatchResponseItem of any element type: when asked for that raw type, the
 * factory passes the element type to BatchResponseItem.createTypeAdapter, and for any other type
 * it returns null so Gson tries its next factory.
 */
package app.auth

import com.garvira.android.network.models.BatchResponseItem
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

abstract class BatchResponseAdapterFactory : TypeAdapterFactory {

    companion object Factories {

        private class BatchResponseAdapterFactoryImpl : BatchResponseAdapterFactory() {
            /**
             * Returns a type adapter for `type`, or null if this factory cannot create one.
             */
            override fun <T> create(gson: Gson, type: TypeToken<T>?): TypeAdapter<T>? =
                if (type != null && type.rawType == BatchResponseItem::class.java) {
                    //extract the BatchResponseItem<{NestedType}> nested type T
                    val actualType = (type.type as ParameterizedType).actualTypeArguments[0]
                    // Only the first type argument is taken: for BatchResponseItem<Foo> the token
                    // is TypeToken<Foo>.
                    val nestedType = TypeToken.get(actualType)
                    BatchResponseItem.createTypeAdapter(nestedType, gson)
                } else null
        }

        /**
         * The only way to obtain the private implementation.
         */
        fun create(): BatchResponseAdapterFactory {
            return BatchResponseAdapterFactoryImpl()
        }
    }
}
