package unnamed

import android.content.Intent
import android.provider.ContactsContract
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.dhaval2404.imagepicker.ImagePicker
import com.teltedor.ui.dialog.AlertBuilderDialog
import com.teltedor.ui.dialog.HitchInviteDialog
import com.teltedor.ui.dialog.PhotoPicker
import com.teltedor.ui.hitch.HitchInvitationRecordActivity
import org.jetbrains.anko.startActivity

/** A start deferred until launch() is called. */
fun interface Launcher {
    fun launch()
}

fun alertDialog(init: AlertBuilderDialog.() -> Unit): AlertBuilderDialog = AlertBuilderDialog.newInstance().apply(init)

/** 选择联系人: the result comes back to this fragment with request code 0. */
fun Fragment.openContact() = Launcher {
    startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 0)
}

/** 新的顺风车邀请: "see" opens the invitations of the order. */
fun AppCompatActivity.showInviteDialog(orderId: String) {
    HitchInviteDialog.newInstance(orderId).apply {
        onPositive {
            dismiss()
            this@showInviteDialog.startActivity<HitchInvitationRecordActivity>("orderId" to orderId)
        }
    }.show(supportFragmentManager)
}

/** 拍照或相册: the picked file comes back to the activity's onActivityResult. */
fun openPhotoPicker(activity: FragmentActivity) = Launcher {
    PhotoPicker().apply {
        setOnCameraClickListener { ImagePicker.with(activity).cameraOnly().start() }
        setOnGalleryClickListener { ImagePicker.with(activity).galleryOnly().start() }
    }.show(activity.supportFragmentManager)
}
