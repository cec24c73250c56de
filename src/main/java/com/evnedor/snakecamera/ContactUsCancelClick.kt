/*
 * Provides a shared dialog click handler that takes no action when invoked.
 */
package com.evnedor.snakecamera

import android.content.DialogInterface

internal object ContactUsCancelClick : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, i: Int) {
    }
}
