package com.teltedor.ui.dialog

import android.view.View
import com.teltedor.R
import com.teltedor.common.widget.pickerview.PickerView

class GenderDialog : BaseBottomDialog() {

    companion object {

        fun newInstance(onConfirm: (gender: GenderDialog.Gender) -> Unit):GenderDialog{
            val dialog = GenderDialog()
            dialog.onConfirm = onConfirm
            return dialog
        }
    }

    /**
     * Each GenderDialog holds its own callback, so it goes with the dialog and replaces no other.
     */
    private var onConfirm: (gender: GenderDialog.Gender) -> Unit = {}

    private lateinit var pickerView: PickerView

    override fun getTitle(): String = "性别"
    override fun isShowConfirmButton(): Boolean = true

    override fun bindContentView(): Int {
       return R.layout.picker_text
    }


    override fun initContentView(view: View) {
        // The picker is looked up on the fragment's root view, not on the passed view
        pickerView = getView()?.findViewById<View>(R.id.pickerView) as PickerView
        val list = arrayListOf<Gender>()
        // The code, 1 or 2, is what reaches the confirm callback along with the title.
        list.add(Gender("男",1))
        list.add(Gender("女",2))
        pickerView.cyclic = false
        pickerView.setItems(list, null)
    }

    override fun onConfirmButtonClick() {
        // The current picker selection is passed as a Gender.
        val item = pickerView.getSelectedItem(Gender::class.java)
        onConfirm.invoke(item)
        dismiss()
    }

    inner class Gender(val title: String, val code: Int):PickerView.PickerItem{
        override fun getText(): String {
            return title
        }

    }
}
