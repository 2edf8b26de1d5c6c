/*
 * Bottom-anchored dialog that collects a mobile number, either typed in or picked from the phone's
 * contacts. Confirm rejects an empty or non-mobile entry with a toast; otherwise it hands the text
 * to the callback registered through onPositive and closes. The contact button starts a picker,
 * and a successful result with request code 0 is read back in onActivityResult. The first row of
 * the returned URI is queried, and the cleaned number is written into the input field. Register
 * onPositive before showing, or a confirmed number is simply dropped.
 */
package com.teltedor.ui.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Contacts
import android.provider.ContactsContract
import android.view.Gravity
import android.widget.Toast
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogPassengerPhoneBinding
import com.teltedor.ext.isMobile
import unnamed.openContact
import java.util.regex.Pattern

class PassengerPhoneDialog : BaseDialogFragment<DialogPassengerPhoneBinding>() {
    /**
     * Null until onPositive(block) is called; invoked with safe-call so confirming without a
     * listener still dismisses.
     */
    private var onPositive: ((phoneNum : String)-> Unit) ?= null

    companion object {
        fun newInstance() : PassengerPhoneDialog {
            return PassengerPhoneDialog()
        }
    }
    override fun initialize() {
        //确定
        binding.btnConfirm.notFastClick {
            val phoneNum = binding.etPhone.text.toString()
            if(phoneNum.isEmpty()){
                Toast.makeText(requireActivity(), "请输入手机号", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            if(!phoneNum.isMobile()){
                Toast.makeText(requireActivity(), "请输入合法手机号", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            // Only reached after both checks pass, so the callback always gets a non-empty string
            // accepted by isMobile.
            onPositive?.invoke(phoneNum)
            dismiss()
        }
        binding.btnContact.notFastClick {
          openContact().launch()
        }
    }

    /**
     * @param block (phoneNum: String)->Unit
     * phoneNum 使用者输入的电话
     */
    fun onPositive(block: (phoneNum : String)->Unit) : PassengerPhoneDialog{
        onPositive = block
        return this
    }

    override fun dialogAnimationRes(): Int {
        return R.style.AppTheme_BottomDialogAnimation
    }

    override fun gravity(): Int {
        return Gravity.BOTTOM
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other result codes leave the current input untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    data?.data?.let { uri ->
                        //获取联系人
                        val contact = getPhoneContacts(uri)
                        //获取联系人手机号
                        contact?.let {
                            binding.etPhone.setText(it[0])
                            binding.etPhone.setText(formatPhoneNum(it[1]!!))
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns [name, number] from the first row of the picked contact URI, or null when there is
     * no context, no cursor or no rows.
     */
    private fun getPhoneContacts(uri: Uri): Array<String?>? {
        val contact = arrayOfNulls<String>(2)
        //得到ContentResolver对象
        val cr = context?.contentResolver
        //取得电话本中开始一项的光标
        val cursor = cr?.query(uri, null, null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                //取得联系人姓名
                val nameFieldColumnIndex: Int = it.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME)
                contact[0] = it.getString(nameFieldColumnIndex)
                //取得电话号码
                val numberFieldColumnIndex: Int = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                contact[1] = it.getString(numberFieldColumnIndex)
                it.close()
                return contact
            }
        }
        return null
    }


    /**
     * Strips a "+86" prefix and every non-digit, so "+86 138-0000-0000" becomes "13800000000"; a
     * bare "86" without the plus is kept.
     */
    private fun formatPhoneNum(phoneNum: String): String{
        val pattern = Pattern.compile("(\\+86)|[^0-9]")
        val matcher  = pattern.matcher(phoneNum)
        return matcher.replaceAll("")
    }
}
