// Stand-in for the Flutter engine's plug-in interface and binding: the engine hosts this plug-in and no registry
// reached here serves it.
package F2

import J2.Messenger
import android.content.Context

interface a_2 {
    fun onAttachedToEngine(binding: b_2)

    fun onDetachedFromEngine(binding: b_2)

    /** a() = the application Context, b() = the messenger. */
    class b_2(private val context: Context, private val messenger: Messenger) {
        fun a() = context

        fun b() = messenger
    }
}
