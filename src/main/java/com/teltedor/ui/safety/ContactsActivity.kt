/*
 * Lets the user enter an emergency contact name and phone number and saves them to the server. On
 * a click, initialize checks that both fields are non-empty, shows the button's progress state and
 * passes an UpdateUserParams to the view model. The result comes back through observerData, which
 * closes the screen on success or toasts the error message.
 */
package com.teltedor.ui.safety

import android.os.Bundle
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityContactsBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.SafetyViewModel
import org.jetbrains.anko.toast

class ContactsActivity: AppActivity<ActivityContactsBinding,SafetyViewModel>() {

    /**
     * If the extra is absent the value is 1. If intent is null the value is null, and null also
     * counts as "not 1" below.
     */
    private val type by lazy {intent?.getIntExtra("type",1 )}
    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this,"紧急联系人")
        // Any type other than 1 pre-fills the contact already stored for the user
        if (type != 1) {
            binding.etName.setText(Caches.userInfo?.emergencyContact)
            binding.etPhone.setText(Caches.userInfo?.emergencyContactPhone)
        }
        bindProgressButton(binding.btnSubmit)
        binding.btnSubmit.notFastClick {
            val name = binding.etName.text.toString()
            val phone = binding.etPhone.text.toString()
            if (name.isEmpty()) {
                toast("请输入联系人姓名")
                return@notFastClick
            }
            if (phone.isEmpty()) {
                toast("请输入联系人电话号")
                return@notFastClick
            }
            // Progress is shown only after both checks pass, so an empty field never leaves the
            // button stuck in its progress state.
            binding.btnSubmit.textShowProgress()

            val params = UpdateUserParams()
            params.userId = Caches.userId
            params.emergencyContact = name
            params.emergencyContactPhone = phone
            viewModel.updateUserInfo(params)
        }
    }

    override fun observerData() {
        viewModel.updateUserInfo.observe(this){
            parseState(it, { finish() }, { error -> toast(error.errorMsg) })
            // This runs after every result, success or failure, so the button always leaves its
            // progress state once the request ends.
            binding.btnSubmit.textHideProgress()
        }
    }
}
