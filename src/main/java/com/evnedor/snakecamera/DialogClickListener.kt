/*
 * Adapts a Kotlin function to DialogInterface.OnClickListener, passing each click's dialog and
 * button index straight to it.
 */
package com.evnedor.snakecamera

import android.content.DialogInterface

internal class DialogClickListener (private val function: (di: DialogInterface, i: Int) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        function.invoke(di, i)
    }
}
