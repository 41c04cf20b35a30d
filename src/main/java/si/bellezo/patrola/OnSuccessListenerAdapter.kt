/*
 * Passes a Play services task's success result, unchanged, to a wrapped Kotlin function.
 */
package si.bellezo.patrola

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessListenerAdapter(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
