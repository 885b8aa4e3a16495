// Stand-in for the UTS runtime of the app (not served by any registry): the classes that it hands
// to the plug-in UsbSerialByJs, with only the members that the plug-in uses.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** The app's context and main activity; the runtime sets both before it loads a plug-in. */
object UTSAndroid {
    @JvmField var appContext: Context? = null
    @JvmField var uniActivity: Activity? = null

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity
}

/** A script array. */
open class UTSArray<E> : ArrayList<E>() {
    fun push(item: E): Number {
        add(item)
        return size
    }
}

/** A script promise: the executor runs at once, and the first resolve or reject settles it. */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val settled = CompletableDeferred<T>()

    init {
        executor({ settled.complete(it) }, { settled.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
    }

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise { resolve, _ -> resolve(value) }
    }
}

/** Hands the promise's value, or its rejection, on to the script's await. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settled

/** A function of the page's script, called with the plug-in's values. */
fun interface UTSCallback {
    fun invoke(vararg args: Any?)
}

/** The script's console. */
object console {
    fun log(vararg args: Any?) = println(args.joinToString(" ") { if (it is ByteArray) it.contentToString() else it.toString() })
}

/** Base of the script's object types. */
open class UTSObject

/** Base of the script's JSON object types. */
open class UTSJSONObject

/** Marks a property that the script must give. */
annotation class JsonNotNull
