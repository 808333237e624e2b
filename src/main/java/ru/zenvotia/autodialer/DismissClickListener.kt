package ru.zenvotia.autodialer

import android.content.DialogInterface

// Приемники нажатий кнопок в диалогах
class DismissClickListener: DialogInterface.OnClickListener {
    /**
     * Ignores which button was pressed; every button closes the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
