/*
 * Shows and edits the user's avatar, sex and birthday. The first values come from the cached user
 * info; each edit updates its view at once and sends MainViewModel.updateUser an UpdateUserParams
 * that carries only the changed field. The preset avatar list is requested at start, and the click
 * handler on layoutTip that opens the avatar picker is attached only when that list loads
 * successfully. Update failures surface as a toast.
 */
package com.teltedor.ui.user

import android.os.Bundle
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ActivityUserInfoBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.stampToYear
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.ui.dialog.GenderDialog
import com.teltedor.ui.dialog.HeadImgDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MainViewModel
import java.util.Calendar

class UserInfoActivity : AppActivity<ActivityUserInfoBinding, MainViewModel>() {

    private var birthday: Calendar? = null

    private var imgDialog: HeadImgDialog? = null

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "个人信息")

        // Fetches the preset avatars that observerData hands to the avatar picker.
        viewModel.tenantHeadImg()

        Caches.userInfo?.run {
            // A non-empty cached URL is loaded; otherwise a default drawable is chosen by sex,
            // where code 1 gives the male one and any other value, including unknown codes, gives
            // the female one.
            if (headUrl.isNotNullAndEmpty()) {
                binding.ivAvatar.load(headUrl, true)
            } else {
                binding.ivAvatar.setImageResource(
                    when (sex) {
                        1 -> {
                            R.mipmap.ic_avatar_male
                        }
                        else -> {
                            R.mipmap.ic_avatar_female
                        }
                    }
                )
            }
            binding.tvNickName.text = nickName
            // Uses the same rule as the avatar: 1 shows the male label, anything else the female
            // label.
            binding.tvSex.text = when (sex) {
                1 -> {
                    "男"
                }
                else -> {
                    "女"
                }
            }
            binding.tvBirthday.text = birthday?.stampToYear()
        }

        binding.layoutSex.notFastClick {
            GenderDialog.newInstance { sex ->
                binding.tvSex.text = if (sex.code == 1) "男" else "女"
                // Only the sex argument is set, so the request carries just this field.
                viewModel.updateUser(UpdateUserParams(sex = sex.code))
            }
                .show(supportFragmentManager)
        }

        // With no date picked yet, the picker opens sixty years back, so in year Y it starts at Y
        // − 60. The end date of now keeps future dates out, and a confirmed date is kept in the
        // field so the next opening starts there.
        binding.layoutBirthday.notFastClick {
            TimePickerDialog.Builder().setTitle("选择生日")
                .setSelectedDate(birthday ?: Calendar.getInstance().apply { add(Calendar.YEAR, -60) })
                .setEndDate(Calendar.getInstance())
                .setType(3)
                .setPositiveButton("确定") { date ->
                    birthday = date
                    binding.tvBirthday.text = date.timeInMillis.stampToYear()
                    viewModel.updateUser(UpdateUserParams(birthday = date.timeInMillis))
                }
                .show(supportFragmentManager)
        }

    }

    override fun observerData() {
        viewModel.tenantHeadImgInfo.observe(this) {
            parseState(
                it,
                { list ->
                    binding.layoutTip.notFastClick {
                        // Picking a preset avatar updates the view and the user profile
                        imgDialog = HeadImgDialog.newInstance(list) { url ->
                            binding.ivAvatar.load(url, true)
                            viewModel.updateUser(UpdateUserParams(headUrl = url))
                            // The reference is kept because the callback is built inside
                            // newInstance, before the dialog exists to be dismissed.
                            imgDialog?.dismiss()
                        }
                        imgDialog?.show(supportFragmentManager)
                    }
                },
                { }
            )
        }

        viewModel.updateUserState.observe(this) {
            // Success is ignored because the views were already updated when the value was
            // chosen; a failure shows its message, as the profile was not changed.
            parseState(it, { }, { Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show() })
        }
    }


}
