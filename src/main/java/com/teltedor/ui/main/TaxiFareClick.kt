/*
 * Opens the taxi fare screen from the fragment's host activity when a view is clicked, using the
 * same slide-in transition as the fragment's other buttons.
 */
package com.teltedor.ui.main

import android.view.View
import com.teltedor.R
import com.teltedor.ui.welfare.TaxiFareActivity
import org.jetbrains.anko.startActivity

class TaxiFareClick(private val travelFragment: TravelFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        travelFragment.requireActivity().startActivity<TaxiFareActivity>()
        travelFragment.requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
