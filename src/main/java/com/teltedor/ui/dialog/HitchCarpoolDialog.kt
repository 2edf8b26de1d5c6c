/*
 * Presents three radio choices in a bottom dialog and pre-checks the one matching the value given
 * to newInstance. It then reports the user's new pick as 1, 2 or 3 through onPositive before
 * closing. The starting value travels in the arguments under "isClickable".
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.databinding.DialogHitchCarpoolBinding
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick

class HitchCarpoolDialog : BaseDialogFragment<DialogHitchCarpoolBinding>() {


    companion object {

        fun newInstance(carpoolChoice:Int): HitchCarpoolDialog {
            val params = bundleOf("isClickable" to carpoolChoice)
            val fragment = HitchCarpoolDialog()
            fragment.arguments = params
            return fragment
        }
    }

    private var onPositive: ((status: Int) -> Unit)? = null

    override fun initialize() {
        // Missing arguments fall back to 1. Any value other than 1 or 2, such as 3 or 0, checks
        // rbThree.
        val carpoolChoice = arguments?.getInt("isClickable")?:1
        binding.btnClose.onClick {
            dismiss()
        }
        when(carpoolChoice){
            1 ->{
                binding.rbOne.isChecked = true
            }
            2 ->{
                binding.rbTwo.isChecked = true
            }
            else ->{
                binding.rbThree.isChecked = true
            }
        }
        // The listener is attached after the initial check, so pre-selecting a button does not
        // fire the callback or dismiss.
        binding.rgGroup.onCheckedChange { _, id ->
            when(id){
                R.id.rb_one ->{
                    onPositive?.invoke(1)
                }
                R.id.rb_two ->{
                    onPositive?.invoke(2)
                }
                R.id.rb_three ->{
                    onPositive?.invoke(3)
                }
            }
            // Dismisses on every change, including an id matching none of the three, in which case
            // no callback runs.
            dismiss()
        }
    }

    fun onPositive(action: (status: Int) -> Unit): HitchCarpoolDialog {
        this.onPositive = action
        return this
    }


    override fun dialogAnimationRes(): Int {
        return R.style.AppTheme_BottomDialogAnimation
    }

    override fun gravity(): Int {
        return Gravity.BOTTOM
    }

}
